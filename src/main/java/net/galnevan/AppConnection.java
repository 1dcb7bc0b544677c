/*
 * Links an application process to a local listener over a localhost TCP socket. It announces the
 * app with an "ai" packet and must get an "air" reply before it starts two threads. handleincoming
 * blocks on the socket through Comm, and appscanner takes packets from pc and sends data packets
 * to a blocking queue and findnode broadcast responses to registered maps. With connect(true), a
 * watchdog thread calls connect_runner at most once every 60 seconds while both worker threads are
 * gone, until shutdown() is called. The threads share pc and the shouldexit and shouldshutdown
 * flags.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Localhost TCP link from an application to the galnevan listener. The first constructor connects
 * out with connect(). The second wraps a peerconnection that already exists.
 */
public class AppConnection {
	private IOLogger log;
	private int zendemicport;
	private String zenuid;
	private String appname;
	private String groupname;
	private String execute;
	private String executeparams;
	private peerconnection pc;
	/**
	 * Each worker thread sets its own field back to null when it ends, and the watchdog reads both
	 * being null as having no connection. They are volatile so the watchdog and the connect wait
	 * loop see the change.
	 */
	private volatile appscanner as=null;
	private volatile handleincoming hi=null;
	private watchdog wd=null;
	/**
	 * shouldexit tells the appscanner and handleincoming threads to say goodbye and stop.
	 * shouldshutdown also stops the watchdog and any connect(true) wait loop.
	 */
	private volatile boolean shouldexit=false, shouldshutdown=false;
	/**
	 * getAndSet lets only the first disconnect() caller of each connection send the goodbye and
	 * close the socket.
	 */
	private volatile AtomicBoolean hasdisconnected=new AtomicBoolean(false);
	/**
	 * Number of socket attempts connect_runner makes when the connection is refused, one second
	 * apart.
	 */
	private int connecttries;
	/**
	 * Maps a broadcast id to its registration. Every access locks the map itself because
	 * appscanner and register callers run on different threads.
	 */
	private HashMap<String, appconnrespregistration> findnoderespregistrations=new HashMap<String, appconnrespregistration>();
	
	/**
	 * pc stays null until connect_runner opens a socket.
	 */
	public AppConnection(IOLogger p_log, int p_zendemicport, String p_zenuid, String p_appname, String p_execute, String p_executeparams, int p_connecttries)
	{
		log=p_log;
		zendemicport=p_zendemicport;
		zenuid=p_zenuid;
		appname=p_appname;
		groupname=null;
		execute=p_execute;
		executeparams=p_executeparams; 
		pc=null;
		connecttries=p_connecttries;
	}
	
	/**
	 * zenuid is left null here, so findnoderesp's equals check against it never matches and drops
	 * no responses as its own.
	 */
	public AppConnection(IOLogger p_log, peerconnection p_pc)
	{
		log=p_log;
		zendemicport=0;
		appname="";
		groupname=null;
		execute="";
		executeparams="";
		pc=p_pc;
		connecttries=1;
	}
	
	public void setgroupname(String p_groupname)
	{
		// A blank group name is stored as null so connect_runner leaves the gn field out of the
		// app info packet.
		if (Utils.safetrim(p_groupname).length()==0)
			groupname=null;
		else
			groupname=p_groupname;
	}
	
	public void setexecuteparams(String p_executeparams)
	{
		// A blank value is stored as null so connect_runner leaves the ap field out of the app
		// info packet.
		if (Utils.safetrim(p_executeparams).length()==0)
			executeparams=null;
		else
			executeparams=p_executeparams;
	}
	
	public String getappname()
	{
		return Utils.safetrim(appname);
	}
	
	public String getgroupname()
	{
		return Utils.safetrim(groupname);
	}
	
	public Ret sendpacket(apppacket p_packet)
	{
		return new Comm(log).sendpacket(pc, p_packet);
	}
	
	public Ret sendpacket(apppacket p_packet, node p_node)
	{
		// A non-null Ret from pickaroute is returned as is, and nothing is sent.
		Ret ret=p_node.pickaroute();
		if (ret!=null)
			return ret;
		
		String route=p_node.favoredroute;
		// With apphop set, the route is favoredroute, then ZDefs.delim, then apphop, and it
		// travels in the packet's RO field.
		if (p_node.apphop!=null)
			route+=ZDefs.delim+p_node.apphop;
		p_packet.add("RO", route);
		return new Comm(log).sendpacket(pc, p_packet);
	}
	
	public Ret findpacket(long p_ardid, ArrayList<apppacket> p_packets, int p_seconds)
	{
		return pc.findpacket(p_ardid, p_packets, p_seconds, true, true);
	}
	/**
	 * Pairs the raw payload of a "Z" packet with the packet that carried it.
	 */
	class incomingappdata
	{
		public byte[] incomingappdata;
		public apppacket envelope;
	}
	
	/**
	 * Waits for the outer packet with response id p_ardid, parses its blob as an app packet named
	 * p_name into p_packets, and requires the inner "ard" to equal p_ardid. For example, outer 42
	 * and inner 41 return an error. It relies on findpacket adding at least one packet whenever it
	 * returns null.
	 */
	public Ret findpacketinenvelope(long p_ardid, ArrayList<apppacket> p_packets, String p_name, int p_seconds)
	{
		ArrayList<apppacket> tempenvelopes=new ArrayList<apppacket>();
		Ret ret;
		
		ret=pc.findpacket(p_ardid, tempenvelopes, p_seconds, true, true);
		if (ret!=null)
			return ret;
		
		ret=unwrapenvelope(tempenvelopes.get(0).blob, p_packets, p_name);
		if (ret!=null)
			return ret;
					
		Long ard=p_packets.get(0).getlong8("ard");
		if (ard==null)
			return Ret.r(log, "Missing response id in app packet wrapped in zen packet that does have the response id: "+p_ardid);
		// ard is unboxed here, so the ids are compared by value and not by reference.
		if (ard!=p_ardid)
			return Ret.r(log, "response id in app packet "+ard+" doesn't match response id "+p_ardid+" in zen packet ");
		
		return null;
	}
	
	/**
	 * The packet goes into the list before unserialize runs, so on failure p_packets still holds
	 * that one partly parsed packet.
	 */
	public Ret unwrapenvelope(byte[] p_blob, ArrayList<apppacket> p_packets, String p_name)
	{
		Ret ret;
		apppacket packet=new apppacket(log, p_name, p_blob);
		p_packets.clear();
		p_packets.add(packet);
		
		log.debug("appconn unwrapenvelope unserialize start.");
		ret=packet.unserialize();
		log.debug("appconn unwrapenvelope unserialize finished.");
		if (ret!=null)
			return ret;
		
		return null;
	}

	/**
	 * It refuses while an appscanner runs. With p_waitforconnect, the watchdog does the
	 * connecting, and its first try comes at once. This loop then checks each second until both
	 * worker threads exist or shutdown is flagged. Without it, connect_runner makes one direct
	 * attempt.
	 */
	public Ret connect(boolean p_waitforconnect)
	{
		if (as!=null)
			return Ret.r(log, "Can't connect to galnevan, already connected.");
		
		if (p_waitforconnect)
		{
			startwatchdogthread();
			while (true)
			{
				if (shouldshutdown) return Ret.r(log, "Shutdown flagged during connect. Shutting down.");
				if (as!=null && hi!=null) break;
				try {Thread.sleep(1000);} catch (InterruptedException e) {}
			}
			return null;
		}
		return connect_runner(p_waitforconnect);
	}
	
	/**
	 * Each pass builds a new peerconnection and a blocking socket with a 5000 ms connect timeout.
	 * Only a refused connection loops again. Other errors reach the outer catch and come back as a
	 * Ret. Handshake failures go through cleanupconnect, which closes the socket without a
	 * goodbye.
	 */
	private Ret connect_runner(boolean p_waitforconnect)
	{
		try
		{
			// It works on a local copy so that each call, including each watchdog retry, gets the
			// full number of tries.
			int modconnecttries=connecttries;
			while (true)
			{	
				log.info("Trying to make app connection to galnevan listener on port: "+zendemicport);
				pc=new peerconnection(log);
	
				pc.isapplication=true;
				pc.appname="app to zen connection";
				pc.groupname=groupname;
				pc.connectionincoming=false;
				
				pc.s=SocketChannel.open();
				// Disables Nagle batching so small packets are sent at once.
				pc.s.socket().setTcpNoDelay(true);
				pc.s.configureBlocking(true);
				InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("localhost"), zendemicport); 
		
				try
				{ pc.s.socket().connect(address, 5000); }
				catch (Throwable t)
				{ 
					try
					{
						// Locks the same monitor as closedrop so the two cannot close or null the
						// socket at the same time.
						synchronized(pc)
						{
							if (pc.s==null)
								Ret.r(log, "connect_runner found socket already closed, not closing socket.");
							else
								pc.s.socket().close();
						}
					}
					catch (Throwable tinner)
					{}					
					
					modconnecttries--;
					// With connecttries 3, the count falls to 2, then 1, then 0, so the third
					// refusal is rethrown and the outer catch turns it into an error.
					if (t.getMessage().contains("ECONNREFUSED") && modconnecttries>0)
					{
						try 
						{
							log.debug("Got connection refused trying to connect to localhost for app connection, sleeping 1 second and trying again. tries left: "+modconnecttries);
							Thread.sleep(1000);
						} catch (InterruptedException e)
						{}
						continue;
					}
					else
						throw t;
				}

				log.debug("Made localhost app connection, sending app info.");
				
				// Fields: an is the app name, gn the group (if set), ae the execute value and ap
				// the execute params (if set).
				apppacket ap=new apppacket(log, null);
				ap.function="ai";
				ap.add("an",appname);
				if (groupname!=null)
					ap.add("gn",groupname);
				ap.add("ae",execute);
				if (executeparams!=null)
					ap.add("ap",executeparams);
				
				Comm comm=new Comm(log);
				Ret ret=comm.sendpacket(pc, ap);
				if (ret!=null)
					return cleanupconnect(ret);
				
				log.debug("waiting for appinfo response from zen server, getting packets");
				// Blocks up to ZDefs.PACKET_WAIT_TIMEOUT_SECONDS for the listener's reply.
				ret=comm.blockonpeerconnectionandgetpackets(pc, ZDefs.PACKET_WAIT_TIMEOUT_SECONDS, true, false);
				if (ret!=null)
				{
					log.error("Error while waiting for appinfo response, packet did not arrive in time. Can't connect to local zen server.");
					return cleanupconnect(ret);
				}
				
				if (pc.disconnectedgoodbye)
				{
					log.debug("Expecting app info response, got goodbye.");
					return cleanupconnect(Ret.r(log, "Got goodbye response when expecting appinfo response"));
				}
				
				log.debug("looking in queue for appinfo response");
				ArrayList<apppacket> aps=new ArrayList<apppacket>();
				// Only the first packet found is checked, and its function must be "air".
				pc.findandgetus(aps);
				if (aps.size()==0)
					return cleanupconnect(Ret.r(log, "Error while waiting for appinfo response, packet did not arrive in time. Can't connect to local zen server."));
					
				
				ret=aps.get(0).expectfunction("air");
				if (ret!=null)
					return cleanupconnect(ret);

				log.debug("got appinfo response from zen server");
				break;
			}
		} catch (Throwable e)
		{
			return Ret.r(log, "Couldn't connect to: localhost server on port: "+zendemicport+" Error: "+e.getMessage() + " Cause: " + Utils.getcause(e));
		}
		
		// Reset before starting the threads, because an earlier cleanupconnect may have left it
		// true and they would exit at once; a new connection says its own goodbye.
		shouldexit=false;
		hasdisconnected.set(false);
		// connect(true) waits until both of these threads exist before it returns.
		startappscanner();
		starthandleincoming();
		
		return null;
	}

	public void startwatchdogthread()
	{
		log.debug("Starting watchdog thread.");
		wd=new watchdog();
		Thread t=new Thread(wd);
		t.setName("watchdog");
		t.start();			
	}

	public void starthandleincoming()
	{
		log.debug("Starting handleincoming thread.");
		hi=new handleincoming();
		Thread t=new Thread(hi);
		t.setName("apphndlincom");
		t.start();			
	}

	public void startappscanner()
	{
		log.debug("Starting appscanner thread.");
		as=new appscanner();
		Thread t=new Thread(as);
		t.setName("appscanner");
		t.start();			
	}
		
	/**
	 * Sets shouldexit so any running worker thread stops, and closes the socket without a goodbye.
	 * It hands back p_ret so callers can return in one statement.
	 */
	private Ret cleanupconnect(Ret p_ret)
	{
		shouldexit=true;
		closedrop();
		return p_ret;
	}

	/**
	 * The goodbye carrying p_reason goes out before the socket is closed.
	 */
	public void disconnect(String p_reason)
	{
		if (hasdisconnected.getAndSet(true))
			return;
		
		Comm comm=new Comm(log);
		comm.goodbye(pc, null, p_reason);
			
		closedrop();
	}

	/**
	 * Closes the channel while holding the pc lock, then sets pc.s to null so later callers see it
	 * as closed. An IOException on close is ignored, and s is still set to null.
	 */
	private void closedrop()
	{
		log.debug("Closing socket.");
		try
		{
			if (pc!=null)
			{
				synchronized(pc)
				{
					if (pc.s==null)
						Ret.r(log, "closedrop found socket already closed, not closing socket.");
					else
						pc.s.close();
				}
			}
		} catch (IOException e) {}
			
		if (pc!=null)
		{
			synchronized(pc)
			{
				pc.s=null;
			}
		}
	}

	/**
	 * It only sets flags. The watchdog sees them within its 5-second sleep, and each worker sees
	 * them on its next loop pass.
	 */
	public void shutdown()
	{
		log.debug("Appconnection shutdown request. Flagging appscanner and watchdog thread to exit.");
		shouldexit=true;
		shouldshutdown=true;
	}

	private class watchdog implements Runnable
	{
		public void run()
		{
			try
			{
				runner();
			} catch (Throwable t)
			{
				String msg="*:*:*:*:*:* Caught exception in watchdog: "+t.getMessage() + " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t);
				if (log!=null)
					log.error(msg);
				else
					System.err.println(msg);
			}
		}
		
		public void runner()
		{
			// Set one year back so the first 60-second check has already timed out and a reconnect
			// can start at once.
			GregorianCalendar lastreconnecttry=new GregorianCalendar();
			lastreconnecttry.add(Calendar.YEAR, -1);
			
			while (true)
			{
				if (shouldshutdown)
				{
					log.debug("Shutdown flag set, telling other threads to exit.");
					shouldexit=true;
					log.debug("exiting appconnection->watchdog thread.");
					return;
				}
				
				// It reconnects only when both worker threads are gone and the last try was at
				// least 60 seconds ago. A success skips the sleep and loops straight away.
				if (hi==null && as==null && zutils.timedout(lastreconnecttry, 60))
				{
					lastreconnecttry=new GregorianCalendar();
					log.debug("Watchdog detected no connection to zen server. Trying to reconnect.");
					if (connect_runner(false)==null)
					{
						log.debug("Watchdog reconnect successful.");
						continue;
					}
				}
				
				try
				{Thread.sleep(5000);} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * An error or a goodbye from the socket ends this thread through cleanupconnect. That sets
	 * shouldexit, so appscanner also stops on its next pass and sends the goodbye.
	 */
	private class handleincoming implements Runnable
	{
		public void run()
		{
			try
			{
				runner();
			} catch (Throwable t)
			{
				shouldexit=true;
				String msg="*:*:*:*:*:* Caught exception in pcscanner: "+t.getMessage() + " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t);
				if (log!=null)
					log.error(msg);
				else
					System.err.println(msg);
			}
			
			// Runs after runner whether it returned or threw, so the watchdog and the connect loop
			// always see this thread end.
			hi=null;
		}
		
		public void runner()
		{
			while (true)
			{
				if (shouldexit)
				{
					disconnect("handleincoming is ending.");
					cleanupconnect(null);
					log.debug("exiting appconnection->handleincoming thread.");
					return;
				}
				// Each wait uses SLEEP_BETWEEN_SOCKET_POLL_SECONDS from C (5). Between waits the
				// loop checks shouldexit again.
				Ret ret=new Comm(log).blockonpeerconnectionandgetpackets(pc,C.getint("SLEEP_BETWEEN_SOCKET_POLL_SECONDS"),false, false);
				if (ret!=null)
				{
					cleanupconnect(null);
					return;
				}
				
				if (pc.disconnectedgoodbye)
				{
					log.debug("Got goodbye while waiting for packets to process.");
					cleanupconnect(null);
					return;
				}
	
			}
		}
	}
	
	private class appscanner implements Runnable
	{
		public void run()
		{
			try
			{
				runner();
			} catch (Throwable t)
			{
				shouldexit=true;
				String msg="*:*:*:*:*:* Caught exception in appscanner: "+t.getMessage() + " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t);
				if (log!=null)
					log.error(msg);
				else
					System.err.println(msg);
			}
			
			as=null;
		}
		
		public void runner()
		{
			while (true)
			{
				if (shouldexit)
				{
					disconnect("App connection is ending.");
					shouldexit=true;
					log.debug("exiting appconnection->appscanner thread.");
					return;
				}
				
				ArrayList<apppacket> packets=new ArrayList<apppacket>();
				// An empty result is treated as idle time, used to expire stale broadcast
				// registrations and queue items.
				pc.blockfindandgetus(packets);

				if (packets.size()>0)
				{
					apppacket packet=packets.get(0);
					if (!handleappresponse(packet))
					{
						cleanupconnect(null);
						return;
					}
				}
				else
				{
					check_for_stale_registrations();
					pc.cleanstalequeueitems();
				}
			}
		}
	}
	
	/**
	 * Returns false only for "bye", which ends appscanner. Unknown functions are logged and the
	 * connection stays open.
	 */
	private boolean handleappresponse(apppacket p_packet)
	{
		if (p_packet.function.equals("Z"))
		{
			acceptappdata(p_packet);
		}
		else if (p_packet.function.equals("findnodebroadcastresponse"))
		{
			findnoderesp(p_packet);
		}
		else if (p_packet.function.equals("bye"))
		{
			String reason=p_packet.getstringn("reason");
			log.debug("Got goodbye command in handleappresponse. Closing. Reason: "+reason);
			return false;
		}
		
		else
		{
			log.info("Unsuppported function in handleappresponse: "+p_packet.toString());
		}
		return true;
	}
	
	/**
	 * Unbounded, so offer in acceptappdata never fails for lack of room.
	 */
	private LinkedBlockingQueue<incomingappdata> incomingdata=new LinkedBlockingQueue<incomingappdata>();
	
	private void acceptappdata(apppacket p_packet)
	{
		byte[] data=p_packet.blob;
		incomingappdata indata=new incomingappdata();
		indata.incomingappdata=data;
		indata.envelope=p_packet;
		incomingdata.offer(indata);
	}
	
	/**
	 * Returns null both on timeout and on interrupt.
	 */
	public incomingappdata getappdatafromqueue(int p_timeout)
	{
		try
		{
			return incomingdata.poll(p_timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e)
		{}
		return null;
	}
	
	/**
	 * bid, RB, ZU, dn and em must all be non-empty, and the registration for bid must still exist.
	 * Responses whose ZU matches our own zenuid are dropped. Each route is stamped with the
	 * registration's broadcast send time.
	 */
	private void findnoderesp(apppacket p_packet)
	{
		log.debug("Got a response from a findnode broadcast.");
		String bid=p_packet.getstringn("bid");
		if (bid.length()==0)
		{
			log.error("Find node broadcast response handler, finds no broadcast id in the response.");
			return;
		}
		
		String rb=p_packet.getstringn("RB");
		if (rb.length()==0)
		{
			log.error("Find node broadcast response handler, finds no routeback in the response.");
			return;
		}
		
		appconnrespregistration registration;
		synchronized(findnoderespregistrations)
		{
			registration=findnoderespregistrations.get(bid);
		}
		
		if (registration==null)
		{
			log.debug("Got a find node broadcast response (bid "+bid+") but no list found to add response to. Maybe it timed out.");
			return;
		}

		String servzenuid=p_packet.getstringn("ZU");
		String displayname=p_packet.getstringn("dn");
		String email=p_packet.getstringn("em");
		if (servzenuid.length()==0 || displayname.length()==0 || email.length()==0)
		{
			log.debug("Got a find node broadcast response (bid "+bid+") but missing one of serverzenuid, displayname or email. not accepting node response.");
			return;
		}
		
		if (servzenuid.equals(zenuid))
		{
			log.debug("Got a find node broadcast response (bid "+bid+") from ourselves, dropping.");
			return;
		}
		
		log.debug("Response is from: "+displayname+" ("+email+") adding to response list.");
		// Locking response_list is needed for the notify at the end, which wakes one thread
		// waiting on that map.
		synchronized (registration.response_list)
		{
			long broadcast_send_time=registration.broadcast_send_time;
			
			//check to see if we already have this server in the response list.
			if (!registration.response_list.containsKey(servzenuid) && !registration.accumulated_response_list.containsKey(servzenuid))
			{
				log.debug("This is the first response from this node ("+displayname+"), adding first route to new node. Route: "+rb);
				node n=new node(log, displayname, email, servzenuid, 300);
				route r=new route(rb, broadcast_send_time);
				n.routes.add(r);
				n.apphop=null;
				registration.response_list.put(servzenuid, n);
				log.debug("Adding first response from this node ("+displayname+") to accumulated list. Route: "+rb);
				registration.accumulated_response_list.put(servzenuid, n);
			}
			else
			{
				node n=registration.response_list.get(servzenuid);
				if (n==null)
				{
					log.debug("We already have a response from this node ("+displayname+"), but the original node has been grabbed by the app already. Adding new route to existing node. Route: "+rb);
					n=registration.accumulated_response_list.get(servzenuid);
				}
				else
					log.debug("We already have a response from this node ("+displayname+"), and it's still waiting to be picked up by the app. Adding new route to existing node. Route: "+rb);
					
				synchronized(n.routes)
				{
					route r=new route(rb, broadcast_send_time);
					n.routes.add(r);
				}
			}
			
			// Each accepted response resets the 30-minute expiry that
			// check_for_stale_registrations applies.
			registration.last_response_time=new GregorianCalendar().getTimeInMillis();
			registration.response_list.notify();
		}
	}
	
	/**
	 * Per-broadcast state. response_list is the caller's map, accumulated_response_list holds
	 * every node seen, and the two times are epoch milliseconds.
	 */
	public class appconnrespregistration
	{
		public HashMap<String, node> response_list;
		public HashMap<String, node> accumulated_response_list;
		public long last_response_time;
		public long broadcast_send_time;
		@Override
		public String toString()
		{
			return response_list.toString();
		}	
	}
	
	
	/**
	 * The caller keeps p_response_list, reads nodes from it and can wait on it for notify. Both
	 * times start at now, so a broadcast with no responses expires 30 minutes after registering. A
	 * repeated p_bid replaces the earlier registration.
	 */
	public void register_find_node_broadcast_response_holder(String p_bid, HashMap<String, node> p_response_list)
	{
		appconnrespregistration registration=new appconnrespregistration();
		registration.response_list=p_response_list;
		registration.accumulated_response_list=new HashMap<String, node>();

		GregorianCalendar now=new GregorianCalendar();
		registration.broadcast_send_time=now.getTimeInMillis();
		registration.last_response_time=now.getTimeInMillis();
		
		log.debug("Adding find node broadcast response registration for bid: "+p_bid);
		synchronized(findnoderespregistrations)
		{
			findnoderespregistrations.put(p_bid, registration);
		}		
	}
	
	/**
	 * Removal goes through the iterator so the HashMap can shrink during the walk. For example, a
	 * registration whose last response came at minute 5 is removed by the first idle scan after
	 * minute 35.
	 */
	private void check_for_stale_registrations()
	{
		appconnrespregistration registration;
		synchronized(findnoderespregistrations)
		{
			Iterator<String> iter=findnoderespregistrations.keySet().iterator();
			while (iter.hasNext())
			{
				String bid=iter.next();
				registration=findnoderespregistrations.get(bid);
				GregorianCalendar thirtyminutesago=new GregorianCalendar();
				thirtyminutesago.add(Calendar.MINUTE, -30);

				if (registration.last_response_time<thirtyminutesago.getTimeInMillis())
				{
					logremoval(bid, registration);
					iter.remove();
				}
			}
		}
	}
	
	private void logremoval(String p_bid, appconnrespregistration p_registration)
	{
		log.debug("Removing from find node broadcast response registration bid:"+p_bid+" resplist: "+p_registration.toString());
	}
}
