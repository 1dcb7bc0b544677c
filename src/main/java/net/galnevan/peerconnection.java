/*
 * Buffers packets arriving on one peer link and lets reader threads wait for them. Writers call
 * addtoappropriatequeue, which puts each packet either in a FIFO of unsolicited packets or in a
 * per-request holder keyed by its zrd or ard id; readers poll with blockfindandgetus,
 * blockfindandgetustimeout or findpacket. Each queue pairs a monitor with a locked flag that is
 * true while it is empty, and clearing it notifies one waiting reader. cleanstalequeueitems drops
 * old unsolicited packets and expired holders.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class peerconnection {
	public String displayname;
	public String email;
	public String zenuid;
	public String hostname;
	public int port;
	public long connectedtime;
	public long lastpingtime;
	public String routeid; //this is the way zenserver address peers
	public HashSet<String> zones;
	public boolean connectionincoming; //true = connection was incoming, false = connection was outgoing
	/**
	 * Shared by all instances; read and incremented only under the class lock in setrouteid.
	 */
	private static int seq = 1;
	private volatile LinkedBlockingQueue<apppacket> usincomingqueue; //queue for unsolicited packets received from peers (like pings)
	/**
	 * Per-request inbox: packets for one response id, its own wait monitor and locked flag, and a
	 * creation time that cleanstalequeueitems uses to expire it whether or not it was read.
	 */
	private class specificidholder {
		public volatile long response_id;
		public volatile ArrayList<apppacket> packets;
		public volatile Object readlock;
		public volatile boolean lockislocked;
		public volatile GregorianCalendar createtime;
		private specificidholder() {
			packets = new ArrayList<apppacket>();
			readlock = new Object();
			lockislocked = true;
			createtime = new GregorianCalendar();
		}
		@Override
		public String toString() {
			return "resp_id: " + response_id + " queue items: " + packets.size() + " created: " + Utils.gethumanreadabledate(createtime);
		}
	}
	/**
	 * Guarded by synchronizing on the map itself; when both are needed this monitor is taken
	 * before a holder's readlock.
	 */
	private volatile HashMap<Long,specificidholder> spincomingqueue; //map of zrd or ard to queue.
	public SocketChannel s;
	private IOLogger log;
	public boolean isapplication = false;
	public String appname;
	public String groupname;
	public volatile Object usreadlock; //the reader locks this guy, the writer can signal it to make the reader go through the queue at the next wakeup.
	public volatile boolean uslockislocked;
	public volatile FindPeers.pcqueuerunner queuerunner = null;
	public volatile Thread queuerunnerthread = null;
	public volatile boolean disconnected;
	public volatile boolean disconnectedgoodbye;

	public peerconnection(IOLogger l) {
		log = l;
		usincomingqueue = new LinkedBlockingQueue<apppacket>();
		spincomingqueue = new HashMap<Long,specificidholder>();
		usreadlock = new Object();
		email = "email unset";
		displayname = "display name unset";
		hostname = "";
		port = 0;
		connectedtime = new Date().getTime();
		lastpingtime = 0;
		connectionincoming = false;
		s = null;
		disconnected = false;
		setrouteid();
		setunsolicitedlockstate(true); //set lock to true.
	}
	
	private void setrouteid() {
		// Base 36 keeps ids short. For example, seq 35 gives "z" and seq 36 gives "10".
		// seq is shared by every connection, so the class is the lock.
		synchronized (peerconnection.class) {
			routeid = Integer.toString(seq++, 36);
		}
	}
	
	/**
	 * Applications show name, group and routeid; other peers show the socket's numeric address,
	 * falling back to InetAddress.toString, or unknown when there is no channel.
	 */
	public String getdisplaystring() {
		if(isapplication) {
			return "application: " + (appname == null?"appname not set":appname) + " group: " + (groupname == null?"groupname not set":groupname) + " routeid: " + routeid;
		} else {
			String ip = "unknown";
			if(s != null) {
				@SuppressWarnings("resource")
				Socket sock = s.socket();
				if(sock != null) {
					InetAddress inad = sock.getInetAddress();
                    if(inad != null) {
                             ip = inad.toString();
                             String hostaddress = inad.getHostAddress();
                             if(hostaddress != null) ip = hostaddress;
                    }
				}
			}
			return displayname + " (" + ((email==null)?"email not set":email) + ") routeid: " + routeid + " IP: " + ip;
		}
	}
	
	@Override
	public String toString() {
		return getdisplaystring();
	}
	
	public int getunsolicitedincomingqueuesize() {
		return usincomingqueue.size();
	}
	
	/**
	 * Stamps QUEUE_ADD_TIME, which cleanstalequeueitems needs, then unlocks so one waiting reader
	 * wakes.
	 */
	private void addtounsolicitedincomingqueue(apppacket packet) {
		packet.add("QUEUE_ADD_TIME",new Date());
		log.debug("Offering to queue.");
		usincomingqueue.offer(packet);
		log.debug("returned from offering to queue.");
		setunsolicitedlockstate(false);		
	}
	
	/**
	 * Repeats the long-poll read until a packet arrives, the connection is marked disconnected, or
	 * timeoutseconds pass; the disconnect check follows each read, so a packet already queued is
	 * still returned.
	 */
	public Ret blockfindandgetustimeout(ArrayList<apppacket> received,int timeoutseconds) {
		GregorianCalendar createtime = new GregorianCalendar();
		while(!zutils.timedout(createtime, timeoutseconds)) {
			blockfindandgetus(received);
			if(received.size() > 0) return null;
			if(disconnected) return Ret.r(log, "We got disconnected.");
		}
		return Ret.r(log, "Timed out waiting for unsolicted packet on: " + toString());
	}
	
	/**
	 * Waits only while the flag says the queue is empty, at most
	 * SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS, then takes whatever is there; an interrupt just cuts
	 * the wait short.
	 */
	public void blockfindandgetus(ArrayList<apppacket> received) {
		try {
			synchronized(usreadlock) {
				if(uslockislocked) usreadlock.wait(1000 * C.getint("SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS"));
			}
		} catch (InterruptedException e) { 
			log.debug("Caught interruptedexception in blockfindandgetus. returning early.");
			//no sweat, we'll just return from here.
			//we can come back here if we shutting down.
		}
		findandgetus(received);
	}
	
	/**
	 * Takes at most one packet from the head, then resets the flag from the remaining size so the
	 * next wait returns at once if more are queued.
	 */
	public void findandgetus(ArrayList<apppacket> received) {
		received.clear();
		Iterator<apppacket> iterator = usincomingqueue.iterator();
		if(iterator.hasNext()) {
			apppacket packet = iterator.next();
			iterator.remove();
			received.add(packet);
		}
		setunsolicitedlockstatebasedonqueue();
	}
	
	/**
	 * Takes at most one packet for requestid, creating an empty locked holder if none exists. The
	 * holder is removed only when a packet was taken and removespecificidholder is set; an empty
	 * read leaves it for later packets or expiry.
	 */
	public void findandget(long requestid,ArrayList<apppacket> received,boolean removespecificidholder) {
		received.clear();
		synchronized(spincomingqueue) {
			specificidholder si = getspecificholder(requestid);
			ArrayList<apppacket> packets = si.packets;
			if(packets.size() == 0) return;
			Iterator<apppacket> iterator = packets.iterator();
			apppacket packet = iterator.next();
			iterator.remove();
			received.add(packet);
			setspecificlockstatebasedonqueue(si);
			if(removespecificidholder) {
				log.debug("Removing specificholder for request_id: " + requestid);
				spincomingqueue.remove(requestid);
			}
		}		
	}

	
	//on timeout, returns null unless throwonerror is set.
	public Ret /*maybe*/ findpacket(long requestid,ArrayList<apppacket> received,int timeoutseconds,boolean throwonerror,boolean removespecificidholder) { 
		// Each pass fetches or creates the holder, waits on its readlock up to
		// SLEEP_BETWEEN_QUEUE_POLL_SECONDS while it is locked, then calls findandget outside that
		// monitor. Creating the holder before the reply lets addtoappropriatequeue notify the
		// monitor this thread sleeps on. An interrupt ends the loop and is reported like a
		// timeout.
		log.debug("--- Waiting for response for app request_id: " + requestid);
		GregorianCalendar createtime = new GregorianCalendar();
		while(!zutils.timedout(createtime, timeoutseconds)) {
			specificidholder si = getspecificholder(requestid);
			try {
				synchronized(si.readlock) {
					if(si.lockislocked) si.readlock.wait(1000 * C.getint("SLEEP_BETWEEN_QUEUE_POLL_SECONDS"));
				}
			} catch (InterruptedException e) { 
				log.debug("Caught interruptedexception in findpacket. returning early.");
				//no sweat, we'll just return from here.
				//we can come back here if we shutting down.
				break;
			}
			findandget(requestid,received,removespecificidholder);
			if(received.size() > 0) {
				log.debug("Got response for app request_id: " + requestid);
				return null;
			}
		}
		if(throwonerror) return Ret.r(log, ZDefs.ETIMEDOUT,"---Timed out waiting for packet response for request_id: " + requestid);
		return null;
	}
	
	/**
	 * Unsolicited packets go when QUEUE_ADD_TIME is missing or older than
	 * INCOMING_QUEUE_TIMEOUT_SECONDS; holders go when their creation time is that old, even with
	 * packets still inside, which is logged as an error.
	 */
	public void cleanstalequeueitems() {
		int seconds = C.getint("INCOMING_QUEUE_TIMEOUT_SECONDS");
		Iterator<apppacket> i = usincomingqueue.iterator();
		int x = 0;
		while(i.hasNext()) {
			log.debug(">>> check clean stale usqueue item: " + ++x);
			apppacket p = i.next();
			Date d = p.getdate("QUEUE_ADD_TIME");
			GregorianCalendar gc = new GregorianCalendar();
			if(d != null) gc.setTime(d);
			if(d == null) {
				i.remove();
				log.error(">>> removing queue item with no queue add time: " + p.toString());
			}
			else if(zutils.timedout(gc, seconds)) {
				i.remove();
				log.debug(">>> removing queue item because it is too old: " + p.toString());
			}
		}
		synchronized(spincomingqueue) {
			Iterator<specificidholder> i2 = spincomingqueue.values().iterator();
			while(i2.hasNext()) {
				specificidholder sh = i2.next();
				if(zutils.timedout(sh.createtime, seconds)) {
					if(sh.packets.size() > 0) log.error("There were: " + sh.packets.size() + " packets on the specific id queue when we expired it.");
					log.debug(">>> removing specificidholder because it is too old: " + sh.toString());
					i2.remove();
				}
			}			
		}
	}	
	
	/**
	 * Does nothing when the flag is unchanged, so notify fires only on a locked-to-unlocked change
	 * and wakes a single waiter.
	 */
	private void setunsolicitedlockstate(boolean isitlocked) {
		synchronized(usreadlock) {
			if(uslockislocked == isitlocked) return;
			uslockislocked = isitlocked;
			if(!isitlocked) usreadlock.notify(); //if we are unlocking, then notify
		}
	}
	
	private void setunsolicitedlockstatebasedonqueue() {
		synchronized(usreadlock) {
			if(usincomingqueue.size() == 0) {
				setunsolicitedlockstate(true);
			} else {
				setunsolicitedlockstate(false);
			}			
		}
	}
	
	private void setspecificlockstate(specificidholder si,boolean isitlocked) {
		synchronized(si.readlock) {
			if(si.lockislocked == isitlocked) return;
			si.lockislocked = isitlocked;
			if(!isitlocked) si.readlock.notify(); //if we are unlocking, then notify
		}
	}
	
	/**
	 * Holds the map monitor so the size check and flag change cannot interleave with
	 * addtoappropriatequeue adding to the same holder.
	 */
	private void setspecificlockstatebasedonqueue(specificidholder si) {
		synchronized(spincomingqueue) {
			if(si.packets.size() == 0) {
				setspecificlockstate(si,true);
			} else {
				setspecificlockstate(si,false);
			}			
		}
	}	
	
	/**
	 * No zrd and no ard goes to the unsolicited queue; on a zen server any packet with an ard goes
	 * there too, even with a zrd; otherwise the holder is keyed by zrd when present, else ard.
	 * Example: zrd 5 and ard 9 land in holder 5 when zenserver is false, and in the unsolicited
	 * queue when it is true.
	 */
	public void addtoappropriatequeue(apppacket packet,boolean zenserver) {
		Long zenrd = packet.getlong8("zrd");
		Long apprd = packet.getlong8("ard");
		if(zenrd == null && apprd == null) { //neither rd found
			log.debug("Adding packet to unsolicited queue: " + packet.toString());
			addtounsolicitedincomingqueue(packet);
		} else if(zenserver == true && apprd != null) { //a response from an app
			log.debug("We are a zen server, adding appresponse packet for app response_id: " + apprd + " to unsolicited queue: " + packet.toString());
			addtounsolicitedincomingqueue(packet);
		} else {
			long theid = 0;
			if(zenrd != null) theid = zenrd; //prefer the zen id.
			else theid = apprd;
			synchronized(spincomingqueue) {
				log.debug("Adding packet to specific incomingqueue for response_id: " + theid + " pc: " + toString());
				specificidholder si = getspecificholder(theid);
				si.packets.add(packet);
				setspecificlockstate(si,false);
			}
		}
	}
	
	//return existing specificholder or create a new one.
	private specificidholder getspecificholder(long requestid) {
		synchronized(spincomingqueue) {
			specificidholder si = spincomingqueue.get(requestid);
			if(si == null) {
				log.debug("Creating specificidholder for response_id: " + requestid);
				si = new specificidholder();
				spincomingqueue.put(requestid, si);
				si.response_id = requestid;
				setspecificlockstate(si,true); //default is locked
			}
			return si;
		}
	}
}
