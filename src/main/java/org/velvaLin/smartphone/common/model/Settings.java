package org.velvaLin.smartphone.common.model;

/**
 * Addresses and keys of the app's web backend. Every URL is built from one base address, taken
 * from the system property "velvalin.server" (default http://localhost:8080); tests and the start
 * command set it to the stand-in server's address before this class is first read.
 *
 * A %s in a URL is filled by the caller with String.format, in the order given beside it. The
 * API_KEY_* values go in the "Auth-Api-Key" request header; basic authentication is the account's
 * e-mail and password, bearer authentication an access token from API_OAUTH2_TOKEN.
 */
public class Settings
{
	/**
	 * Read once, when the class is initialised; setting the property afterwards changes no URL
	 * below. Every path starts with "/", so a base with a trailing slash gives a double slash in
	 * every URL.
	 */
	private final static String BASE_URL = System.getProperty("velvalin.server", "http://localhost:8080");

	/* Request header keys */
	public final static String API_KEY_USER      = "velvalin-user-4c1e9a";
	/**
	 * String literal constants are inlined into calling classes at compile time, so changing one
	 * needs its callers rebuilt.
	 */
	public final static String API_KEY_PHONE     = "velvalin-phone-7b2d3f";
	public final static String API_KEY_VOICEMAIL = "velvalin-voicemail-2a8c61";
	public final static String API_KEY_EMARKET   = "velvalin-emarket-9e05d4";

	/* Domain part of the messaging (RabbitMQ) user names: <sip username>@MESSAGING_SERVICE_NAME */
	public final static String MESSAGING_SERVICE_NAME = "velvalin";

	/* Provisioning (API_KEY_USER and basic authentication); RequestData.url() adds the query */
	public final static String API_PROVISIONING_GET_USER_INFO    = BASE_URL + "/provisioning/user/info";
	/**
	 * RequestData.url() appends the query, so these strings end without "?".
	 */
	public final static String API_PROVISIONING_GET_DEVICE_INFO  = BASE_URL + "/provisioning/device/info";
	public final static String API_PROVISIONING_GET_AUTH_CODE    = BASE_URL + "/provisioning/authcode";
	public final static String API_PROVISIONING_POST_CREATE_USER = BASE_URL + "/provisioning/user";
	public final static String API_PROVISIONING_POST_ADD_DEVICE  = BASE_URL + "/provisioning/device";
	public final static String API_PROVISIONING_GET_RECOVER      = BASE_URL + "/provisioning/recover";
	/* API_KEY_PHONE; body: alias, username, labelpassword */
	public final static String API_PROVISIONING_POST_ENABLE_DEVICE = BASE_URL + "/provisioning/device/enable";
	/* userId; answers the hash of the current password */
	public final static String API_PROVISIONING_GET_USER         = BASE_URL + "/users/%s";

	/* OAuth2: POST username and password (grant_type password) or refresh_token (grant_type
	 * refresh_token), as JSON or form; answers access_token, refresh_token, expires_in */
	public final static String API_OAUTH2_TOKEN                  = BASE_URL + "/oauth2/token";
	/* userId */
	public final static String API_OAUTH2_GET_BUSINESS           = BASE_URL + "/users/%s/businesses";
	/* userId, business (device) id */
	public final static String API_OAUTH2_GET_ISADMIN            = BASE_URL + "/users/%s/businesses/%s/admin";
	/* business (device) id */
	public final static String API_OAUTH2_GET_ALL_EXTENSION      = BASE_URL + "/businesses/%s/extensions";
	/* userId, business (device) id */
	public final static String API_OAUTH2_GET_EXTENSION          = BASE_URL + "/users/%s/businesses/%s/extensions";
	/* userId, business (device) id, extension */
	public final static String API_OAUTH2_GET_EXTENSION_SIP      = BASE_URL + "/users/%s/businesses/%s/extensions/%s/sip";

	/* Bearer. userId; callers append the query */
	public final static String API_FRIENDS       = BASE_URL + "/users/%s/friends";
	/* Bearer. userId */
	public final static String API_CONTACTS      = BASE_URL + "/users/%s/contacts";
	/* Bearer */
	public final static String API_UPDATE_CHECK  = BASE_URL + "/app/version";
	/* Bearer. phone number */
	public final static String API_DID_VALIDATE  = BASE_URL + "/dids/%s";
	/* Bearer. userId, deviceId ("all", "all" with ?contactVoip= lists the callees) */
	public final static String API_EMERGENCY     = BASE_URL + "/users/%s/devices/%s/emergency-contacts";

	/* API_KEY_VOICEMAIL and basic authentication */
	public final static String API_VOICEMAIL_LIST         = BASE_URL + "/voicemail/list";
	/**
	 * No %s here, unlike the bearer endpoints, so the item is not chosen by the path.
	 */
	public final static String API_VOICEMAIL_AUDIO        = BASE_URL + "/voicemail/audio";
	/* DELETE */
	public final static String API_VOICEMAIL_AUDIO_DELETE = BASE_URL + "/voicemail/delete";

	/* API_KEY_PHONE and basic authentication */
	public final static String API_RATES_REQUEST = BASE_URL + "/rates";

	/* API_KEY_EMARKET and basic authentication */
	public final static String API_EMARKET_ITEM_AVAILABILITY = BASE_URL + "/emarket/items";
	/**
	 * Availability and purchase both use API_KEY_EMARKET and the account's e-mail and password.
	 */
	public final static String API_EMARKET_ITEM_PURCHASE     = BASE_URL + "/emarket/purchase";

	/* Bearer. POST PushNotificationData with deviceid */
	public final static String API_PUSH_REGISTER   = BASE_URL + "/push/register";
	/**
	 * Same bearer token as registration.
	 */
	public final static String API_PUSH_UNREGISTER = BASE_URL + "/push/unregister";
	/* Bearer. userId; answers the account's DIDs: did, deviceid, nt_primary, texting */
	public final static String API_PHONE_PRIMARY_DID = BASE_URL + "/users/%s/dids";

	/* ezLINQ, bearer. userId */
	public final static String API_EZ_DEVICES             = BASE_URL + "/users/%s/devices";
	/* userId, deviceId */
	public final static String API_EZ_DEVICE_SIP          = BASE_URL + "/users/%s/devices/%s/sip";
	/* MAC address; answers ssid, ssidpassword, admin, adminpassword */
	public final static String API_EZ_HARDWARE_ACCESS     = BASE_URL + "/hardware/%s/access";
	/* MAC address; POST body deviceid */
	public final static String API_EZ_HARDWARE_ACTIVATION = BASE_URL + "/hardware/%s/activation";

	/* The ezLINQ box's telnet address while the phone is on its Wi-Fi: system properties
	 * "velvalin.ezbox.host" and "velvalin.ezbox.port" */
	public final static String EZ_BOX_HOST = System.getProperty("velvalin.ezbox.host", "localhost");
	/**
	 * Integer.getInteger falls back to 23 also when the property is set but not a number; like the
	 * host, it is read once at class initialisation.
	 */
	public final static int    EZ_BOX_PORT = Integer.getInteger("velvalin.ezbox.port", 23);
}
