/*
 * Builds a user from Ping federation data and converts it to an IARoleBasedUser for login.
 * Connection settings start as static defaults, and AuthenticationProperties overrides them once,
 * when the class loads. isCandidate decides whether the fields carry a usable reference or an SSO
 * login. The constructor copies the SSO header values, and load() keeps them when a login is set,
 * otherwise it fetches attributes through pickUpAttributesFromIdAdapter. asRoleBasedUser calls
 * load(), adds default roles and views when exists() is false, rejects inactive users, and builds
 * the role-based user.
 */
package com.ralberel.inquira.security.ping;

import com.inquira.infra.security.UserAttribute;
import com.inquira.util.security.SimplePrincipal;
import com.ralberel.inquira.security.IARoleBasedUser;
import com.ralberel.inquira.security.RoleMap;
import com.ralberel.inquira.security.UserInfo;
import com.ralberel.inquira.utilities.AuthenticationProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.Permissions;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import sun.net.www.protocol.https.Handler;

public class PingUser extends UserInfo {
	
	private static final Log LOG = LogFactory.getLog(PingUser.class);
	
	/**
	 * Defaults used only when the matching property is absent; the static block below reassigns
	 * every one of these fields.
	 */
	public static String PF_BASE_URL = "https://pf-uat.example";
    public static String PF_PRIMARY_SSL_PORT = "443";
    public static String PF_SECONDARY_SSL_PORT = "8443";
    public static String PF_START_SSO_ENDPOINT = "/idp/startSSO.ping";
    
    public static String REFID_PICKUP_URL = "/ext/ref/pickup";
    public static String REFID_INSTANCE_ID = "RefSp";
    public static String REFID_USERNAME = "spuser";
    public static String REFID_PASSWORD = "CHANGE_ME";
    
    /**
     * Chooses the secondary SSL port and the client-certificate setup in
     * pickUpAttributesFromIdAdapter.
     */
    static boolean CERTIFICATE_AUTHENTICATION = false;
    public static boolean REFID_USE_BASIC_HTTP_AUTH = false;
    
	public static String CLIENT_KEY_FILE_PATH= "/apps/Oracle/Knowledge/IM/config/KB/OKClientCert.p12";
	public static String CLIENT_KEY_FILE_PASSWORD= "CHANGE_ME";
	public static String SERVER_CERTIFICATE_PATH = "/apps/Oracle/Knowledge/IM/config/KB/ServerCert.crt";
	public static boolean SKIP_HOSTNAME_VERIFICATION = true;
	
	public static String PARTNER_ENTITY_ID = "OracleKnowledge.SP";

    static {
        // read in properties
    	AuthenticationProperties props = AuthenticationProperties.get();
        // Each getProperty call returns the configured value or, when it is absent, the current
        // default. Because this runs once at class load, property changes made later are not seen.
        PF_BASE_URL = props.getProperty(PingConst.PF_BASE_URL, PF_BASE_URL);
        PF_PRIMARY_SSL_PORT = props.getProperty(PingConst.PF_PRIMARY_SSL_PORT, PF_PRIMARY_SSL_PORT);
        PF_SECONDARY_SSL_PORT = props.getProperty(PingConst.PF_SECONDARY_SSL_PORT, PF_SECONDARY_SSL_PORT);
        PF_START_SSO_ENDPOINT = props.getProperty(PingConst.PF_START_SSO_ENDPOINT, PF_START_SSO_ENDPOINT);

        REFID_PICKUP_URL = props.getProperty(PingConst.REFID_PICKUP_URL, REFID_PICKUP_URL);
        REFID_INSTANCE_ID = props.getProperty(PingConst.REFID_INSTANCE_ID, REFID_INSTANCE_ID);
        REFID_USERNAME = props.getProperty(PingConst.REFID_USERNAME, REFID_USERNAME);
        REFID_PASSWORD = props.getProperty(PingConst.REFID_PASSWORD, REFID_PASSWORD);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" or "1" turns the flag off.
        REFID_USE_BASIC_HTTP_AUTH = Boolean.parseBoolean(props.getProperty(PingConst.REFID_USE_BASIC_HTTP_AUTH, Boolean.toString(REFID_USE_BASIC_HTTP_AUTH)));

        CERTIFICATE_AUTHENTICATION = Boolean.parseBoolean(props.getProperty(PingConst.CERTIFICATE_AUTHENTICATION, Boolean.toString(CERTIFICATE_AUTHENTICATION)));
        CLIENT_KEY_FILE_PATH = props.getProperty(PingConst.CLIENT_KEY_FILE_PATH, CLIENT_KEY_FILE_PATH);
        CLIENT_KEY_FILE_PASSWORD = props.getProperty(PingConst.CLIENT_KEY_FILE_PASSWORD, CLIENT_KEY_FILE_PASSWORD);
        SERVER_CERTIFICATE_PATH = props.getProperty(PingConst.SERVER_CERTIFICATE_PATH, SERVER_CERTIFICATE_PATH);
        SKIP_HOSTNAME_VERIFICATION = Boolean.parseBoolean(props.getProperty(PingConst.SKIP_HOSTNAME_VERIFICATION, Boolean.toString(SKIP_HOSTNAME_VERIFICATION)));
        
        PARTNER_ENTITY_ID = props.getProperty(PingConst.PARTNER_ENTITY_ID,PARTNER_ENTITY_ID);
    }
    
    /**
     * The reference read from the auth fields, used by load() for the pickup; it may be null or
     * empty.
     */
    private String ref = null;
    private String badge = null;
    private static final String defaultDefaultView = "KB";
    private static final String defaultDefaultRole = "ESUPPORT";

    /**
     * Copies the SSO header values. Login stays null when there is no SSO username, and load()
     * relies on that to decide whether a pickup is needed.
     */
    public PingUser(PingAuthFields fields, String domain, RoleMap roleMap, long timestamp) {
        super(domain, timestamp);
        this.ref = fields.getReference();
        setLogin(fields.getLogin());
    	setEmail(fields.getEmail());
    	setFirstName(fields.getFirst());
    	setLastName(fields.getLast());
        // The full name is built only for header logins; missing parts appear as "null", e.g.
        // first "Ann" with no last name gives "Ann null".
        if (getLogin() != null) {
            setFullName(getFirstName() + " " + getLastName());
        }
        this.badge = fields.getBadge();
	}
    
    /**
     * A request is a candidate when it has a non-empty reference, or failing that an SSO username
     * header.
     */
    public static boolean isCandidate(PingAuthFields fields) {
	    // Pull the auth fields
    	boolean candidate = fields.hasReference();
    	String ref = fields.getReference();
		// Logs only whether the reference is present, not its value.
		LOG.info("isCandidate reference: " +  candidate + ":" + (StringUtils.isEmpty(ref) ? "empty" : "present"));
		if ((!candidate) || (StringUtils.isEmpty(ref))) {
			candidate = fields.hasSSOLogin();
			LOG.info("isCandidate sso-username: " + candidate );
		}
		return candidate; 
    }
    
    /**
     * Loads the user profile from the Ping reference pickup, unless the
     * login was already provided by the SSO headers.
     */
    @Override
    public boolean load() {
        
    	// Stays false on any exception in the pickup, so a failed call denies the login rather
    	// than propagating.
    	boolean loaded = false;
    	
		// IA4 : already got header info
    	if (this.getLogin() != null) {
    			loaded = true;
    			LOG.info("already loaded from headers, skip Ping back");
    	} else {
    		
    		try {
		        LOG.info(" :: Loading attributes from Ping IdP :: ");
		
		        // Throws if the response is empty or lacks subject, first name, last name or
		        // employee ID, so the keys read below are non-null except the email.
		        Map<String, String> attrMap = pickUpAttributesFromIdAdapter(ref);
				
				// the pickup returns subject, email, first name, last name and badge id
				LOG.info("return from attribute pickup");
				// Login is lowercased, e.g. subject "JDoe" becomes "jdoe"; toLowerCase is safe
				// because the pickup rejects a missing subject.
				setLogin(attrMap.get(PingConst.FIELD_USER_SUBJECT).toLowerCase());
		        this.setFirstName( attrMap.get(PingConst.FIELD_USER_FIRSTNAME) );
		        this.setLastName( attrMap.get(PingConst.FIELD_USER_LASTNAME) );
		        this.badge = attrMap.get(PingConst.FIELD_USER_BADGEID);
		        String defaultEmail = attrMap.get(PingConst.FIELD_USER_EMAIL);
		        
		        LOG.info("badgeid: " + badge );
		        if ( StringUtils.isEmpty(this.getEmail()) ) {
		        	if ( StringUtils.isEmpty(defaultEmail) ) {
		        		this.setEmail(badge+"@mail.example");
		        	}
		        	else {
		        		setEmail( defaultEmail.toLowerCase() );
		        	}
		        }
		        LOG.info("emailID after setting: " + this.getEmail());
		        this.setFullName(this.getFirstName() + " " + this.getLastName());
		        
		        // Both login and email are set on the success path, so this is true there unless a
		        // setter changes them.
		        loaded = ((this.getLogin() != null) && (this.getEmail() != null));
		        LOG.info(" is auth successful?: " + loaded);
    		}
            catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
    	}
        
        return loaded;
    }

    /**
     * If the user is active, convert the user to a IA Role Based User.
     * Otherwise, just return null to deny logging in.
     */
    @Override
    public IARoleBasedUser asRoleBasedUser() {

        // Stays null when load() fails, the user is inactive or construction throws; a null return
        // denies the login.
        IARoleBasedUser user = null;
        try {
	        if (load()) {
	
	        	// A user with no record gets default roles and views; an existing user keeps its
	        	// own and is checked for being active.
	        	if (!exists()) {
	            	// User does not exist in IMDB, so create it with default properties
	        		LOG.info("User does not exist in IMDB, setting default roles/views");
	        		setInternalRolesAndViews();
	        	}  
	        	else if ( !isActive() ) {
	        		LOG.info("User is inactive, cannot be authenticated.");
	        		return null;
	        	}
	
		        // create the user
			    user = new IARoleBasedUser(
			    		     getLogin(), 
			    		     getDomain(), 
			    		     getFullName(),             
			                 new SimplePrincipal(getDomain()), 
			                 this.m_rolesAndViews, 
			                 new Permissions(), 
			                 getTimestamp());
		                        
		        // Name and email are copied onto the new user as attributes after construction.
		        user.setAttribute(UserAttribute.FIRST_NAME, getFirstName());
		        user.setAttribute(UserAttribute.LAST_NAME, getLastName());
		        user.setEmailAddress(getEmail());
	        }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        
        LOG.info("user: " + user);
        return user;
    }
    
    /**
     * Adds one view and one role only when m_rolesAndViews is empty. The configured property
     * values are used, or "KB" and "ESUPPORT" when they are empty or absent.
     */
    private void setInternalRolesAndViews()
    {
    	LOG.info("Setting internal roles and views");
    	AuthenticationProperties authProps = AuthenticationProperties.get();
    	// set default views and roles for users not in Imdb
        if (this.m_rolesAndViews.isEmpty()) {
        	LOG.info("roles and views are empty from DB lookup, adding defaults");

        	String newView = authProps.getProperty(PingConst.AUTH_DEFAULT_VIEW_INTERNAL);
        	if ( StringUtils.isEmpty(newView) ) {
        		newView = defaultDefaultView;
        	}
        	LOG.info("adding default view of: " + newView);
	        addView(newView);
	        
        	String newRole = authProps.getProperty(PingConst.AUTH_DEFAULT_ROLE_INTERNAL);
        	if ( StringUtils.isEmpty(newRole) ) {
        		newRole = defaultDefaultRole;
        	}
        	LOG.info("adding default role of: " + newRole); 
	        addRole(newRole);
        }
    }
    
    /**
     * Calls the reference pickup endpoint of the Ping Federate ID adapter with the
     * given reference id and returns the user attributes from the JSON response.
     */
    public static Map<String, String> pickUpAttributesFromIdAdapter(String refid) 
        throws Exception {
        Map<String, String> valueMap = null;
        
        long startTime = System.currentTimeMillis();
        
        String url = PF_BASE_URL + ":" + (CERTIFICATE_AUTHENTICATION ? PF_SECONDARY_SSL_PORT : PF_PRIMARY_SSL_PORT) + REFID_PICKUP_URL + "?REF=" + refid;
        // The HTTPS handler is passed explicitly so the connection is an HttpsURLConnection, which
        // the certificate setup methods cast to.
        URL pickup = new URL(null, url, new Handler());
        LOG.info("pickupAttributes: URL=" + pickup.toExternalForm());
    
        URLConnection urlConnection = pickup.openConnection();
        // Headers must be set before the connection is opened by getContentEncoding or
        // getInputStream below.
        urlConnection.setRequestProperty("ping.instanceId", REFID_INSTANCE_ID);
    
        if (REFID_USE_BASIC_HTTP_AUTH) {
        	LOG.info("pickupAttributes: using basic auth");
            String userPassword = REFID_USERNAME + ":" + REFID_PASSWORD;
            // The credentials are sent as "Basic " plus Base64 of "user:password"; getBytes uses
            // the platform default charset.
            String encoding = new String(Base64.encodeBase64(userPassword.getBytes()));
            urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
        } else {
        	// Without basic auth, the credentials travel in the ping.uname and ping.pwd headers
        	// instead.
        	LOG.info("pickupAttributes: authenticating with special properties");
            urlConnection.setRequestProperty("ping.uname", REFID_USERNAME);
            urlConnection.setRequestProperty("ping.pwd", REFID_PASSWORD);
        }
        
        // Either authenticate with a client certificate or use the default certificate checking
        if (CERTIFICATE_AUTHENTICATION) {
        	LOG.info("pickupAttributes: Cert auth");
        	configureCertificateAuthentication(urlConnection);
        }
        else {
        	LOG.info("pickupAttributes: default certificate validation");
        	useDefaultCertificateValidation(urlConnection);
        }
        
        // The first read of the response happens here, after the socket factory is set; the
        // charset falls back to UTF-8 when the server declares none.
        String encoding = urlConnection.getContentEncoding();
        InputStream in = urlConnection.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, encoding != null ? encoding : "UTF-8");
    
        // parse the json object for the attributes
        LOG.info("pickupAttributes: parsing JSON return");
        String json = IOUtils.toString(reader);
        LOG.info(json);
        
        JSONObject response = null;
        JSONParser parser = new JSONParser();
        // A response that is not a JSON object throws ClassCastException, which load() catches.
        response = (JSONObject) parser.parse(json);
        
        if (response == null || response.size() == 0) {
            throw new Exception("Problem retrieving attributes from adapter!");
        }
        
        valueMap = new HashMap<String, String>();
        
        String subject = (String) response.get("subject");
        String email = (String) response.get("email");
        String firstname = (String) response.get("firstname");
        String lastname = (String) response.get("lastname");
        String employeeid = (String) response.get("employeeid");
        
        // Email is the only optional attribute; load() supplies a fallback for it.
        if ( subject == null || firstname == null || lastname == null || employeeid == null ) {
        	LOG.info("pickupAttributes: missing attributes");
        	LOG.info("pickupAttributes: [1 of 5] subject: " + subject);
        	LOG.info("pickupAttributes: [2 of 5] email: " + email);
        	LOG.info("pickupAttributes: [3 of 5] firstname: " + firstname);
        	LOG.info("pickupAttributes: [4 of 5] lastname: " + lastname);
        	LOG.info("pickupAttributes: [5 of 5] employeeid: " + employeeid);
        	throw new Exception("Missing attributes!");
        }
        
    	LOG.info("pickupAttributes: got all attributes");
    	
    	valueMap.put(PingConst.FIELD_USER_SUBJECT, subject);
    	valueMap.put(PingConst.FIELD_USER_EMAIL, email);
    	valueMap.put(PingConst.FIELD_USER_FIRSTNAME, firstname);
    	valueMap.put(PingConst.FIELD_USER_LASTNAME, lastname);
    	valueMap.put(PingConst.FIELD_USER_BADGEID, employeeid);
        
        // Elapsed time covers the URL setup, the request and the parsing.
        long endTime = System.currentTimeMillis();
        
        long timeTaken = endTime-startTime;
        LOG.info(String.format("Time taken by ping: %s ms",timeTaken));

        return valueMap;
    }
    
    /**
     * Uses the JVM's default SSL context, so standard trust store and hostname checks apply.
     */
    private static void useDefaultCertificateValidation(URLConnection urlConnection) throws Exception {
    	LOG.info("useDefaultCertificateValidation begin");
    	
        // Use the platform's default certificate and hostname validation
        SSLContext sc = SSLContext.getDefault();
        
        SSLSocketFactory sslFactory = sc.getSocketFactory();
        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslFactory);
    }
    
    /**
     * Loads the PKCS12 client key with CLIENT_KEY_FILE_PASSWORD, pins the server certificate read
     * from SERVER_CERTIFICATE_PATH through SimpleTrustManager, and sets the resulting TLS socket
     * factory on the connection. Missing files or a wrong password throw, and load() treats that
     * as a failed login.
     */
    private static void configureCertificateAuthentication(URLConnection urlConnection) throws Exception
	{
		LOG.info("configureCertificates begin");
		
    	FileInputStream fis = new FileInputStream(CLIENT_KEY_FILE_PATH);
    	KeyStore ks = KeyStore.getInstance("PKCS12");
    	
        // The same password unlocks both the key store and the key entries passed to the key
        // manager factory below.
        ks.load(fis,CLIENT_KEY_FILE_PASSWORD.toCharArray());
        
        fis.close();
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509","SunJSSE");
    	
    	// Load the client key store into the key manager factory
       kmf.init(ks, CLIENT_KEY_FILE_PASSWORD.toCharArray());
       
       // Get the key managers for the client key store
       KeyManager[] km = kmf.getKeyManagers();
       
       // Now load the trusted server certificate file
       FileInputStream trustedKSFis = new FileInputStream(SERVER_CERTIFICATE_PATH);
       
       // Parse the server certificate
       CertificateFactory cf = CertificateFactory.getInstance("X.509");
       
       Certificate trustedCertificate = null;
       if (trustedKSFis != null) {
    	   trustedCertificate = cf.generateCertificate(trustedKSFis);
       }
       
       // Establish the sslcontext for the URL connection
       SSLContext sc = SSLContext.getInstance("TLS");
       // A null SecureRandom makes the context use its default source.
       sc.init(km,
    		   new TrustManager[] { new SimpleTrustManager((X509Certificate) trustedCertificate) },
    		   null);
     
       SSLSocketFactory sslFactory = sc.getSocketFactory();
       
       LOG.info("urlConnection classname is: " + urlConnection.getClass().getName());
       ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslFactory);
       
       // When set, SimpleHostnameVerifier accepts any host name, leaving the pinned certificate
       // check as the only identity check.
       if ( SKIP_HOSTNAME_VERIFICATION ) {
       	// Override the default hostname verification if configured
       	LOG.info("configureCertificiates skipping hostname verification");
       	((HttpsURLConnection) urlConnection).setHostnameVerifier(new SimpleHostnameVerifier());
       }
	}
}
