package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

//
// Responsible for making new outgoing connections, the calling side of acceptnewconnection.
//
public class findnewconnection {
	private IOLogger log;
	private Platform platform;
	private peerconnection ME;
	private String configpath;
	private String zone;
	
	public findnewconnection(IOLogger log, Platform platform, peerconnection ME, String configpath, String zone) {
		this.log = log;
		this.platform = platform;
		this.ME = ME;
		this.configpath = configpath;
		this.zone = zone;
	}

	
	//
	// CONNECT to the peer at hostname (host:port). Null means we now have a live connection to it.
	// When the peer turns out to be us, its peerdefinition goes into toremove.
	//
	public Ret find_new_connection(FindPeers myself, String hostname, ArrayList<peerdefinition> toremove) {
		Utils.serverport sp = Utils.serverportsplit(hostname, ZDefs.DEFAULT_LISTEN_PORT);
		peerconnection pc = new peerconnection(log);
		pc.hostname = sp.server;
		pc.port = sp.port;
		pc.connectionincoming = false;
		pc.isapplication = false;
		
		log.info("Zone: " + zone + ": trying to connect to peer: " + hostname + ", routeid: " + pc.routeid);
		try {
			pc.s = SocketChannel.open();
			pc.s.socket().setTcpNoDelay(true);
			pc.s.configureBlocking(true);
			pc.s.socket().connect(new InetSocketAddress(sp.server, sp.port), 5000);
		} catch (Throwable t) {
			// tells findanotherliveconnection that no socket could be opened
			return closedrop(pc, Ret.r(log, ZDefs.ECONNREFUSED, "Unable to connect to peer: " + hostname + " Error: " + t.getMessage()));
		}
		
		// Begin the dialog: ask for their peer info, telling them ours.
		Comm comm = new Comm(log);
		long request_id = zutils.randomrequestid();
		apppacket p_get_peer_info = new apppacket(log, null);
		p_get_peer_info.function = "getpeerinfo";
		p_get_peer_info.add("zri", request_id);
		zutils.addpeerinfo(ME, p_get_peer_info);
		Ret ret = comm.sendpacket(pc, p_get_peer_info);
		if (ret != null) return closedrop(pc, ret);
		
		// The read loop doesn't know this connection yet, so we read the answer ourselves.
		ret = comm.blockonpeerconnectionandgetpackets(pc, ZDefs.PACKET_WAIT_TIMEOUT_SECONDS, true, false);
		if (ret != null) return closedrop(pc, ret);
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		pc.findandget(request_id, packets, true);
		if (packets.size() == 0) pc.findandgetus(packets);
		if (packets.size() == 0) return closedrop(pc, Ret.r(log, "Expecting peer info response from: " + hostname + ", got nothing."));
		apppacket p = packets.get(0);
		if (p.function.equals("bye")) return closedrop(pc, Ret.r(log, "Peer " + hostname + " said goodbye: " + p.getstringn("reason")));
		ret = p.expectfunction("getpeerinforesponse");
		if (ret != null) return closedrop(pc, ret);
		
		zutils.storepeerinfo(pc, p);
		
		// Is this guy us? Or somebody we're already alive-connected to?
		if (zutils.badpeer(log, ME, pc, null)) {
			if (pc.zenuid.equals(ME.zenuid)) {
				peerdefinition me = new peerdefinition();
				me.hostname = hostname;
				toremove.add(me);
			}
			comm.goodbye(pc, null, "Not connecting to myself or to a peer I'm already connected to.");
			return closedrop(pc, Ret.r(log, "Not connecting to " + hostname + ": it's me or a peer already connected."));
		}
		
		// Are we sharing information with this guy?
		if (platform.iamzendemic() == false && zutils.sharezones(pc, ME) == false) {
			comm.goodbye(pc, null, "We don't share any zones.");
			return closedrop(pc, Ret.r(log, "Not connecting to " + hostname + ": we share no zones."));
		}
		
		log.info("Made new live connection to: " + pc.getdisplaystring() + ". Routeid: " + pc.routeid);
		acceptnewconnection.adoptpeer(log, platform, configpath, myself, pc, "pcqueuefind");
		
		log.info("* * * * Sending peer connected system notification.");
		platform.sendsystemnotification(ZDefs.INTENT_PEER_CONNECTED, pc.displayname);
		platform.sendusermessage(ZDefs.INTENT_USER_NOTIFICATION, "Connected to peer: " + pc.displayname);
		return null;
	}
	
	// Closes the socket of a connection that didn't make it and hands back why.
	private Ret closedrop(peerconnection pc, Ret why) {
		synchronized (pc) {
			if (pc.s != null) zutils.closedrop(log, pc.s, 0);
			pc.s = null;
		}
		return why;
	}
}
