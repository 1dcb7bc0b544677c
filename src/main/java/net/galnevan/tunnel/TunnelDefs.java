package net.galnevan.tunnel;

/**
 * Shared config keys, file names, wire command/param strings and timeouts used by both client and
 * server sides of the tunnel.
 */
public class TunnelDefs {

    //Directory (off of default app data) for all tunnel files
    public static final String DISK_ZENTUNNEL_PATH="zentunnel/";

    public static final String DISK_LOGFILE="tunneldebug.log"; //hardcoded debug log file

    public static final String GALNEVAN_TUNNEL_CONFIG = "zendemictunnel.cfg";

    public static final String APPNAME_GALNEVAN_TUNNEL="zendemictunnel"; //app name of tunnel

    /**
     * Full key is this prefix plus the host name; an empty or missing value stops both client and
     * server setup.
     */
    public static final String CFG_HOSTNAME_PW_PREFIX = "hostpassword-"; //match to hostname and get password for connection

    /**
     * Full key is this prefix, host name, "-" and an index counted from 1, read in order until the
     * first missing index.
     */
    public static final String CFG_HOSTNAME_PORTMAP_PREFIX = "portmap-"; //for each hostname match this config entry, string in form localport=remoteport

    /**
     * Value is a comma separated list of positive port numbers; one bad entry rejects the whole
     * list.
     */
    public static final String CFG_HOSTNAME_ALLOWED_PORTS_PREFIX = "hostallowedports-"; //for each host group/name defines port remote port connection we will allow to be made

    public static final String CFG_DEBUGGING="debugging"; //enables connection/packet debugging

    /**
     * These short codes go over the wire, so both ends must use the same values.
     */
    public static final String CMD_MAKE_CONNECTION = "mc"; //ask the other side to makes a connection on my new conn id to port number xxx
    public static final String RESP_MAKE_CONNECTION_OK = "mko"; //while the connection to that port was OK
    public static final String RESP_MAKE_CONNECTION_ERROR = "mke"; //while for some reason the connection to that port did not work out

    public static final String CMD_CLOSE_CONNECTION = "cc"; //tell the other side to close connection id xxx(this conn id)
                                        //no reply only remote direction closed

    public static final String CMD_TRANSFER_DATA = "td"; //data transfer on local conn id
                                        //no reply

    public static final String CMD_HEART_BEAT = "hb"; //no work to be done, but make sure pipe stays open

    public static final String PARAM_MAKE_CONNECTION_PORT = "mcp"; //set on MAKE_CONNECTION command, set to numeric port number remote should connection to, as string rep

    public static final String PARAM_CONNECTION_ID = "cid"; //id of connection on remote side, as string rep

    public static final String ERRORMSG = "em"; //error message

    public static final int START_APP_TIMEOUT_SECONDS = 45; //wait at most xxx seconds for response to start app request
    public static final int GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS = 5; //how long can a request for galnevan to start the tunnel server app be out

    public static final String INTENT_START_TUNNEL_SERVER = "net.galnevan.tunnel.intent.start_tunnel_server";

    public static final int HEARTBEAT_FREQUENCY_MINUTES = 5;

    public static final long CONNECT_TIMEOUT_SECONDS=60;
    public static final int SERVER_CONNECT_TIMEOUT_SECONDS = 15;
}
