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
 * Read the properties file that contains the authentication settings.
 *
 */
public final class  AuthenticationProperties
{
  /**
   * Declared above m_this on purpose. Static fields initialize in text order and the constructor
   * logs through m_log.
   */
  private static Log m_log = LogFactory.getLog(AuthenticationProperties.class);
	
  /**
   * Created once at class load, so the file is read only then.
   */
  private static AuthenticationProperties m_this = new AuthenticationProperties(); 

  // The contents of the properties file (empty if not found).
  //
  private final Properties m_properties = new Properties();

 

  /** 
   * Private singleton constructor.
   */
  private AuthenticationProperties()
  {

	  
	  File propertyFile = null;
	  
	  String propertiesPath = "config/IMADMIN/authentication.properties";
	  // IM_HOME takes precedence. With IM_HOME=/opt/im the file is
	  // /opt/im/config/IMADMIN/authentication.properties.
	  String path = System.getProperty("IM_HOME");
	  
	  if(path!=null)
	  {
			propertyFile = new File(path, propertiesPath);
			m_log.debug(".... ..  changed"+propertyFile+"'");
			load(m_properties, propertyFile);
	  }
	  else
	  {
			// With INSTALL_DIR unset too, the null parent is ignored and the path resolves
			// relative to the working directory.
			path = System.getProperty("INSTALL_DIR");
			 
			File pathHome = new File(path, "InfoManager");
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
      // Trailing blanks survive Properties.load and would otherwise reach the decryption.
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
    // Null for a missing key. On a decryption failure the trimmed value is returned as stored.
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

  public static AuthenticationProperties get()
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

    // Missing files and directories are skipped with a debug message, leaving the properties
    // empty.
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
            // Closed in finally so the handle is released even when load fails.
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
