/*
 * Names the keys shared by the Ping classes. Some keys are looked up in AuthenticationProperties
 * by the static block in PingUser, and some are AuthFields keys read by PingAuthFields. The rest
 * name the entries of the attribute map that pickUpAttributesFromIdAdapter returns and load()
 * reads.
 */
package com.ralberel.inquira.security.ping;

public class PingConst {

	/**
	 * Property keys for the view and role that setInternalRolesAndViews adds when its own lookup
	 * finds none.
	 */
	public static final String AUTH_DEFAULT_VIEW_INTERNAL = "default.view.internal";
	
	public static final String AUTH_DEFAULT_ROLE_INTERNAL = "default.role.internal";
	
	/**
	 * AuthFields key for the reference ID; PingAuthFields also tries the lowercase "password" key.
	 */
	public static final String FIELD_REFERENCE = "PASSWORD";
	
    /**
     * Property keys whose values replace the matching PingUser static defaults when the class
     * loads.
     */
    public static final String PF_BASE_URL = "PF_BASE_URL";
    public static final String PF_PRIMARY_SSL_PORT = "PF_PRIMARY_SSL_PORT";
    public static final String PF_SECONDARY_SSL_PORT = "PF_SECONDARY_SSL_PORT";
    public static final String PF_START_SSO_ENDPOINT = "PF_START_SSO_ENDPOINT";
    
    public static final String REFID_PICKUP_URL = "REFID_PICKUP_URL";
    public static final String REFID_INSTANCE_ID = "REFID_INSTANCE_ID";
    public static final String REFID_USERNAME = "REFID_USERNAME";
    public static final String REFID_PASSWORD = "REFID_PASSWORD";
    
    public static final String REFID_USE_BASIC_HTTP_AUTH = "REFID_USE_BASIC_HTTP_AUTH";
    public static final String CERTIFICATE_AUTHENTICATION = "CERTIFICATE_AUTHENTICATION";
    
	public static final String CLIENT_KEY_FILE_PATH = "CLIENT_KEY_FILE_PATH";
	public static final String CLIENT_KEY_FILE_PASSWORD = "CLIENT_KEY_FILE_PASSWORD";
	public static final String SERVER_CERTIFICATE_PATH = "SERVER_CERTIFICATE_PATH";
	public static final String SKIP_HOSTNAME_VERIFICATION = "SKIP_HOSTNAME_VERIFICATION";
	
	public static final String PARTNER_ENTITY_ID = "PARTNER_ENTITY_ID";
	
	/**
	 * Keys of the map built by pickUpAttributesFromIdAdapter, one per JSON attribute ("subject",
	 * "email", "firstname", "lastname", "employeeid").
	 */
	public static final String FIELD_USER_SUBJECT = "sc.subject";
	public static final String FIELD_USER_EMAIL = "sc.email";
	public static final String FIELD_USER_FIRSTNAME = "sc.firstname";
	public static final String FIELD_USER_LASTNAME	= "sc.lastname";
	public static final String FIELD_USER_BADGEID = "sc.employeeid";
	
	/**
	 * AuthFields keys for the values supplied by SSO headers; the presence of SSO_USERNAME alone
	 * makes a request a candidate.
	 */
	public static final String SSO_USERNAME = "sso_username";
	public static final String SSO_EMAIL = "sso_email";
	public static final String SSO_FIRST = "sso_first";
	public static final String SSO_LAST = "sso_last";
	public static final String SSO_BADGE = "sso_badge";
}
