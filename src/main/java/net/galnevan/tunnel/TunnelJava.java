package net.galnevan.tunnel;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.node;
import net.galnevan.zutils;

/**
 * Entry point for both tunnel ends: the client binds local ports and asks the remote side for a
 * tunnel, the server is started by galnevan and only allows configured ports.
 */
public class TunnelJava {

    private IOLogger log = null;
    private Properties cfg; //tunnel configuration
    private int zenlistenport; //access to galnevan server listener port for discovering routes and starting apps remote side
    private String zenuid; //zendemics uid for access
    private String execute; //path of galnevan
    private String executeparams; //exe params

    private PlatformJava platform;

    private HashMap<Integer, Integer> clientportmap = new HashMap<>(); //client connection map of ports, client listens locally on each key, sends data with port in value, key is the port we listen on on the client side

    private HashMap<Integer, ServerSocketChannel> listenmap = new HashMap<Integer, ServerSocketChannel>();  //Map of the listen sockets we are binding and listing to on initialization

    private HashSet<Integer> serverallowedportlist = new HashSet<Integer>(); //Allowed port list for the server side if and only if this is server


    /**
     * Mode is picked by parameter count: exactly 2 runs the client, 3 to 6 is a usage error, 7 or
     * more runs the server.
     */
    public static void main (String[] cmdlineparams) {

        Platform.cmdlineparams = cmdlineparams;

        if (Platform.paramlength() < 1) {
            System.out.println("You must pass the directory name of the Galnevan Tunnel install as the first parameter.");
            System.exit(1);
        }
        if (Platform.paramlength() < 2) {
            System.out.println("You must pass the destination host identifier as the second parameter.");
            System.exit(1);
        }

        //The child/client side of this is invoked on the command line
        if (Platform.paramlength() == 2) {
            // Properties keys are case sensitive, so client config entries must use the lowercase
            // host name.
            String destination_ident = Utils.safetrim(Platform.getparam(2)).toLowerCase();
            Ret ret = new TunnelJava().startclient(destination_ident);
            if (ret != null) {
                System.out.println("Error: " + ret.geterrmsg());
            }
            System.exit(0);
        }

        //the server side is invoked by galnevan to start the galnevan tunnel service, take note of the param count

        if (Platform.paramlength() < 7) {
            System.out.println("In server mode you must pass:");
            System.out.println("the directory name of the Galnevan Tunnel install");
            System.out.println("the hostname/groupname to match");
            System.out.println("the routeback");
            System.out.println("the request_id to respond to");
            System.out.println("the display name of the sending node");
            System.out.println("the email of the sending node");
            System.out.println("the zenuid of the sending node");
            System.exit(1);
        }

        //host name to match, route back to request originator within galnevan, request_id to respond to, displayname/email/zenuid of node who requested the start
        String hostname = Utils.safetrim(cmdlineparams[1]);
        String routeback = Utils.safetrim(cmdlineparams[2]);
        String request_id = Utils.safetrim(cmdlineparams[3]);
        String remotedisplayname = Utils.safetrim(cmdlineparams[4]);
        String email = Utils.safetrim(cmdlineparams[5]);
        String sendingnodezenuid = Utils.safetrim(cmdlineparams[6]);

        Ret ret = new TunnelJava().startserver(hostname, routeback, request_id, remotedisplayname, email, sendingnodezenuid);
        if (ret != null) {
            System.out.println("Error: " + ret.geterrmsg());
        }
        System.exit(0);
    }

    private Ret startserver(String hostname, String routeback, String request_id, String remotedisplayname, String email, String sendingnodezenuid) {

        Ret ret = init();
        if (ret != null) {
            return ret;
        }

        log.info("Starting galnevan tunnel server instance.");
        // -1 is the parse failure default, so a request_id of literally -1 is rejected as well.
        long requestid_long = Utils.lval(request_id,-1L);
        if (requestid_long==-1L) {
            return Ret.r(log, "Can't respond to start app request because of invalid request_id: " + request_id);
        }

        log.debug("Connecting to local galnevan server.");
        AppConnection conn = new AppConnection(log, zenlistenport, zenuid, TunnelDefs.APPNAME_GALNEVAN_TUNNEL, execute, executeparams, 3);
        conn.setgroupname(hostname);

        ret = conn.connect(false);
        if (ret != null) {
            return ret; //can't connect to galnevan
        }
        // Every return after a successful connect, including the error responses, goes through
        // conn.shutdown().
        try { //finally around here to disconnect from galnevan at the end regardless

            //setup the node address for remote side - driven by the routeback path sent by start request
            node remotenode = new node(log, remotedisplayname, email, sendingnodezenuid, 300);
            remotenode.setrouteandapphop(routeback);

            // Password and allowed ports are both checked before startappok is sent, so a
            // misconfigured host gets startapperr instead of a half set up tunnel.
            String hostpassword_config_param = TunnelDefs.CFG_HOSTNAME_PW_PREFIX + hostname;
            String hostpassword = Utils.safetrim(cfg.getProperty(hostpassword_config_param));
            if (hostpassword.length()==0) {
                return zutils.serverreturnstartresponse(log, conn, remotenode, hostname, requestid_long, "startapperr", "Can't find host password configuration for host name: " + hostname,null);
            }

            ret = setupallowedportlist(hostname); //set local class globals with allowed ports based on host params
            if (ret != null) {
                return zutils.serverreturnstartresponse(log, conn, remotenode, hostname, requestid_long, "startapperr", "Can't find host port list for host name: " + hostname,null);
            }

            log.debug("Sending start_app_ok response with full route to client app.");
            ret = zutils.serverreturnstartresponse(log, conn, remotenode, hostname, requestid_long, "startappok", null,null);
            if (ret != null) {
                return ret;
            }

            log.info("Server side of tunnel set up for host: " + hostname);
            // clientportmap and listenmap are still empty on the server side and are passed only
            // to fill the shared constructor.
            TunnelRun comm = new TunnelRun(platform, log, cfg, conn, hostname, hostpassword, clientportmap, listenmap, serverallowedportlist);
            ret = comm.goserver(remotenode);
            if (ret == null) {
                return null;
            }
            return ret;
        } finally {
            log.debug("Disconnecting from local galnevan server.");
            conn.shutdown();
        }
    }

    //for given host name, which should be found in the configuration parameters, get allowed port list, set local vars for tunnel connections runs
    private Ret setupallowedportlist(String hostname) {

        String allowedportsparamname = TunnelDefs.CFG_HOSTNAME_ALLOWED_PORTS_PREFIX + hostname;
        String allowedports = Utils.safetrim(cfg.getProperty(allowedportsparamname));
        if (allowedports.length() == 0) {
            return Ret.r(log, "Unable to find config entry or list is empty for: " + allowedportsparamname);
        }

        String[] allowedportlisttemp = allowedports.split(",");
        for (int index=0; index < allowedportlisttemp.length; index++) {
            int allowedportnum = Utils.val(allowedportlisttemp[index].trim(),-1);
            if (allowedportnum <= 0) {
                return Ret.r(log, "Invalid allowed port value in " + allowedportsparamname + " " + allowedportlisttemp[index]);
            }
            serverallowedportlist.add(allowedportnum);
        }

        // Reached with "," or ",,": split drops trailing empty strings, so those give zero entries
        // and no port is ever added.
        if (serverallowedportlist.size() == 0) {
            return Ret.r(log, "No allowed ports defined in configuration file for: " + allowedportsparamname);
        }

        return null;
    }

    /**
     * Must run first in both modes; log, config, galnevan port/uid and execute info are all set
     * here.
     */
    private Ret init() {

        platform = new PlatformJava();
        String tunneldirectory = platform.getbasestoragedirectory() + TunnelDefs.DISK_ZENTUNNEL_PATH;
        String logfilepath = tunneldirectory + "zendemictunnel.log";
        // "-stdout" anywhere on the command line sends logging to the console instead of the file.
        if (Platform.hasparam("-stdout")) {
            logfilepath = "stdout";
        }
        log = new IOLogger(logfilepath, 0, "ztunnel");
        platform.setlog(log);

        String cfgpath = Tunneltools.getcfgpath(platform);
        File cfgfile = new File(cfgpath);

        cfg = new Properties();
        Ret ret = zutils.loadproperties(log, cfg, cfgfile);
        if (ret != null) {
            return ret;
        }

        zenlistenport = platform.getlistenport();
        zenuid = platform.getUID(log);

        ArrayList<String> executeinfo = new ArrayList<String>();
        Tunneltools.getexecuteinfo(platform, executeinfo);
        // getexecuteinfo is expected to supply at least two entries: path first, then parameters.
        execute = executeinfo.get(0);
        executeparams = executeinfo.get(1);

        return null;
    }

    /**
     * Runs the client until goclient returns; both the galnevan connection and all bound listen
     * sockets are released in the finally block.
     */
    public Ret startclient(String hostname) {

        Ret ret = init();
        if (ret != null) {
            return ret;
        }

        // The password is checked before connecting to galnevan, so a missing host entry fails
        // without opening a connection.
        String hostpassword_config_param = TunnelDefs.CFG_HOSTNAME_PW_PREFIX + hostname;
        String hostpassword = Utils.safetrim(cfg.getProperty(hostpassword_config_param));
        if (hostpassword.length()==0) {
            return Ret.r(log, "No host configuration found for hostname: " + hostname + ". Can't start tunnel. Looking for cfg param " + hostpassword_config_param);
        }

        log.debug("Connecting to local galnevan server.");
        AppConnection conn = new AppConnection(log, zenlistenport, zenuid, TunnelDefs.APPNAME_GALNEVAN_TUNNEL, execute, "", 3);
        conn.setgroupname(hostname);

        ret = conn.connect(false);
        if (ret != null) {
            return ret; //can't connect to galnevan
        }
        try { //finally around here to disconnect from galnevan at the end regardless

            // Must come before listenup, which binds one socket for each key in clientportmap.
            ret = setupportmap(hostname);
            if (ret != null) {
                return ret;
            }

            log.debug("Binding to local listen ports...");
            ret = listenup();
            if (ret != null) {
                return ret;
            }

            log.debug("Requesting galnevan tunnel on remost host: " + hostname);
            TunnelRun comm = new TunnelRun(platform, log, cfg, conn, hostname, hostpassword, clientportmap, listenmap, serverallowedportlist);
            ret = comm.goclient();
            if (ret != null) {
                log.error("Unable to create tunnel to: " + hostname + " Error: " + ret.geterrmsg());
            }
        } finally {
            log.debug("Disconnecting from local galnevan server.");
            conn.shutdown();

            log.debug("Closing all listen sockets.");
            listendown();
        }
        return null;
    }

    //based on host name get local/remote port map
    private Ret setupportmap(String hostname) {

        // Indices must be contiguous: with -1 and -3 defined but no -2, only -1 is read. An
        // invalid entry is logged and skipped without ending the scan.
        int index=1;
        while (true) {
            String portmapparam = TunnelDefs.CFG_HOSTNAME_PORTMAP_PREFIX + hostname + "-" + index;
            String portmap = cfg.getProperty(portmapparam);
            if (portmap==null) {
                break; //reached end of port maps
            }
            Ret ret = Tunneltools.addportmap(log, portmap, clientportmap);
            if (ret != null) {
                log.error("Invalid port map in configuration for: " + portmapparam); //keep going and try rest in list
            }
            index++;
        }
        // Fails only when no entry at all was valid.
        if (clientportmap.size()==0) {
            return Ret.r(log,"No port maps defined in configuration file for host: " + hostname + ". Looking for " +
                    TunnelDefs.CFG_HOSTNAME_PORTMAP_PREFIX + hostname + "-1 8080, 80");
        }
        return null;
    }

    /**
     * All or nothing: if any port fails to bind, every socket bound so far is closed and listenmap
     * is left empty.
     */
    private Ret listenup() {

        Iterator<Integer> it = clientportmap.keySet().iterator();
        while (it.hasNext()) {
            int listenport=it.next();

            ServerSocketChannel ss = null;
            try {
                ss = ServerSocketChannel.open();
                // In the map before the bind, so listendown closes it when the bind fails.
                listenmap.put(listenport, ss);
                ss.configureBlocking(true);
                // The port-only address binds every local interface.
                ss.socket().bind(new InetSocketAddress(listenport));
            } catch (Throwable e) {
                listendown(); //something didn't work, abort
                return Ret.r(log, "Unable to bind to port: " + listenport + " Error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Closes and removes every listen socket; it also runs from the finally block after a failed
     * listenup, where the map is already empty and nothing happens.
     */
    private Ret listendown() {

        Iterator<Integer> it = listenmap.keySet().iterator();
        while (it.hasNext()) {
            int listenport = it.next();
            ServerSocketChannel ss = listenmap.get(listenport);
            try {
                ss.close();
            } catch (Throwable e) {
                // A close failure is only logged; the entry is still removed so the remaining
                // ports get closed.
                log.error("Unable to close listen socket for port: "+ listenport + " Error: " + e.getMessage());
            }
            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the key set.
            it.remove();
        }
        listenmap.clear();
        return null;
    }
}
