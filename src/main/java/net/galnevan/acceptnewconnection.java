package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

//
// Responsible for accepting new connections.
//
public class acceptnewconnection {
	private IOLogger log;
	private Platform platform;
	private peerconnection ME;
	private int MAX_PEERS;
	
	private String configpath;
	
	public acceptnewconnection(IOLogger log, Platform platform, peerconnection ME, int maxconnections, String configpath) {
		this.log = log;
		this.platform = platform;
		this.ME = ME;
		this.MAX_PEERS = maxconnections;
		this.configpath = configpath;
	}

	
	//
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// ACCEPT a new incoming connection to this listening port.
	//
	public void accept_new_connection(FindPeers myself, SocketChannel s) {
		peerconnection pc = new peerconnection(log);
		
		log.debug("Start accepting new connection, routeid: " + pc.routeid);
		
		pc.s = s;
		pc.hostname = s.socket().getInetAddress().getHostAddress();
		pc.port = 0;					// fyi: s.socket().getLocalPort() is local port
		pc.connectionincoming = true;
		InetAddress addr = s.socket().getInetAddress();
		
		// If application, then register it right away
		if (addr.equals(FindPeers.localhost)) {
			log.debug("--- Starting  acceptnewconnection handle_app_connection");
			accept_new_app_connection(myself, pc);
			log.debug("--- Back from acceptnewconnection handle_app_connection");
			return;
		}
		
		// -------------
		// From here down we've got a new peer connecting from the outside, and we need to
		// check him out before allowing him to do anything else.
		//
		pc.isapplication = false;
		
		// Check this peer IP address to see if it's on our blacklist
		// If so, close and drop
		if (platform.blacklistedip(log, addr)) {
			log.info("ip: " + addr.toString() + " is blacklisted, dropping.");
			zutils.closedrop(log, s, 0);
			return;
		}
		
		Ret ret;
		Comm comm = new Comm(log);
		ArrayList<apppacket> packets_get_peer_info_request = new ArrayList<apppacket>();
		
		// Begin the dialog of asking and answering the peer info request.
		// This is the first thing that has to happen on a socket before we talk to the new peer.
		ret = comm.blockonpeerconnectionandgetpackets(pc, ZDefs.PACKET_WAIT_TIMEOUT_SECONDS, true, true);
		if (ret != null) {
			log.error("Expecting getpeerinfo/goodbye request, socket error: " + ret.geterrmsg() + ". Dropping.");
			zutils.closedrop(log, s, 0);
			return;
		}
		if (pc.disconnectedgoodbye == true) {
			log.debug("Expecting peer info request, got goodbye.");
			zutils.closedrop(log, s, 0);
			return;
		}
	
		// Fetch any packets we've got queued from the other peer
		pc.blockfindandgetus(packets_get_peer_info_request);
		if (packets_get_peer_info_request.size() == 0) {
			log.info("Didn't get a good peerinforequest/goodbye packet. Dropping.");
			zutils.closedrop(log, s, 0);
			return;
		}
		
		apppacket p = packets_get_peer_info_request.get(0);
		
		// We got a goodbye, so just close it and drop it.
		if (p.function.equals("bye")) {
			String msgtext = p.getstringn("reason");
			log.debug("Got goodbye command on accept. Closing. Reason: " + msgtext);
			zutils.closedrop(log, s, 0);
			return;
		}
		
		if (p.function.equals("getpeerinfo") == false) {
			log.info("Unexpected function from get_peer_info request we're expecting. Got: " + p.function + ". Dropping.");
			comm.goodbye(pc, null, "Invalid request on connection request: " + p.function);
			zutils.closedrop(log, s, 0);
			return;
		}
		
		Long request_id = p.getlong8("zri");		// pull the request_id to reuse in our response
		if (request_id == null) {
			log.debug("Expected get_peer_info request with req_id but it's missing. Closing.");
			comm.goodbye(pc, null, "Peer info request is missing a request_id. How am I supposed to respond?");
			zutils.closedrop(log, s, 0);
			return;
		}
		
		// Store this peer info in the object
		zutils.storepeerinfo(pc, p);
		
		// Is this guy us? Or somebody we're already alive-connected to?
		ArrayList<peerconnection> liveconns = new ArrayList<peerconnection>();
		if (zutils.badpeer(log, ME, pc, liveconns)) {
			log.debug("While accepting zen connection, it's me or somebody we're already connected to. Let's see if the other one is bad...");
			if (liveconns.size() <= 0) {
				log.debug("There is no other connection so this must be us, not accepting connection.");
				comm.goodbye(pc, request_id, "Not accepting connection from myself.");
				zutils.closedrop(log, s, 1);			// just but bare-bones close on this, since we know it's us on the other end
				return;
			} else {
				peerconnection pc_other = liveconns.get(0);		// grab the first one on the list
				log.debug("Checking to see if the peer already connected is still alive. routeid: " + pc_other.routeid);
				if (comm.ping(pc_other, ME) == null) {
					log.info("Check ping to " + pc_other.getdisplaystring() + " response okay. This same guy is trying to connect twice, not accepting connection.");
					comm.goodbye(pc, request_id, "You are already connected to us. Not accepting new connection request.");
					zutils.closedrop(log, s, 1);		// bare bones
					return;
				} else {
					log.info("Found dead connection while check pinging: " + pc_other.getdisplaystring() + " Closing old connection, accepting new one, routeid: " + pc.routeid);
					zutils.closedrop(log, pc_other.s, 0);			// going to fall out the bottom with pc, which will be added now that the original was dropped
					ArrayList<peerconnection> dead = new ArrayList<peerconnection>();
					dead.add(pc_other);
					zutils.removeliveconn(log, platform, dead);								// clean up the dead connection that we found
				}
			}
		}
	
		// Are we sharing information with this guy?
		if (platform.iamzendemic() == false) {
			if (zutils.sharezones(pc, ME) == false) {
				log.debug("Got connection, but we share no zones. Saying goodbye.");
				comm.goodbye(pc, request_id, "We don't share any zones, not accepting connection.");
				zutils.closedrop(log, s, 1);
				return;
			}
		} else {
			// As galnevan we add whatever zones he talks to us with.
			synchronized(ME) {
				Iterator<String> itzones = pc.zones.iterator();
				while (itzones.hasNext()) {
					String zonename2move = itzones.next();
					if (ME.zones.contains(zonename2move) == false) {					// move the zone over if it's new to MOTHERSHIP
						log.debug("We are galnevan and accepted a connection from a guy who has a zone we've never seen: " + zonename2move);
						ME.zones.add(zonename2move);
					}
				}
			}
		}
	
		//
		// If we are at our max peer count, then we're not taking this connection, go away
		//
		int totpeers = zutils.gettotalpeercount();
		if (totpeers >= MAX_PEERS) {
			log.debug("We are at (" + totpeers + ") or over our max peer count of " + MAX_PEERS + " not accepting connection. saying goodbyte.");
			comm.goodbye(pc, request_id, "We have too many connections already, can't accept more.");
			zutils.closedrop(log, s, 1);
			return;
		}
		
		
		
		// At this point, we are officially adopting this peer into our list.
		// send back our (me) peer info, as a response
		log.info("Accepted new live connection from: " + pc.getdisplaystring() + ". Routeid: " + pc.routeid + ". There are now " + zutils.gettotalpeercount() + " active connections.");
		log.info("Sending my peerinfo response: " + ME.email + " " + ME.displayname);
		// respond with our peer info, os it gets to know me
		apppacket p_peer_info = new apppacket(log, null);
	
		p_peer_info.add("zri", request_id);		// reuse the request_id from the incoming packet
		ret = zutils.sendpeerinfo(log, ME, pc, p_peer_info);
		if (ret != null) {
			log.info("Unable to respond to peerinfo request on new connection. Dropping.");
			zutils.closedrop(log, s, 0);
			return;
		}
	
		// 
		// At this point we are officially connected peer-to-peer, and they know who I am.
		// Trade our peer-list information. Each of us sends what we know.
		//
		
		adoptpeer(log, platform, configpath, myself, pc, "pcqueueaccpt");
	
		//
		// If we are galnevan, and our only purpose in life is to give them peer list
		// then we're out of here.
		//
		if (platform.iamzendemic() == true) {
			log.info("We are galnevan, we sent our peer list, saying goodbye to: " + pc.getdisplaystring());
			comm.goodbye(pc, null, "galnevan mothership does not accept peer connections. Try some of the hosts I just sent you.");
			synchronized (pc) {				// need to synchronize in case threads are trying to send data
				if (pc.s == null) {
					Ret.r(log, "acceptnewconnection found socket already closed, not calling closedrop.");
				} else {
					zutils.closedrop(log, pc.s, 5);		// give the goodbye string time to get across
				}
				pc.s = null;
			}
			// remove this guy from our peer connections
			ArrayList<peerconnection> todelete = new ArrayList<peerconnection>();
			todelete.add(pc);
			zutils.removeliveconn(log, platform, todelete);
	
			log.info("Accepting complete, answered, and hung up on. Going back to listen for more.");
			return;
		}
		
		// send the notification to whoever might be listening that we connected to somebody cool
		log.info("* * * * Sending peer connected system notification.");
		platform.sendsystemnotification("net.galnevan.intent.peer_connected", pc.displayname);
	
		log.info("* * * * Sending user notification.");
		platform.sendusermessage("net.galnevan.intent.user_notification", "Connected to peer: " + pc.displayname);
		
		
		// all done starting things up okay. Let this system go back to listening
		log.info("Accepting complete, going back to listen for more.");
		return;
	}

	


	// A peer that both sides accepted: register the connection, keep the peer in our peer list,
	// start its worker thread and send it what we know. findnewconnection does the same.
	static void adoptpeer(IOLogger log, Platform platform, String configpath, FindPeers myself, peerconnection pc, String threadname) {
		// go register this connection at the platform level
		zutils.addliveconntoallmatchingzones(log, platform, pc);
	
		// 
		// put THEM into our local peer storage system
		// 
		String hostport = pc.hostname + ":" + pc.port;
		log.info("Adding this host to our local peer list: " + hostport);
		peerdefinition def = new peerdefinition();
		def.hostname = hostport;
		def.displayname = zutils.safedisplayname(pc.displayname);
		def.email = zutils.safeemail(pc.email);
		zutils.addpeerlisttoallmatchingzones(log, platform, configpath, pc, def);		// add this peer to the local peer storage system
		
		// 
		// Start the worker thread so we can send this brand new connection some data
		//
		pc.queuerunner = new FindPeers.pcqueuerunner(log, platform, myself, pc);
		pc.queuerunnerthread = new Thread(pc.queuerunner);
		pc.queuerunnerthread.setName(threadname);
		log.debug("Starting pc queuerunner for new peer connection.");
		pc.queuerunnerthread.start();
	
		// ----
		// send our peer list to them
		// ----
		log.info("sharing our local peer list.");
		Ret ret = zutils.sharepeerlist(log, platform, pc);
		if (ret != null) {
			log.info("Unable to send our peerlist.");
		}
	}

	// Hello (registration) response
	//
	// An application on this machine has connected to us. They will stay connected
	// then send requests and responses back and forth. Eventually they disconnect too.
	//
	// Add this into our list of guys to talk to and get it going.
	//
	private void accept_new_app_connection(FindPeers myself, peerconnection ac) {
		ac.isapplication = true;			// remember this local connect is an application talking to us
	
		log.debug("Accepting app connection, routeid: " + ac.routeid);
	
		Comm comm = new Comm(log);
		Ret ret;
		
		boolean need_to_close_connection = true;
		
		try {
			
			// Begin the dialog of asking and answering the peer info request.
			// This is the first thing that has to happen on a socket before we talk to the new peer.
			ret = comm.blockonpeerconnectionandgetpackets(ac, ZDefs.PACKET_WAIT_TIMEOUT_SECONDS, true, true);
			if (ret != null) {
				log.error("Expecting peer info from application, socket error: " + ret.geterrmsg() + ". Dropping.");
				return;
			}
			if (ac.disconnectedgoodbye == true) {
				log.debug("Expecting peer info from application, got goodbye.");
				return;
			}
		
			// Fetch any packets we've got queued from the other peer
			ArrayList<apppacket> packets_app_info_request = new ArrayList<apppacket>();
			ac.blockfindandgetus(packets_app_info_request);
			if (packets_app_info_request.size() == 0) {
				log.info("Didn't get a good app_info packet from application connection. Dropping.");
				return;
			}
		
			apppacket p = packets_app_info_request.get(0);
	
			//
			// SIMPLE FUNCTION TEST FIRST
			//
			ret = p.expectfunction("ai");
			if (ret != null) return;
			
			//
			// PROCESS APP IF REGISTERED
			//
			ArrayList<liveapplication> applist = new ArrayList<liveapplication>();
			ret = zutils.goregisterthisapp(log, platform, p, applist);
			if (ret != null) {
				return;			// wasn't registered, or it was all messed up.
			}
		
			// set this into application object, since it is registered
			liveapplication app = applist.get(0);
			ac.appname = app.appname;
			ac.groupname = app.groupname;
		
			// Store this into our list of local connections
			addliveapplication(app, ac);
		
			// 
			// Start up the worker thread so that we can send messages to this process
			//
			ac.queuerunner = new FindPeers.pcqueuerunner(log, platform, myself, ac);
			ac.queuerunnerthread = new Thread(ac.queuerunner);
			ac.queuerunnerthread.setName("pcquernnrapp");
			log.debug("Starting pc queuerunner for newly accepted app connection."); 
			ac.queuerunnerthread.start();
		
			// Send an app-response back to them to finish connecting up and letting them know it all went okay too.
			// FROM THIS POINT ON THE COMMUNICATION TO THEM IS NON-FATAL. No "goodbye" or drop, we're just going to block
			// on reading from them.
			apppacket p_respond = new apppacket(log, null);
			p_respond.function = "air";
			
			// notice that we're dropping the return code here.
			// could it really be a big deal if we can't talk to our
			// friendly local peer process? what would we do?
			// there's no networking reason to close or re-try.
			// the return code is dropped.
			// we're going to block-read anyway.
			comm.sendpacket(ac, p_respond);
			
			need_to_close_connection = false;
			
		} finally {
			//
			// close the connection if we didn't get all the way through the setup
			//
			if (need_to_close_connection == true) {
				synchronized (ac) {				// need to synchronize in case threads are trying to send data
					if (ac.s == null) {
						Ret.r(log, "accept_new_app_connection found socket already closed, not calling closedrop.");
					} else {
						zutils.closedrop(log, ac.s, 0);
					}
				}
			}
		}
	}


	
	// Add a newly joined application peer to our own tracking system
	private void addliveapplication(liveapplication app, peerconnection pc) {
		
		// track it off the pc for collection time
		synchronized (FindPeers.liveapplications) {
			FindPeers.liveapplications.put(pc, app);
		}
		
		// track it by routeid for reference lookup
		synchronized (FindPeers.liveconnectionsbyid) {
			String routeid = pc.routeid;
			FindPeers.liveconnectionsbyid.put(routeid, pc);
		}
	}

}
