package net.galnevan;

public class ZDefs
{
	/**
	 * Used when the prefs file has no consoleport or holds -1.
	 */
	public static final int CONSOLE_PORT = 1122;
	
	public static final int VERSION = 1;			// The version number that we use when sending requests and packets
	public static final int MIN_VERSION = 1; 		// The Minimum version we recognize as valid
	public static final int MAX_VERSION = 100; 		// The Maximum version we recognize as valid

	/**
	 * 1024 * 1524 = 1,560,576 bytes.
	 */
	public static final int MAX_MEMORY_ALLOCATION = 1024 * 1524;		// 1524k
	
	public static final int DEFAULT_OLD_PEER_CUTOFF_DAYS = 7;

	public static String delim = "|"; 				// A delimiter for different parts of the galnevan packets
	
	public static final String FILENAME_ZONES = "zones";
	public static final String FILENAME_GALNEVAN_UID = "galnevan.uid";
	public static final String FILENAME_GALNEVAN_BLACKLISTED_IP = "galnevan.blacklistedip";
	/**
	 * loadprefs opens this file by the same literal name, so both must change together.
	 */
	public static final String FILENAME_GALNEVAN_PREFS = "galnevan.prefs";
	public static final String FILENAME_GALNEVAN_PID = "galnevan.pid";
	
	public static final String GALNEVAN_PREFS_NAME = "net.galnevan_preferences";
	public static final String SETTING_NETWORKCONTROLSELECTION = "netcontrolsetting";
	/**
	 * The three settings take the values 1 to 3.
	 */
	public static final int SETTING_NETWORKCONTROLSELECTION_OFF = 1;
	public static final int SETTING_NETWORKCONTROLSELECTION_AUTOMATIC = 2;
	public static final int SETTING_NETWORKCONTROLSELECTION_ON = 3;
	
	public static final String GALNEVAN_SERVICE_TO_ACTIVITY_LOG = "net.galnevan.zendemicservicelog";
	public static final String GALNEVAN_SERVICE_TO_ACTIVITY_UITASK = "net.galnevan.zendemicserviceuitask";
	
	public static final String UIDKEY = "UID";
	
	public static final int PACKET_WAIT_TIMEOUT_SECONDS = 30; 						// Timeout for a socket waiting on a read that does not arrive
		
	public static final int DEFAULT_LISTEN_PORT = 1123;
	
	public static final int DEFAULT_MIN_CONNECTIONS = 2;
	public static final int DEFAULT_MAX_CONNECTIONS = 25;

	public static final int BLACKLIST_REFRESH_MINUTES = 5;
	
	public static final int ZONELIST_REFRESH_MINUTES = 5;
	
	public static final String ZONE_DEFAULT = "galnevan";
	
	public static final String DEFAULT_GALNEVAN_HOST_NAME = "ms.meshnode.example"; 
	
	/**
	 * The packet password below is exactly this length.
	 */
	public static final int MAX_PASSWORD_LENGTH = 8; // The maximum length of a galnevan auth password

	public static final String GALNEVAN_PACKET_PW = "nomoreta";

	/**
	 * Only lowercase letters, digits, '-', '_' and '.'. The repeated 0 does not change the set.
	 */
	public static final String VALID_ZONE_NAME_CHARACTERS = "abcdefghijklmnopqrstuvwxyz01234567890-_.";
	public static final int MAX_ZONE_NAME_LENGTH = 60; 

	public static final int HANDLED_REQUEST_TTL = 5 * 60; // 5 minutes

	public static final int BROADCAST_RESPONSE_TIMEOUT_SECONDS = 30; // Waits at most this many seconds for a given host to respond to a galnevan broadcast

	/**
	 * A broadcast ends after 120 seconds or 15 hops, whichever comes first.
	 */
	public static final int BROADCAST_TTL_SECONDS = 120; // How long till we consider a broadcasted request no longer valid
	public static final int BROADCAST_MAX_HOPS = 15;
	
	public static final int BROADCAST_FLOOD_CHECK_REQUESTS = 5; // Requests tolerated within BROADCAST_FLOOD_CHECK_TIMEOUT_SECONDS before it is treated as a flood
	public static final int BROADCAST_FLOOD_CHECK_TIMEOUT_SECONDS = 30;

	public static final int READ_DATA_TIMEOUT_SECONDS = 5 * 60; 					// Longer timeout when reading a data stream
	/**
	 * 31,540,000 seconds is 4,000 seconds more than 365 days (31,536,000).
	 */
	public static final int SERVER_DATA_TIMEOUT_SECONDS = 31540000; 		// Roughly one year, while waiting for a client's next request
	
	public static final int READ_WRITE_PACKET_TIMEOUT_SECONDS = 60; // A packet stuck reading or writing longer than this is aborted
	

	public static final String INTENT_GET_GALNEVAN_PORT_AND_ID = "net.galnevan.intent.getzenportid";
	public static final String INTENT_GET_GALNEVAN_PORT_AND_ID_RESPONSE = "net.galnevan.intent.getzenportidresp";
	public static final String INTENT_GET_GALNEVAN_PORT_AND_ID_DATA_PORT = "net.galnevan.intent.getzenportdataport";
	public static final String INTENT_GET_GALNEVAN_PORT_AND_ID_DATA_DISPLAY = "net.galnevan.intent.getzenportdatadisplay";
	public static final String INTENT_GET_GALNEVAN_PORT_AND_ID_DATA_EMAIL  = "net.galnevan.intent.getzenportdataemail";
	public static final String INTENT_GET_GALNEVAN_PORT_AND_ID_DATA_ZENUID  = "net.galnevan.intent.getzenportdatazenuid";
	
	public static final String INTENT_START_STATE_SCANNER = "net.galnevan.intent.startstatescanner";

	public static final String APPNAME_ZEN_INFO = "zeninfo";

	public static final String INTENT_START_APP_GROUPNAME = "isagn"; 
	public static final String INTENT_START_APP_ROUTEBACK = "isarb";
	public static final String INTENT_START_APP_REQUESTID = "isarid";
	
	public static final String INTENT_START_APP_DISPLAYNAME = "isadn";
	public static final String INTENT_START_APP_EMAIL = "isae";
	public static final String INTENT_START_APP_ZENUID = "isazuid";

	public static final String CMD_CLIENT_NEW_KEY = "nk";
	
	public static final String RESP_SERVER_NEW_KEY_ACK = "nka";
	public static final String RESP_SERVER_GROUP_PW_MISMATCH = "nknakgpmismatch";
	
	public static final String NEW_KEY_GROUP_NAME = "groupname";
	public static final String NEW_KEY_GROUP_PASSWORD = "grouppassword";
	
	public static final int MAX_CONCURRENT_ACCEPT_THREADS = 20; 

	public static final String INTENT_NETWORK_STARTED = "net.galnevan.intent.network_started"; 
	public static final String INTENT_NETWORK_STOPPED = "net.galnevan.intent.network_stopped";
	public static final String INTENT_PEER_CONNECTED = "net.galnevan.intent.peer_connected";
	public static final String INTENT_PEER_DISCONNECTED = "net.galnevan.intent.peer_disconnected";
	
	public static final String SYSTEM_NOTIFICATION_INTENT_DATA = "sysnotificationdata";
	
	public static final String INTENT_USER_NOTIFICATION = "net.galnevan.intent.user_notification";
	public static final String USER_NOTIFICATION_INTENT_DATA = "usernotificationdata";
	
	public static final int APPCONN_TRIES = 3; 							// Attempts to reach a distributed app
	
	public static final String INTENT_CLEAR_AND_REGISTER_APP_GROUPS = "net.galnevan.intent.clearandregappgroups";
	public static final String INTENT_CLEAR_AND_REGISTER_APP_GROUPS_APP_NAME = "net.galnevan.intent.clearandregappgroupsappname";
	public static final String INTENT_CLEAR_AND_REGISTER_APP_GROUPS_GROUP_NAME_LIST = "net.galnevan.intent.clearandregappgroupsgroupnamelist";
	public static final String INTENT_CLEAR_AND_REGISTER_APP_GROUPS_REQUEST_ID = "net.galnevan.intent.clearandregappgroupsrequestid";
	public static final String INTENT_CLEAR_AND_REGISTER_APP_GROUPS_EXECUTE = "net.galnevan.intent.clearandregappgroupsexecute";
	public static final String INTENT_CLEAR_AND_REGISTER_APP_GROUPS_EXECUTE_PARAMS = "net.galnevan.intent.clearandregappgroupsexecuteparams";
	
	public static final int START_APP_TIMEOUT_SECONDS = 45; 			// If a host does not return 'group not found' within this many seconds of starting the app, it is assumed to be able to service the request
	
	/**
	 * Returned by PlatformJava.get_start_app_throttle_minimum_seconds.
	 */
	public static final int START_APP_TIMEOUT_THROTTLE_SECONDS_JAVA = 1;
	public static final int START_APP_TIMEOUT_THROTTLE_SECONDS_ANDROID = 1;
	
	public static final int MAX_GROUP_NAME_LENGTH = 50;
	public static final String VALID_GROUP_NAME_CHARACTERS = "abcdefghijklmnopqrstuvwxyz01234567890-_.";
	public static final String GROUP_PASSWORD_MISMATCH_MARKER = "EZENGRPPWMISMATCH";
	public static final String TXT_NETWORK_ACTIVE_LOOKING_FOR_PEERS = "Network Active. Looking for peers.";
	
	/**
	 * The first four match Linux errno numbers.
	 */
	public static final int EBUSY = 16; 			// Resource busy
	public static final int ECONNABORTED = 103; 	// Connection aborted
	public static final int ETIMEDOUT = 110; 		// Timed out
	public static final int ECONNREFUSED = 111; 	// No socket could be opened to a peer
	public static final int EEOF = 309; 			// End of file

	/**
	 * Four retries with 20 seconds between them add up to 80 seconds of waiting on a busy
	 * resource.
	 */
	public static final int MAX_SEND_ON_BUSY_RETRIES = 4; // Retries when a send fails with EBUSY
	public static final int SLEEP_ON_BUSY_SECONDS = 20;   // Wait before retrying after EBUSY
}
