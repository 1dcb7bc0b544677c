package net.galnevan.tunnel;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.galnevan.AppConnection;
import net.galnevan.FindNode;
import net.galnevan.Platform;
import net.galnevan.apppacket;
import net.galnevan.node;
import net.galnevan.zutils;

/**
 * One side of a tunnel over an app connection: goserver serves, goclient connects. Packets
 * carrying a "cid" go to the queue of that connection's packetbouncer thread.
 */
public class TunnelRun 
{
	IOLogger log;
	
	private String hostname;
	
	// hostpw is refreshed with each new connection via the new secret process.
	private String hostpw;
	/**
	 * Kept unchanged so the client can negotiate every new secret from the configured password,
	 * since hostpw is replaced after each negotiation.
	 */
	private String originalhostpw;
	private AppConnection ac;
	// clientportmap maps ports that the clients app is listening to to which ports we want to tunnel them to (on the other side).
	private HashMap<Integer, Integer> clientportmap;
	/**
	 * Local port to its already bound listening channel; the client starts one listener thread per
	 * entry.
	 */
	private HashMap<Integer, ServerSocketChannel> listenmap;
	// Maps conn_id to the queue feeding that connection's packetbouncer.
	private HashMap<Long, LinkedBlockingQueue<apppacket>> connidtoqueue;
	// Used to kill off all threads if for some reason the main connection to the server is dropped.
	// Maps conn_id (aka session_id) to its thread object.
	private HashMap<Long, Thread> connidtothread;
	/**
	 * Local ports the server side will connect to on an "mc" request; any other port gets an "mke"
	 * reply.
	 */
	private HashSet<Integer> allowedportlist;
	// The client's listener of each local port; it outlives a failed tunnel and serves the next.
	private HashMap<Integer, listener> listeners = new HashMap<Integer, listener>();
	
	/**
	 * Set at construction and at the start of each client tunnel, and updated by
	 * noteheartbeatresponse, so the 420-second limit counts from then until the first "hb" reply.
	 */
	private GregorianCalendar lastheartbeatresponsetime = new GregorianCalendar();
	
	
	private Platform platform;
	
	
	public TunnelRun(Platform platform, IOLogger log, Properties cfg, AppConnection ac, String hostname, String hostpw, HashMap<Integer, Integer> clientportmap, HashMap<Integer, ServerSocketChannel> listenmap, HashSet<Integer> allowedportlist)
	{
		this.log = log;
		this.hostname = hostname;
		this.hostpw = hostpw;
		originalhostpw = hostpw;
		this.ac = ac;
		this.clientportmap = clientportmap;
		this.listenmap = listenmap;
		this.allowedportlist = allowedportlist;
		this.platform = platform;
	}
	
	
	// Servers accept in the tunnelrun thread, and then spawn out a thread to process each one.
	public Ret goserver(node remotenode)
	{
		ArrayList<String> newsecret = new ArrayList<String>();
		
		Ret ret = zutils.serveracceptanewsecret(log, ac, remotenode, hostname, hostpw, newsecret);
		if (ret != null) return ret;
		// All later packets on this session use the negotiated secret.
		hostpw = newsecret.get(0);
		
		// Created only after the secret exchange and handed to each packetbouncer of this session.
		connidtoqueue = new HashMap<Long, LinkedBlockingQueue<apppacket>>();
		connidtothread = new HashMap<Long, Thread>();
		
		GregorianCalendar lastheartbeat = new GregorianCalendar();
		
		try
		{		
			while (true)
			{
				ArrayList<apppacket> result = new ArrayList<apppacket>();
				ArrayList<apppacket> nodes = new ArrayList<apppacket>();
				// The receive timeout limits how long the heartbeat checks below can be delayed;
				// an empty result just falls through to them.
				ret = remotenode.receive(ac, result, nodes, hostpw, 60, false);
				if (ret != null)
				{
					log.error("Unable to receive packet from app connection. Error: " + ret.geterrmsg());
					log.error("Exiting main server thread, no more data will be accepted. Killing off child connection threads.");
					return null;
				}
				if (result.size() > 0)
				{
					ret = processincomingdata(result.get(0), remotenode);
					if (ret != null)
					{
						log.error("Unable to process packet from app connection. Error: " + ret.geterrmsg());
						log.error("Exiting main server thread, no more data will be accepted. Killing off child connection threads.");
						return null;
					}
				}
				
				// check time, send 'hb' packet (every 5 mins we should talk to the server). If we don't get
				// responses to the hb packet in 420 seconds more than 7 minutes, time out and let tunnel 
				// try to reestablish the connection.
				if (zutils.timedout(lastheartbeat, TunnelDefs.HEARTBEAT_FREQUENCY_MINUTES * 60))
				{
					lastheartbeat = new GregorianCalendar();
					ret = sendheartbeatpacket(remotenode);
					// A failed heartbeat send ends the loop like a receive failure, with null.
					if (ret != null) return null;
				}				
				
				if (zutils.timedout(lastheartbeatresponsetime, 420))
				{
					return Ret.r(log, "Haven't received heart beat response in over 5 minutes. Taking down tunnel.");
				}
				
			}
		}
		finally
		{
			killallconnthreads();
		}
	}
	
	
	
	/**
	 * "mc" opens a local connection, "hb" records a reply, and anything else is routed by "cid". A
	 * missing or unknown cid is logged and dropped without ending the server.
	 */
	private Ret processincomingdata(apppacket pack, node remotenode)
	{
		String function = pack.function;
		if (function.equals("mc"))
		{
			log.debug("Got request to make new connection.");
			Ret ret = makenewconnection(pack, remotenode);
			if (ret != null) return ret;
		}		
		else if (function.equals("hb"))
		{
			return noteheartbeatresponse(remotenode, pack);
		}
		else
		{
			Long conn_id = pack.getlong8("cid");
			
			if (conn_id != null)
			{
				// should be the common case. Grab the queue, stuff it in. 
				synchronized (connidtoqueue)
				{
					LinkedBlockingQueue<apppacket> queuetopacketbouncer = connidtoqueue.get(conn_id);
					
					if (queuetopacketbouncer != null)
					{
						queuetopacketbouncer.add(pack);
					}
					else
					{
						log.error("No tunnel queue found for this incoming data, conn id: " + conn_id);
					}
				}
			}
			else
			{
				log.error("Incoming packet with no conn_id. Dropping: " + pack.toString());
			}
		}
		
		return null;
	}
	
	
	// cid - Connection id
	// em - Error message (if present, it's the failure version of this packet)
	private Ret newconnectionreturn(node remotenode, Long cid, String em)
	{
		apppacket res = new apppacket(log, hostpw);
		
		res.function = "mko";
		if (em != null)
		{
			res.function = "mke";
			res.add("em", em);
		}
		
		res.add("cid", cid);
		
		log.debug("Sending new connection response: " + (em == null?"OK":em) + ". connid: " + cid);
		Ret ret = remotenode.send(ac, res, null);
		return ret;
	}
	
	
	/**
	 * A missing cid returns an error and ends the server loop. A bad or disallowed port, or a
	 * failed connect, is answered with "mke", and the loop continues if that reply is sent. A
	 * failed "mko" reply ends it too.
	 */
	private Ret makenewconnection(apppacket pack, node remotenode)
	{
		String em;
		Long cid;
		
		cid = pack.getlong8("cid");
		if (cid == null) return Ret.r(log, "Invalid connection_id in request.");
		
		Integer mcp = pack.getint4("mcp");
		if (mcp == null)
		{
			em = "Invalid port in request.";
			return newconnectionreturn(remotenode, cid, em);
		}
		
		int localport = mcp.intValue();
		if (!this.allowedportlist.contains(localport))
		{
			em = "Connection on port " + localport + " is not allowed by configuration.";
			return newconnectionreturn(remotenode, cid, em);
		}
		
		SocketChannel sc = null;
		
		
		Ret ret;
		try
		{
			log.info("Trying to connect to localhost port " + localport);
			sc = SocketChannel.open();
			sc.configureBlocking(true);
			
			InetSocketAddress sa = new InetSocketAddress(InetAddress.getByName("localhost"), localport);
		    int timeoutInms = 15;
		    // Socket.connect takes milliseconds; a connect not done within 15 ms throws and is
		    // answered with "mke".
		    sc.socket().connect(sa, timeoutInms);
		}
		catch (Throwable t)
		{
			if (sc != null) zutils.closedrop(log, sc, 0);
			ret = newconnectionreturn(remotenode, cid, "Unable to create connection on port: " + mcp + " Cause: " + Utils.getcause(t) + " Error: " + t.getMessage());
			return ret;
		}
		
		// The OK reply is sent before the packetbouncer thread starts.
		ret = newconnectionreturn(remotenode, cid, null);
		if (ret != null)
		{
			zutils.closedrop(log, sc, 0);
			return ret;
		}
		
		log.info("Connection successful, starting packetbouncer for conn_id " + cid);
		packetbouncer pb = new packetbouncer(log, ac, remotenode, this.connidtoqueue, this.connidtothread, sc, hostpw, localport, cid);
		Thread t = new Thread(pb);
		t.setName("packetbouncer");
		t.start();
	
		return null;
	}
	
		
	// Finds group members, then then moves from one to the other calling createtunnel repeatedly until we have
	// no more group members or createtunnel terminates with a no error return value. Gives up waiting for
	// group members after 30 seconds.
	public Ret goclient()
	{
		FindNode fn = new FindNode(log, ac);
		
		// Taken before the search, so the 30-second wait below also counts the search time.
		GregorianCalendar starttime = new GregorianCalendar();
		
		HashMap<String, node> hostnamemembers = new HashMap<String, node>();
		Ret ret = fn.findgroupmembers(hostnamemembers, 30);
		if (ret != null) return ret;
		
		synchronized (hostnamemembers)
		{
			if (hostnamemembers.isEmpty()) return Ret.r(log, "No machines answering to this hostname " + hostname + " found at this time.");
		}
		
		while (true)
		{
			// Always wait here, let computers come in that match our hostname.
			while (true)
			{
				boolean isempty;
				synchronized (hostnamemembers)
				{
					isempty = hostnamemembers.isEmpty();
				}
				
				if (!isempty) break;
			
				// Measured from starttime, so once 30 seconds have passed, an emptied member map
				// ends goclient at once.
				if (zutils.timedout(starttime, 30)) return Ret.r(log, "No matching machines answering to this hostname " + hostname + " found at this time.");
				
				try
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e)
				{
					log.debug("Caught interruptedexception in goclient waiting for hostnamemembers, returning early.");
					return Ret.r(log, "Waiting for hostname " + hostname + " responses was interrupted.");
				}
				
			}
			
			// We found something
			
			node nextone = null;
			
			synchronized (hostnamemembers)
			{
				Iterator<node> iter = hostnamemembers.values().iterator();
				// Takes any member in HashMap order and removes it, so each member is tried at
				// most once.
				nextone = iter.next();
				iter.remove();
			}

			log.info("We found a machine answering to hostname: " + hostname + ". Display name: " + nextone.displayname);
			ret = createtunnel(nextone);
			if (ret == null)
			{
				log.info("Tunnel complete. Shutting down client side of tunnel.");
				return null;
			}
			else
			{
				log.error("Unable to create tunnel with group member: " + nextone.displayname);
				// Fall through to the bottom of the loop trying another.
			}
		}
		
		// We never leave this, we return either normally or in an error.
	}
	
	
	/**
	 * The order matters: startapp, then the secret from originalhostpw, then fresh maps, the
	 * receive thread and the listeners. A Ret lets goclient try the next member; null ends
	 * goclient.
	 */
	private Ret createtunnel(node remotenode)
	{
		Ret ret = tunnelstartup(remotenode);
		if (ret != null) return ret;
		
		ArrayList<String> newsecret = new ArrayList<String>();
		
		ret = zutils.clientpickanewsecret(log, ac, remotenode, hostname, originalhostpw, newsecret);
		if (ret != null) return ret;
		hostpw = newsecret.get(0);

		connidtoqueue = new HashMap<Long, LinkedBlockingQueue<apppacket>>();
		connidtothread = new HashMap<Long, Thread>();
		
		// Started before the listeners, so packets for new connections can be routed as soon as
		// their bouncers exist.
		appconndatahandler adh = new appconndatahandler(remotenode);
		Thread t = new Thread(adh);
		t.setName("appconndatahandler");
		t.start();
		
		ret = startacceptors(remotenode);
		if (ret != null) return ret;
		
		GregorianCalendar lastheartbeat = new GregorianCalendar();
		lastheartbeatresponsetime = new GregorianCalendar();
		
		try
		{
			while (true)
			{
				if (zutils.timedout(lastheartbeat, TunnelDefs.HEARTBEAT_FREQUENCY_MINUTES * 60))
				{
					lastheartbeat = new GregorianCalendar();
					ret = sendheartbeatpacket(remotenode);
					// Returning null here makes goclient treat the tunnel as complete rather than
					// try another member.
					if (ret != null) return null;
				}
				
				if (zutils.timedout(lastheartbeatresponsetime, 420))
				{
					return Ret.r(log, "Haven't received heart beat response in over 5 minutes. Taking down tunnel.");
				}
				
				// Sleep for a minute between checks to see if heartbeats are being responded to.
				try
				{
					// Checks run at most once a minute, so a missed 420-second limit may be seen
					// up to about 480 seconds.
					Thread.sleep(60000);
				} 
				catch (InterruptedException e)
				{
					return Ret.r(log, "Heartbeat was interrupted, exiting.");
				}
			}
		}
		finally
		{
			log.debug("Killing all client side threads.");
			adh.stopped = true;
			t.interrupt();
			killallconnthreads();
		}
	}
	
	
	/**
	 * Sends "startapp" with the app name, hostname as "gn", this machine's identity and a random
	 * request id. It then waits 45 for the reply matched by "ari". Only "startappok" goes on, to
	 * setapphop.
	 */
	private Ret tunnelstartup(node remotenode)
	{
		// No key yet; the secret is negotiated after this exchange.
		apppacket tunnelpacket = new apppacket(log, null);
		
		tunnelpacket.function = "startapp"; 
		tunnelpacket.add("an", ac.getappname());
		tunnelpacket.add("gn", hostname);
		
		String dn = platform.getdisplayname();
		String em = platform.getemail();
		String czu = platform.getUID(log);
		
		tunnelpacket.add("dn", dn);
		tunnelpacket.add("em", em);
		tunnelpacket.add("czu", czu);
		
		long appreq_id = zutils.randomrequestid();
		
		tunnelpacket.add("ari", appreq_id);
		tunnelpacket.add("ZU", remotenode.zenuid);
		
		Ret ret = ac.sendpacket(tunnelpacket, remotenode);
		if (ret != null) return ret;
		
		ArrayList<apppacket> result = new ArrayList<apppacket>();
		ret = ac.findpacket(appreq_id, result, TunnelDefs.START_APP_TIMEOUT_SECONDS);
		if (ret != null) return ret;
		
		apppacket response = result.get(0);
		
		if (response.function.equals("startapperr"))
		{
			String error = response.getstringn("em");
			return Ret.r(log, "Server error, they were unable to start the tunnel on their end. Error: " + error);
		}
		else if (response.function.equals("startappbusy"))
		{
			return  Ret.r(log, "Server is there but they responded that they're busy.");
		}
		else if (!response.function.equals("startappok"))
		{
			String error = response.getstringn("em");
			return Ret.r(log, "Invalid response from app start request: " + response.function + " Error: " + error);
		}
		
		ret = remotenode.setapphop(response);
		if (ret != null) return ret;
		
		return null;
	}
	
	// Starts an accept thread for each listening socket, or points the one already started at this node.
	private Ret startacceptors(node remotenode)
	{
		Set<Integer> keyset = listenmap.keySet();
		
		for (Integer port: keyset)
		{
			ServerSocketChannel ssc = listenmap.get(port);
			
			if (listeners.containsKey(port))
			{
				listeners.get(port).node = remotenode;
				continue;
			}
			// Every port in listenmap needs an entry in clientportmap, or unboxing the null in the
			// constructor throws.
			listener l = new listener(remotenode, port, ssc);
			listeners.put(port, l);
			Thread t = new Thread(l);
			t.setName("acceptors");
			t.start();
		}
			
		return null;
	}


	private class listener implements Runnable
	{
		private int port;		// local port
		private ServerSocketChannel listensocket;
		private int remoteport;	// remote port for packetbouncer to use
		private volatile node node;
		
		public listener(node node, int port, ServerSocketChannel listensocket)
		{
			this.node = node;
			this.port = port;
			this.listensocket = listensocket;
			
			this.remoteport = clientportmap.get(this.port);
		}

		
		@Override
		public void run()
		{
			// Accepts on this socket until an error, starting a packetbouncer thread for each connection.
			SocketChannel sc;
			
			log.info("Starting listener for port: " + this.port);
			try
			{
				while (true)
				{
					sc = listensocket.accept();
					
					log.info("Accepted connection on port: " + this.port);
					
					// hostpw is read at accept time; each connection gets its own thread and the
					// mapped remote port.
					packetbouncer pb = new packetbouncer(log, ac, this.node, connidtoqueue, connidtothread, this.remoteport, sc, hostpw);
					Thread t = new Thread(pb);
					t.setName("packetbouncer");
					t.start();
				}
			}
			catch (Throwable t)
			{
				// Any accept error ends only this port's listener.
				log.info("Error from accept on port: " + this.port + ". Error: " + Utils.getcause(t) + " " + t.getMessage());
				log.info("Exiting listener for port: " + this.port);
				return;
			}
		}
	}


	private Ret sendheartbeatpacket(node remotenode)
	{
		log.debug("Sending heartbeat message.");
		
		apppacket hb = new apppacket(log, hostpw);
		hb.function = "hb"; 
		
		Ret ret = remotenode.send(ac, hb, null);
		return ret;
	}

	
	private Ret noteheartbeatresponse(node remotenode, apppacket pack)
	{
		log.debug("Got heartbeat message, marking time.");
		
		lastheartbeatresponsetime = new GregorianCalendar();
		
		return null;
	}


	/**
	 * Client counterpart of processincomingdata; "mc" is not handled here.
	 */
	private class appconndatahandler implements Runnable
	{
		private node node;
		// Set when its tunnel ends, so the next tunnel's packets go to the next tunnel's handler.
		private volatile boolean stopped = false;
		
		public appconndatahandler(node node)
		{
			this.node = node;
		}
		
		
		@Override
		public void run()
		{	
			while (!stopped)
			{	
				// Drain the app connection and pass each packet off to the correct queue, if we have one,
				// very similar to processincomingdata in the server.
				ArrayList<apppacket> result = new ArrayList<apppacket>();
				ArrayList<apppacket> nodes = new ArrayList<apppacket>();
				Ret ret = this.node.receive(ac, result, nodes, hostpw, 60, false);
				if (ret != null)
				{
					log.error("Unable to receive packet from app connection. Error: " + ret.geterrmsg());
					log.error("Exiting appconndatahandler thread, no more data will be accepted. Killing off child connection threads.");
					killallconnthreads();
					return;
				}
				// An empty result after the receive timeout just loops.
				if (result.size() == 0) continue;
				
				apppacket pack = result.get(0);
				String function = pack.function;

				if (function.equals("hb")) noteheartbeatresponse(node, pack);
				else
				{
					Long conn_id = pack.getlong8("cid");
					
					if (conn_id != null)
					{
						// should be the common case. Grab the queue, stuff it in. 
						synchronized (connidtoqueue)
						{
							LinkedBlockingQueue<apppacket> queuetopacketbouncer = connidtoqueue.get(conn_id);
							
							if (queuetopacketbouncer != null)
							{
								queuetopacketbouncer.add(pack);
							}
							else
							{
								log.error("No queue found for this incoming data, conn id: " + conn_id);
							}
						}
					}
					else
					{
						log.error("Incoming packet with no conn_id. Dropping: " + pack.toString());
					}
				}
			}
		}
	}

	
	
	/**
	 * Interrupts every registered thread without removing it or waiting. Call only after goserver
	 * or createtunnel has created the maps.
	 */
	public void killallconnthreads()
	{
		synchronized (connidtoqueue)
		{
			Collection<Thread> threads = connidtothread.values();
			
			for (Thread t: threads)
			{
				t.interrupt();
			}
		}
	}

}
