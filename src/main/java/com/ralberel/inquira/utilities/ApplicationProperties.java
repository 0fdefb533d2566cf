package com.ralberel.inquira.utilities;

import com.inquira.infra.security.OKEncryptionException;
import com.inquira.infra.security.OKResourceEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read the properties file that contains the 'non security' settings.
 *
 */
public final class  ApplicationProperties
{
	/**
	 * Must stay above m_this. Static fields initialize in text order, and the constructor logs
	 * through m_log via load.
	 */
	private static Log m_log = LogFactory.getLog(ApplicationProperties.class);
	
  /**
   * Built once when the class loads, so the file is read a single time and later edits are not
   * seen.
   */
  private static ApplicationProperties m_this = new ApplicationProperties(); 

  // The contents of the properties file (empty if not found).
  //
  private final Properties m_properties = new Properties();

  // Where we normally look for it...
  //
  private final String propertiesPath = "config/IMADMIN/application.properties";
  private final String installDir = "InfoManager";


  /** 
   * Private singleton constructor.
   */
  private ApplicationProperties()
  {
  	File propertyFile = null;
  	// IM_HOME wins over INSTALL_DIR. For example, IM_HOME=/opt/im reads
  	// /opt/im/config/IMADMIN/application.properties.
  	String path = System.getProperty("IM_HOME");
  	
  	if(path!=null)
  	{
  		propertyFile = new File(path, propertiesPath);
  		load(m_properties, propertyFile);
  	}
  	else
  	{
  		// If INSTALL_DIR is also unset, File ignores the null parent, giving
  		// InfoManager/config/IMADMIN/application.properties relative to the working directory.
  		path = System.getProperty("INSTALL_DIR"); 
  		File pathHome = new File(path, installDir);
  		propertyFile = new File(pathHome, propertiesPath);
  		load(m_properties, propertyFile);
  	}
      
      
  }


  /**
   * Return the property as decoded.
   * 
   * @param key   Must not be null.
   * 
   * @return      Null if no such property.
   */
  
  public String getDecodedProperty(String key)
  {
    String encoded = this.getProperty(key);
    if (encoded != null)
    {
      // Properties.load keeps trailing blanks in values, so trim before decrypting.
      encoded = encoded.trim();
      try
      {
        encoded = OKResourceEncryption.decryptResource(encoded);
      }
      catch (OKEncryptionException oee) 
      {
        // In case of remaining properties with clear text.
        m_log.error("Error decrypting property.", oee);
      }
    }
    // Null when the key is absent, or the trimmed raw text when decryption failed.
    return encoded;
  }


  /**
   * Return the named text property.
   *
   * @param key    Must not be null.
   *
   * @return       Given property or null.
   */

  public String getProperty(String key)
  {
    return m_properties.getProperty(key);
  }
  

  /**
   * Return the named property, with a default to use if it's not specified.
   *
   * @param key    Must not be null.
   * @param dflt   Used if no such property, null allowed.
   *
   * @return       Given property or the default.
   */

  public String getProperty(String key, String dflt)
  {
    return m_properties.getProperty(key, dflt);
  }
  

  /**
   * Return the singleton instance.
   *
   * @return       Not null.
   */

  public static ApplicationProperties get()
  {
    return m_this;
  }
  

  /**
   * Load the provided file in the properties object provided.
   * 
   * @param props   Not null, props get loaded into here.
   * @param file    Can be null.
   */
  
  private static void load(Properties props, File file)
  {
    if(file == null)
    {
      return;
    }

    // A missing file or a directory leaves the properties empty and logs only at debug.
    if(file.isFile())
    {     
      FileInputStream fis = null;
      try
      {
        m_log.debug("Properties read from '"+file+"'");
        fis = new FileInputStream(file);
        props.load(fis);
      }
      catch(FileNotFoundException fnfe)
      {
        m_log.error("Error reading properties.", fnfe);
      }
      catch(IOException ioe)
      {
        m_log.error("I/O Error reading properties.", ioe);
      }
      finally
      {
        if(fis != null)
        {
          try
          {
            // Closed in finally so the handle is released even when load throws.
            fis.close();
          }
          catch(IOException ioe)
          {
            ioe.printStackTrace();
          }
        }
      }
    }
    else
    {
      m_log.debug("Specified properties file not a file '"+file+"'");
    }
  }
}
