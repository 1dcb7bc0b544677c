package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnevan.upnp.PlayPoker;

public class FindPeers implements Runnable {
	private int MIN_PEERS_PER_ZONE;
	private int MAX_PEERS;

	public static final int mode_find = 1;
	public static final int mode_runqueue = 2;
	public static final int mode_listensocket = 3;

	static final String delim = ZDefs.delim;

	private IOLogger log = null;

	// array of peerdefinition, keys are lowercase zones
	static HashMap<String, ArrayList<peerdefinition>> peerlist = new HashMap<String, ArrayList<peerdefinition>>();

	static HashSet<String> donotshare = new HashSet<String>();
	static HashSet<String> donotsave = new HashSet<String>();

	// HashMap with key of the zone, and value array of live peer connections
	static HashMap<String, ArrayList<peerconnection>> liveconnections = new HashMap<String, ArrayList<peerconnection>>();

	// hashmap of live connections keyed by routeid
	static HashMap<String, peerconnection> liveconnectionsbyid = new HashMap<String, peerconnection>();

	// hashmap of live application connections and the application running on each
	static HashMap<peerconnection, liveapplication> liveapplications = new HashMap<peerconnection, liveapplication>();

	private int startmode;
	private String configpath;
	private volatile boolean shouldexit = false;
	private peerconnection ME;
	private Platform platform;

	static InetAddress localhost;
	private static Object localhostlock = new Object();

	private static HashMap<String,Long> handled_broadcasts = new HashMap<String,Long>();
	
	private static HashMap<peerconnection,ArrayList<Long>> flood_check_peer_broadcasts =
		new HashMap<peerconnection,ArrayList<Long>>();
	
	private Thread childthread = null;

	private static AtomicInteger acceptthreadcounter = new AtomicInteger(0);

	public FindPeers(IOLogger log, int startmode, String configpath, Platform platform) {
		this.log = log;
		this.ME = new peerconnection(this.log);
		this.startmode = startmode;
		this.configpath = Utils.addslash(configpath);
		this.shouldexit = false;
		this.platform = platform;

		this.platform.setlog(this.log);

		getlocalhostaddress();
	}

	public void setchild(Thread p) {
		this.childthread = p;
	}

	public void run() {
		try {
			runrunner();
		} catch (Throwable t) {
			String modestring = "unknown";
			switch (startmode) {
			case mode_find:
				modestring = "findpeers";
				break;
			case mode_runqueue:
				modestring = "runqueue";
				break;
			case mode_listensocket:
				modestring = "listensocket";
				break;
			}

			log.error("Caught exception while running findpeers: " + t.getMessage() + " in mode: " + modestring
					+ " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t));
		}
	}

	private void getlocalhostaddress() {
		synchronized (localhostlock) {
			if (localhost != null) {
				return;
			}
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (localhostlock) {
					try {
						localhost = InetAddress.getByName("localhost");
					} catch (Throwable t) {
						log.error("Unable to get localhost address: " + t.getMessage());
					}
				}
			}
		});
		t.start();
	}

	public void runrunner() {
		getpeersettingsfromconfig();

		switch (startmode) {
		case mode_find:
			log.debug("Starting FindPeers->findpeers threadid: " + Thread.currentThread().getId());
			String myhostname = platform.gethostname();
			log.info("My hostname is: " + myhostname);

			loadpeerlist();

			runfindpeers();
			log.debug("Ending threadid: " + Thread.currentThread().getId());
			break;
		case mode_listensocket:
			log.debug("Starting FindPeers->listensocket threadid: " + Thread.currentThread().getId());
			startpokergame();
			loadpeerlist();

			runlistensocket();

			// remove port forward
			String pokerstatus = PlayPoker.wipeport(platform.getlistenport());
			log.debug("Removing port forward: " + pokerstatus);
			log.debug("Ending threadid: " + Thread.currentThread().getId());
			break;
		case mode_runqueue:
		default:
			log.debug("Starting FindPeers->runincomingqueue threadid: " + Thread.currentThread().getId());
			runincomingqueue();
			log.debug("Ending threadid: " + Thread.currentThread().getId());
			break;
		}
	}

	private void startpokergame() {
		pokergamerunner pgr = new pokergamerunner();
		Thread t = new Thread(pgr);
		t.setName("pokergame");
		t.start();
	}

	private class pokergamerunner implements Runnable {
		public pokergamerunner() {
			// do nothing
		}

		public void run() {
			try {
				runner();
			} catch (Throwable t) {
				String errm = "*:*:*:*:*:* Caught exception in pokergamerunner: " + t.getMessage() + " cause: "
						+ Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t);
				if (log != null) {
					log.error(errm);
				} else {
					System.err.println(errm);
				}
			}
		}

		public void runner() {
			try {
				// add port forward
				String pokerstatus = PlayPoker.startgame(platform.getlistenport(), ME.displayname);
				log.debug("Create port forward: " + pokerstatus);
			} catch (Throwable t) {
				log.error("Unable to create port forward: " + t.getMessage());
			}
		}
	}

	private long peersettingtimer = 0;

	// reload the peer settings from the platform at most every 30 seconds
	private void getpeersettingsfromconfig() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(peersettingtimer);
		if (zutils.timedout(gc, 30) == false) {
			return;
		}

		MIN_PEERS_PER_ZONE = this.platform.getminpeersperzone();
		MAX_PEERS = this.platform.getmaxpeers();

		this.ME.email = this.platform.getemail();
		this.ME.zenuid = this.platform.getUID(log);
		this.ME.displayname = this.platform.getdisplayname();
		this.ME.port = this.platform.getlistenport();
		this.ME.zones = this.platform.getzonelist(this.log);

		peersettingtimer = new java.util.Date().getTime();
	}

	// continuously accept new connections, except when shouldexit is set to true.
	// Each new connection is handed to a runner thread, unless too many are running.
	public void runlistensocket() {
		log.debug("Starting listensocket thread.");

		ServerSocketChannel ssc = null;

		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(true);
			InetSocketAddress addr = new InetSocketAddress(platform.getlistenport());
			ssc.socket().bind(addr);

			while (true) {
				try {
					log.info("Waiting for connection");
					SocketChannel sc = ssc.accept();

					log.info("Connection accepted from " + sc.socket().getInetAddress().getHostName() + " socketport: "
							+ sc.socket().getLocalPort());

					// disable Nagle so small packets go out right away
					sc.socket().setTcpNoDelay(true);

					// with more than 20 accept threads running, handle the connection in this loop
					if (acceptthreadcounter.getAndIncrement() > ZDefs.MAX_CONCURRENT_ACCEPT_THREADS) {
						log.debug(
								"Over limit of parallel acceptnewconnection (max: " + ZDefs.MAX_CONCURRENT_ACCEPT_THREADS + "), handling in main accept thread.");
						acceptthreadcounter.decrementAndGet();
						acceptnewconnection(sc);
					} else {
						log.debug("Firing off a thread to handle acceptnewconnection.");
						acceptnewconnectionrunner anr = new acceptnewconnectionrunner(sc);
						Thread t = new Thread(anr);
						t.setName("acceptnewcon");
						t.start();
					}

					getpeersettingsfromconfig();
					if (this.shouldexit) {
						log.debug("Found shouldexit flag in listensocket thread.");
						return;
					}
				} catch (ClosedByInterruptException cbi) {
					if (this.shouldexit) {
						log.debug("Got closedbyinterruptexception. Found shouldexit flag in listensocket thread, exiting");
						return;
					}

					log.debug(
							"Got closedbyinterruptexception. shouldexit not set, still listening.");
				} catch (Throwable t) {
					log.error("Exception inner in runlistensocket. Error: " + t.getMessage() + " cause: "
							+ Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t));

					log.debug("Resetting accept socket.");
					try {
						if (ssc != null) {
							ssc.close();
						}
					} catch (Throwable t2) {
						// do nothing
					}

					// reopen accept socket
					try {
						ssc = ServerSocketChannel.open();
						ssc.configureBlocking(true);
						addr = new InetSocketAddress(platform.getlistenport());
						ssc.socket().bind(addr);
					} catch (Throwable t3) {
						log.error("Error trying to reset accept socket, sleeping. Error: " + t3.getMessage() + " cause: " + Utils.getcause(t3) + " Stacktrace: " + Utils.getstacktrace(t3));
						Thread.sleep(1000);
					}
				}
			}
		} catch (Throwable t) {
			log.error("Exception outer in runlistensocket. Error: " + t.getMessage() + " cause: " + Utils.getcause(t)
					+ " Stacktrace: " + Utils.getstacktrace(t));
		} finally {
			try {
				if (ssc != null) {
					ssc.close();
				}
			} catch (IOException e) {
				/* do nothing */
			}

			log.debug("Exiting listen thread. [-3]");
		}
	}

	// keep our peer list connected and balanced
	public void runfindpeers() {
		log.debug("Starting find peers thread.");

		if (platform.iamzendemic()) {
			log.info("mothership.example doesn't look for peers or ping. housekeeping only.");
		}

		try {
			while (true) {
				getpeersettingsfromconfig();

				try {
					HashSet<String> zones = getzonelistcopy(ME);
					if (platform.iamzendemic()) {
						// housekeeping only
					} else {
						// ping what we are connected to so dead connections are detected,
						// and look for more peers in zones that are short
						for (String zone : zones) {
							this.pingconnections(zone);

							int peercount = zutils.getpeercount(zone);
							if (peercount < MIN_PEERS_PER_ZONE) {
								log.info("Zone: " + zone + ": We have " + peercount
										+ " peers. Looking for: " + (MIN_PEERS_PER_ZONE - peercount) + " more.");
								findanotherliveconnection(zone);
							}
						}
					}

					cleanups();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						log.error("Got interrupted exception while sleeping in findpeers.");
					}

					if (this.shouldexit) {
						log.debug("Found shouldexitflag in findpeers thread, closing all peer connections...");
						closepeerconnections();
						return;
					}
				} catch (Throwable t) {
					log.error("Exception in runfindpeers. Error: " + t.getMessage() + " cause: " + Utils.getcause(t)
							+ " Stacktrace: " + Utils.getstacktrace(t));
				}
			}
		} finally {
			log.debug("Exiting findpeers thread. [-1]");
		}
	}

	private void cleanups() {
		cleanup_handled_broadcasts();
		cleanup_flood_check_broadcasts();
	}

	private void cleanup_flood_check_broadcasts() {
		synchronized (flood_check_peer_broadcasts) {
			GregorianCalendar gc = new GregorianCalendar();
			// flood check timestamps are kept for 30 seconds
			gc.add(Calendar.SECOND, -ZDefs.BROADCAST_FLOOD_CHECK_TIMEOUT_SECONDS);
			long timeframe = gc.getTimeInMillis();

			Iterator<peerconnection> it = flood_check_peer_broadcasts.keySet().iterator();
			while (it.hasNext()) {
				peerconnection conn = it.next();
				ArrayList<Long> times = flood_check_peer_broadcasts.get(conn);
			
				Iterator<Long> it2 = times.iterator();
				while(it2.hasNext()) {
					Long timeseen = it2.next();
					if(timeseen.longValue() < timeframe) {
						it2.remove();
					}
				}
				
				if(times.size() == 0) {
					it.remove();
				}
			}
		}
	}	
	
	private void cleanup_handled_broadcasts() {
		synchronized (handled_broadcasts) {
			Iterator<String> it = handled_broadcasts.keySet().iterator();
			while (it.hasNext()) {
				String bid = it.next();
				long timein = handled_broadcasts.get(bid).longValue();

				GregorianCalendar gc = new GregorianCalendar();
				gc.add(Calendar.SECOND, -ZDefs.HANDLED_REQUEST_TTL);
				long timeframe = gc.getTimeInMillis();
				if (timein < timeframe) {
					it.remove();
				}
			}
		}
	}

	// close all connections to peers and applications
	private void closepeerconnections() {
		synchronized (liveconnectionsbyid) {
			Iterator<peerconnection> it = liveconnectionsbyid.values().iterator();
			while (it.hasNext()) {
				peerconnection conn = it.next();
				log.debug("closeing peer connection: " + conn.toString());
				zutils.closedrop(log, conn.s, 0);
			}

			liveconnectionsbyid.clear();
		}

		synchronized (liveconnections) {
			liveconnections.clear();
		}
	}

	// runs until the shouldexit flag is set
	public void runincomingqueue() {
		log.debug("Starting run incoming queue thread.");

		try {
			while (true) {
				getpeersettingsfromconfig();

				try {
					ArrayList<Integer> result = new ArrayList<Integer>();
					ArrayList<SelectionKey> keys = new ArrayList<SelectionKey>();
					ArrayList<peerconnection> brokenconnections = new ArrayList<peerconnection>();

					Ret r = makeselectorandwait(result, keys, brokenconnections);
					if (r != null) {
						// so logging is not done twice
						return;
					}

					for (int i = 0; i < brokenconnections.size(); i++) {
						peerconnection pc = brokenconnections.get(i);
						log.debug("after select, removing connection: " + pc.toString());
						ArrayList<peerconnection> removes = new ArrayList<peerconnection>();
						removes.add(pc);
						zutils.removeliveconn(log, platform, removes);
					}

					if (result.get(0).intValue() > 0) {
						ArrayList<peerconnection> removes = new ArrayList<peerconnection>();
						for (SelectionKey sk : keys) {
							if (shouldexit) {
								// this allows us to exit faster rather than at the end when everything
								// loaded into the selector process
								log.debug("Found shouldexit flag in runincomingqueue thread.");
								return;
							}

							peerconnection pc = (peerconnection) sk.attachment();

							log.debug("about to get packets in runincoming...");

							Comm c = new Comm(log);
							r = c.getpackets(pc, true);
							if (r != null) {
								log.info("Lost connection to: " + pc.getdisplaystring());
								synchronized (pc) {
									if (pc.s == null) {
										Ret.r(log, "runincoming queue found socket already closed, not calling closedrop.");
									}
									else {
										zutils.closedrop(log, pc.s, 0);
									}
								}

								removes.add(pc);
								zutils.removeliveconn(log, platform, removes);
							} else {
								if (pc.disconnected) {
									if (pc.disconnectedgoodbye == false) {
										log.error(
												"Reading packets, got EOF without goodbye command. Dropping connection: "
														+ pc.getdisplaystring());
									} else {
										log.debug(
												"Reading packets, got goodbye and EOF. Dropping connection clean: "
														+ pc.getdisplaystring());
									}

									synchronized (pc) {
										if (pc.s == null) {
											Ret.r(log, "runincoming queue found socket already closed, not calling closedrop.");
										}
										else {
											zutils.closedrop(log, pc.s, 0);
										}
									}

									removes.add(pc);
									zutils.removeliveconn(log, platform, removes);
								}
							}
						}
					} else // looped with no data (on select() this happens after
						// SLEEP_BETWEEN_SOCKET_POLL_SECONDS)
					{
						if (this.shouldexit) {
							log.debug("Found shouldexit flag in runincomingqueue thread, didnothing.");
							return;
						}

						// housecleaning
						cleanstalequeueitems();
					}
				} catch (Throwable t) {
					log.error("Exception in runincomingqueue. Error: " + t.getMessage() + " cause: " + Utils.getcause(t)
							+ " Stacktrace: " + Utils.getstacktrace(t));
				}
			}
		} finally {
			log.debug("Exiting runincomingqueue thread. [-2]");
		}
	}

	// handles the requests queued on one connection, one packet at a time,
	// until told to exit or the connection says goodbye.
	public static class pcqueuerunner implements Runnable {
		private volatile boolean exitwhenyoucan = false;
		private IOLogger log = null;
		private peerconnection pc = null;
		private Platform platform = null;
		private FindPeers fp = null;

		public pcqueuerunner(IOLogger log, Platform platform, FindPeers fp, peerconnection pc) {
			this.log = log;
			this.pc = pc;
			this.platform = platform;
			this.fp = fp;
		}

		public void exitnow() {
			log.debug("Got flag to exit self.");
			exitwhenyoucan = true;
		}

		public void run() {
			try {
				runrunner();
			} catch (Throwable t) {
				log.error("Caught exception while running pcqueuerunner: " + t.getMessage() + " cause: "
						+ Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t));
			} finally {
				log = null;
				pc = null;
				fp = null;
				platform = null;
			}
		}

		private void runrunner() {
			log.debug("starting pcqueuerunner thread.");
			while (true) {
				if (this.exitwhenyoucan) {
					log.debug("pcqueuerunner thread got notified to exit, exiting.");
					return;
				}

				ArrayList<peerconnection> removes = new ArrayList<peerconnection>();
				boolean dropconnection = false;

				ArrayList<apppacket> pkts = new ArrayList<apppacket>();
				pc.blockfindandgetus(pkts);

				if (pkts.size() == 0) {
					continue;
				}

				apppacket cmdpacket = pkts.get(0);

				if (pc.isapplication) {
					log.debug("Got request from application: " + pc.getdisplaystring());
					dropconnection = (fp.handleapprequest(pc, cmdpacket) == false);
				} else {
					log.debug("Got unsolicted zen request. Req_id: " + cmdpacket.getlong8("zri"));
					dropconnection = (fp.handlezenrequest(pc, cmdpacket) == false);
				}

				if (dropconnection) {
					log.info((pc.isapplication ? "application" : "zen server")
							+ " sent us goodbye, hanging up with: " + pc.getdisplaystring());

					synchronized (pc) {
						if (pc.s == null) {
							Ret.r(log, "runrunner found socket already closed, not calling closedrop.");
						}
						else {
							zutils.closedrop(log, pc.s, 0);
						}
					}

					removes.add(pc);
					zutils.removeliveconn(log, platform, removes);
				}
			}
		}
	}

	// copy an array list so we can iterate through it without anybody else
	// mucking with it
	private void makepclist(ArrayList<String> zones, ArrayList<peerconnection> pcs) {
		// get list of live zones
		HashSet<String> zonekeys = zutils.getlivezonelistcopy();
		for (String zonekey : zonekeys) {
			ArrayList<peerconnection> zonepcs = zutils.getliveconnectionscopy(zonekey);

			for (int i = 0; i < zonepcs.size(); i++) {
				peerconnection pc = zonepcs.get(i);
				zones.add(zonekey);
				pcs.add(pc);
			}
		}

		// add in live applications, as these are not kept in the zones lists,
		// but instead in the hashmap liveapplications by connection
		HashSet<peerconnection> appconns = getliveapplicationscopy();
		Iterator<peerconnection> appiter = appconns.iterator();
		while (appiter.hasNext()) {
			peerconnection pc = appiter.next();
			zones.add("");
			pcs.add(pc);
		}
	}

	// drop stale queue items on every live peer and application connection
	private void cleanstalequeueitems() {
		HashSet<String> zones = zutils.getlivezonelistcopy();
		for (String zone : zones) {
			ArrayList<peerconnection> pcs = zutils.getliveconnectionscopy(zone);
			for (int i = 0; i < pcs.size(); i++) {
				peerconnection pc = pcs.get(i);
				pc.cleanstalequeueitems();
			}
		}

		HashSet<peerconnection> applications = getliveapplicationscopy();
		Iterator<peerconnection> iter = applications.iterator();
		while (iter.hasNext()) {
			peerconnection app = iter.next();
			app.cleanstalequeueitems();
		}
	}

	private Ret makeselectorandwait(ArrayList<Integer> intresult, ArrayList<SelectionKey> keyresult,
			ArrayList<peerconnection> brokenconnections) {
		intresult.clear();
		keyresult.clear();

		int result = 0;
		Selector selector = null;

		ArrayList<String> logoutlines = new ArrayList<String>();

		try {
			selector = Selector.open();

			{
				// fill up the select monitors (setting a closed connection non blocking
				// throws, so those are collected as broken)
				HashSet<String> zones = zutils.getlivezonelistcopy();
				for (String zone : zones) {
					ArrayList<peerconnection> pcs = zutils.getliveconnectionscopy(zone);
					Iterator<peerconnection> iter = pcs.iterator();
					while (iter.hasNext()) {
						peerconnection pc = iter.next();
						try {
							synchronized (pc) {
								if (pc.s == null) {
									log.error(
											"makeselectorandwait peerconnection setting up for select, galnevan connection is closed: "
													+ pc.toString());
									brokenconnections.add(pc);
								}
								else {
									pc.s.configureBlocking(false);
									SelectionKey k = pc.s.register(selector, SelectionKey.OP_READ);
									k.attach(pc);
									log.addtoarray("Adding peer to select list: " + pc.toString(), logoutlines);
								}
							}
						} catch (ClosedChannelException cce) {
							log.error("setting up for select, galnevan connection is closed: " + pc.toString());
							brokenconnections.add(pc);
						}
					}
				}

				HashSet<peerconnection> applications = getliveapplicationscopy();
				Iterator<peerconnection> iter = applications.iterator();
				while (iter.hasNext()) {
					peerconnection app = iter.next();
					try {
						synchronized (app) {
							if (app.s == null) {
								log.error(
										"makeselectorandwait appconnection setting up for select, application connection is closed: "
												+ app.toString());
								brokenconnections.add(app);
							}
							else {
								app.s.configureBlocking(false);
								SelectionKey k = app.s.register(selector, SelectionKey.OP_READ);
								k.attach(app);
								log.addtoarray("Adding app to select list: " + app.toString(), logoutlines);
							}
						}
					} catch (ClosedChannelException cce) {
						log.error("setting up for select, application connection is closed: " + app.toString());
						brokenconnections.add(app);
					}
				}
			}

			log.addtoarray("About to select...", logoutlines);

			// sleep for X seconds if nothing received in any socket
			result = selector.select(1000 * C.getint("SLEEP_BETWEEN_SOCKET_POLL_SECONDS"));

			if (result > 0) {
				log.addtoarray("Back from select with " + result + " sockets.", logoutlines);
				// there is data waiting
				keyresult.clear();
				keyresult.addAll(selector.selectedKeys());

				log.logarray(logoutlines);
			}

			else {
				log.addtoarray("Back from select with 0 sockets.", logoutlines);
			}
		} catch (Throwable t) {
			return Ret.r(log, "Exception in makeselectorandwait: " + t.getMessage() + " Cause: " + Utils.getcause(t));
		} finally {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException ioe) {
				/* do nothing */
			}
		}

		intresult.clear();
		intresult.add(result);

		return null;
	}

	private void pingconnections(String zone) {
		ArrayList<peerconnection> pcs = zutils.getliveconnectionscopy(zone);
		ArrayList<peerconnection> removes = new ArrayList<peerconnection>();

		for (int x = 0; x < pcs.size(); x++) {
			peerconnection pc = pcs.get(x);

			// ping each connection at most every 5 minutes
			GregorianCalendar gc = new GregorianCalendar();
			gc.add(Calendar.MINUTE, -5);
			long cutofflastpingtime = gc.getTimeInMillis();

			// if no recent ping, ping
			if (pc.lastpingtime <= cutofflastpingtime) {
				pc.lastpingtime = new GregorianCalendar().getTimeInMillis();

				Comm c = new Comm(log);
				Ret r = c.ping(pc, ME);
				if (r == null) {
					log.info("Ping to " + pc.getdisplaystring() + " response okay.");
				} else {
					log.info("Found dead connection while pinging: " + pc.getdisplaystring());

					if (pc.s != null) { // avoid NullPointerException
						Socket s = pc.s.socket();
						if (s != null) {
							log.info("Removing socketport: " + s.getLocalPort());
						} else {
							log.info("Removing socketport, no socket to get local port from.");
						}
					} else {
						log.info("Removing socketport no socketchannel to get socket from.");
					}

					zutils.closedrop(log, pc.s, 0);

					removes.add(pc);
				}
			}
		}

		// remove dropped connections
		zutils.removeliveconn(log, platform, removes);
	}

	private HashMap<String, Integer> zonecurrentposition = new HashMap<String, Integer>();

	private void findanotherliveconnection(String zone) {
		ArrayList<peerdefinition> peerlistcopy = zutils.getpeerlistcopy(platform, zone);

		ArrayList<peerdefinition> toremove = new ArrayList<peerdefinition>();

		int attempts = 0;
		int badsocketconnections = 0;
		int currposition = skiptonextpeer(zone, peerlistcopy);
		while (currposition != -1) {
			attempts++;
			peerdefinition pd = peerlistcopy.get(currposition);

			if (shouldexit) {
				log.debug("Found shouldexitflag in findanotherliveconnection thread, returning early.");
				return;
			}

			findnewconnection fnc = new findnewconnection(log, platform, ME, configpath, zone);
			Ret r = fnc.find_new_connection(this, pd.hostname, toremove);
			if (r == null) {
				return;
			} else {
				// could not use this peer due to err or busy. move on to next
				currposition = skiptonextpeer(zone, peerlistcopy);
				log.info("End connection attempt to: " + pd.hostname + " It failed.");
				// no socket could be opened to it (findnewconnection)
				if (r.geterrcode() == ZDefs.ECONNREFUSED) badsocketconnections++;
			}
		}

		// ran out of peers. clear out current position stored in the hashmap
		zonecurrentposition.remove(zone);

		log.info("Exhausted our entire peerlist for this zone: " + zone);
		log.info("toremovesize: " + toremove.size() + " peerlistcopy size: " + peerlistcopy.size());

		// no attempt could even open a socket, the problem is more likely on our end
		// such as the network or a home firewall
		if (badsocketconnections == attempts) {
			log.info("Every connection attempt failed, is your network/wifi up and running?");

			// add our local network subnets to the peerlist for this zone,
			// but don't save them back to the disk
			makefriendswithyoursubnet(zone);
		} else {
			zutils.removepeerlist(zone, toremove);
			addmothershiptopeerlist(zone);
			zutils.savepeerlist(log, platform, configpath, zone);
		}
	}

	// returns 0 or greater if peer accessed is next in the list
	// returns -1 if no more tries left
	private int skiptonextpeer(String zone, ArrayList<peerdefinition> peerlistcopy) {
		int currposition = 0;

		int cp = Utils.safeint(zonecurrentposition.get(zone));
		if (cp == Utils.badstring) {
			// we've never used this peerlist for this zone
			currposition = 0;
		} else if (cp == -1) {
			// we've tried to use this peerlist and went past the end
			currposition = 0;
		} else {
			currposition = cp + 1;
			if (currposition >= peerlistcopy.size()) {
				// there are no more peers to try, signal it with -1
				currposition = -1;
			}
		}

		zonecurrentposition.put(zone, currposition);

		return currposition;
	}

	// we failed to connect to anybody, so add the addresses of the local network
	// subnets we're on to the peer list, in memory only and never shared or saved.
	private void makefriendswithyoursubnet(String zone) {
		log.info("Adding your local network subnets to the peer list.");

		HashSet<String> networksubnetsseen = new HashSet<String>();

		Enumeration<NetworkInterface> nics = zutils.getnetworkinterfaces();
		while (nics.hasMoreElements()) {
			NetworkInterface nic = nics.nextElement();
			log.info("Searching interface: " + nic.getDisplayName() + " " + nic.getName());

			Enumeration<InetAddress> addresses = nic.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if ((address instanceof Inet4Address) == false) {
					continue;
				}

				String myip = address.getHostAddress();
				if (myip.equals(localhost.getHostAddress())) {
					continue;
				}

				int pos = myip.lastIndexOf('.');
				if (pos == -1) {
					// it doesn't look like we're in ip.ip.ip.ip form
					continue;
				}

				String networkpart = myip.substring(0, pos + 1);
				networksubnetsseen.add(networkpart);
			}
		}

		// for each subnet, add its host addresses
		Iterator<String> iter = networksubnetsseen.iterator();
		while (iter.hasNext()) {
			String netmask = iter.next();

			log.debug("Adding " + netmask + " address range 1-254 to peer list for zone: " + zone);

			// devdebugmode uses a smaller range
			int rangestart = 2;
			int rangeend = 255;
			if (Utils.devdebugmode()) {
				rangestart = 150;
				rangeend = 170;
			}

			for (int i = rangestart; i < rangeend; i++) {
				String hostname = netmask + i + ":" + ZDefs.DEFAULT_LISTEN_PORT;

				peerdefinition pd = new peerdefinition();
				pd.hostname = hostname;
				pd.lastseen = new java.util.Date().getTime();
				pd.displayname = zutils.safedisplayname("scanned from local network");
				pd.email = zutils.safeemail("scanned from local network");

				zutils.addpeerlist(zone, pd);
				synchronized (donotshare) {
					donotshare.add(hostname);
				}
				synchronized (donotsave) {
					donotsave.add(hostname);
				}
			}
		}
	}

	private Ret loadpeerlist() {
		HashSet<String> zones = platform.getzonelist(this.log);

		if (platform.iamzendemic()) {
			// the mothership loads the peer list for all zones
			return loadpeerlistallzones();
		}

		Iterator<String> zi = zones.iterator();
		while (zi.hasNext()) {
			String zone = zi.next();
			loadpeerlistzone(zone);
		}

		return null;
	}

	private Ret loadpeerlistallzones() {
		log.debug("Loading peer lists for all zones for iamzendemic.");

		File dir = new File(configpath);
		File[] listOfFiles = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				String fn = file.getName();
				if (fn.toLowerCase(Locale.US).startsWith(platform.getpeerbasefile())) {
					if (zutils.isvalidzone(fn) == false) {
						return false;
					}

					return true;
				}

				return false;
			}
		});

		{
			int nameposition = platform.getpeerbasefile().length() + 1;
			for (int i = 0; i < listOfFiles.length; i++) {
				String fn = Utils.safetrim(listOfFiles[i].getName()).toLowerCase(Locale.US);
				String zone = fn.substring(nameposition);
				if (zone.endsWith(".txt")) {
					zone = zone.substring(0, zone.length() - 4);
				}
				if (zone.length() > 0) {
					log.debug("Scanning for all zone lists, found: " + zone + " in file: " + fn);
					loadpeerlistzone(zone);
					addmothershiptopeerlist(zone);
				}
			}
		}

		return null;
	}

	private Ret loadpeerlistzone(String zone) {
		BufferedReader br = null;

		String filebase = configpath + platform.getpeerbasefile();
		String filename = filebase + "-" + zone + ".txt";

		log.debug("loading peer list for zone: " + zone + " from: " + filename);

		// lines are colon delimited hostname : port : lastseen : display name : email
		File f = new File(filename);
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

			String line = Utils.safetrim(br.readLine());
			// a blank line is skipped as an invalid one; only the end of the file ends the list
			while (line.length() > 0 || br.ready()) {
				if (line.startsWith("#")) {
					line = Utils.safetrim(br.readLine());
					continue; // comment
				}

				String[] parts = line.split(":");
				if (parts.length < 5) {
					line = Utils.safetrim(br.readLine());
					continue; // invalid line
				}

				peerdefinition pd = new peerdefinition();
				pd.hostname = parts[0] + ":" + parts[1];
				pd.lastseen = Utils.lval(parts[2]);
				if (pd.lastseen == Utils.badstring) {
					line = Utils.safetrim(br.readLine());
					continue; // not a valid item, skip
				}

				pd.displayname = zutils.safedisplayname(parts[3]);
				pd.email = zutils.safeemail(parts[4]);

				zutils.addpeerlist(zone, pd);

				line = Utils.safetrim(br.readLine());
			}
		} catch (FileNotFoundException e) {
			zutils.savepeerlist(log, platform, configpath, zone);
		} catch (IOException e) {
			return Ret.r(log, "Unable to read peer file: " + filename + ". Error: " + e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					/* do nothing */
				}
			}
		}

		// sort the zone's peer list
		synchronized (peerlist) {
			zone = zone.toLowerCase(Locale.US);
			ArrayList<peerdefinition> final_zonelist = peerlist.get(zone);
			if (final_zonelist != null) {
				Collections.sort(final_zonelist, new peerdefinition.peerdefinitioncomparitor());
			}
		}

		addmothershiptopeerlist(zone);

		return null;
	}

	// add the mothership to the zone's peer list if it isn't there yet
	private void addmothershiptopeerlist(String zone) {
		String mothership = peerdefinition.getmothership();

		// add mother ship peer definition to existing zone peer list
		peerdefinition mothershippeer = new peerdefinition();
		mothershippeer.hostname = mothership;
		mothershippeer.lastseen = new java.util.Date().getTime();
		mothershippeer.displayname = "galnevan mothership";
		mothershippeer.email = "mothership@mothership.example";

		{
			synchronized (peerlist) {
				zone = zone.toLowerCase(Locale.US);
				ArrayList<peerdefinition> cplist = peerlist.get(zone);
				if (cplist == null) {
					zutils.addpeerlist(zone, mothershippeer);
				} else {
					boolean foundit = false;

					Iterator<peerdefinition> iter = cplist.iterator();
					while (iter.hasNext()) {
						peerdefinition pd = iter.next();
						if (peerdefinition.ismothership(pd)) {
							foundit = true;
							break;
						}
					}

					if (foundit == false) {
						zutils.addpeerlist(zone, mothershippeer);
					}
				}
			}
		}
	}

	private static Object acceptlock = new Object();

	private class acceptnewconnectionrunner implements Runnable {
		private SocketChannel sc = null;

		public acceptnewconnectionrunner(SocketChannel sc) {
			this.sc = sc;
		}

		public void run() {
			try {
				synchronized (acceptlock) {
					log.debug("--- Starting  acceptnewconnection");
					acceptnewconnection(this.sc);
					log.debug("--- Back from acceptnewconnection");
				}
			} catch (Throwable t) {
				String errm = "*:*:*:*:*:* Caught exception in acceptnewconnection thread: " + t.getMessage()
						+ " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t);
				if (log != null) {
					log.error(errm);
				} else {
					System.err.println(errm);
				}
			} finally {
				acceptthreadcounter.decrementAndGet();
			}

			log.debug("Thread ending.");
		}
	}

	private void acceptnewconnection(SocketChannel sc) {
		acceptnewconnection anc = new acceptnewconnection(log, platform, ME, MAX_PEERS, configpath);
		anc.accept_new_connection(this, sc);
	}

	// returns false when the connection should be dropped
	private boolean handleapprequest(peerconnection pc, apppacket cmdpacket) {
		log.debug("Handling application request for command: " + apppacket.getfunctiondisplaytext(cmdpacket));

		if (cmdpacket.function.equals("findnodebroadcast")) {
			appfindnodebroadcast(pc, cmdpacket);
		} else if (cmdpacket.function.equals("startapp")) {
			startapp(pc, cmdpacket);
		} else if (cmdpacket.function.equals("startappok")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if (cmdpacket.function.equals("startapperr")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if (cmdpacket.function.equals("startappbusy")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if(cmdpacket.function.equals("getapproute")) {
			handlegetapproute(pc, cmdpacket);
		} else if(cmdpacket.function.equals("getapprouteok")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if(cmdpacket.function.equals("getapprouteerr")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if(cmdpacket.function.equals("Z")) {
			routepacket(pc, cmdpacket);
		} else if (cmdpacket.function.equals("bye")) {
			// returning false makes runrunner() drop the connection
			return false;
		} else if (cmdpacket.function.equals("zeninfo")) {
			sendzeninfo(pc, cmdpacket);
		} else if (cmdpacket.function.equals("zenextendedinfo")) {
			sendextendedzeninfo(pc, cmdpacket);
		} else if (cmdpacket.function.equals("registerapp")) {
			zutils.registerapp(log, platform, pc, cmdpacket);
		} else if (cmdpacket.function.equals("unregisterallappgroup")) {
			unregisterappgroup(pc, cmdpacket);
		} else {
			log.info("Unsuppported function in handleapprequest: " + cmdpacket.toString());
		}

		return true;
	}

	private void sendzeninfo(peerconnection pc, apppacket cmdpacket) {

		Long reqid = cmdpacket.getlong8("ari");
		if (reqid == null) {
			// no request id to return the response on
			log.error("zen info request with no request_id. not responding.");
			return;
		}

		apppacket p = new apppacket(log, null);
		p.function = "zeninfo";
		p.add("zipc", zutils.gettotalpeercount());
		p.add("zipz", zutils.getlivezonelistcopy().size());
		p.add("ard", reqid);

		Comm c = new Comm(log);
		c.sendpacket(pc, p);
	}

	private void sendextendedzeninfo(peerconnection pc, apppacket cmdpacket) {
		Long reqid = cmdpacket.getlong8("ari");
		if (reqid == null) {
			// no request id to return the response on
			log.error("zen info request with no request_id. not responding.");
			return;
		}

		apppacket p = new apppacket(log, null);
		p.function = "zenextendedinfo";

		HashSet<String> zones = zutils.getlivezonelistcopy();

		{
			int zoneindex = 0;
			Iterator<String> ziter = zones.iterator();
			while (ziter.hasNext()) {
				zoneindex++;
				String zone = ziter.next();
				p.add("zeiz" + "-" + zoneindex, zone);

				ArrayList<peerconnection> pcs = zutils.getliveconnectionscopy(zone);

				int peerindex = 0;
				Iterator<peerconnection> piter = pcs.iterator();
				while (piter.hasNext()) {
					peerindex++;
					peerconnection tmppc = piter.next();

					p.add("zeizpd" + "-" + zoneindex + "-" + peerindex, tmppc.displayname);
					p.add("zeizpe" + "-" + zoneindex + "-" + peerindex, tmppc.email);
					p.add("zeizpct" + "-" + zoneindex + "-" + peerindex, tmppc.connectedtime);
					p.add("zeizpci" + "-" + zoneindex + "-" + peerindex, tmppc.connectionincoming);
				}
			}
		}
		p.add("ard", reqid);

		Comm c = new Comm(log);
		c.sendpacket(pc, p);
	}

	private Ret unregisterappgroup(peerconnection pc, apppacket cmdpacket) {
		Ret r = null;

		// this packet is recognized when received and coming back
		Long reqid = cmdpacket.getlong8("ari");
		if (reqid == null) {
			r = Ret.r(log, "unregisterappgroup: request with no request_id. not responding.");
			return r;
		}

		// get parameters identifying application
		String appname = cmdpacket.getstringn("an");
		if (appname.length() == 0) {
			r = Ret.r(log, "unregisterappgroup: app name missing from app packet.");
			return r;
		}

		// prepare response packet
		apppacket p = new apppacket(log, null);
		p.add("ard", reqid);
		p.function = "unregisterallappgroupresponse";

		// the response carries the error message, empty on success
		appregistration ar = new appregistration(log, platform);
		r = ar.unregisterapplicationgroup(appname);
		if (r == null) {
			p.add("em", "");
		} else {
			p.add("em", r.geterrmsg());
		}

		Comm c = new Comm(log);
		c.sendpacket(pc, p);

		return r;
	}

	// peer zen request, returns false when the connection should be dropped
	private boolean handlezenrequest(peerconnection pc, apppacket cmdpacket) {
		log.debug("Handling zen request for command: " + cmdpacket.toString());

		if (cmdpacket.function.equals("getpeerinfo")) {
			zutils.sendpeerinfo(log, ME, pc, cmdpacket);
		} else if (cmdpacket.function.equals("ping")) {
			sendpingack(pc, cmdpacket);
		} else if (cmdpacket.function.equals("getpeerinforesponse")) {
			zutils.storepeerinfo(pc, cmdpacket);
		} else if (cmdpacket.function.equals("sharepeerlist")) {
			receivepeerlist(pc, cmdpacket);
		} else if (cmdpacket.function.equals("pingack")) {
			// do nothing
		} else if (cmdpacket.function.equals("bye")) {
			// returning false makes runrunner() drop the connection
			return false;
		} else if (cmdpacket.function.equals("findnodebroadcast")) {
			// check the app registration list and re-broadcast the packet out
			// to our peers if it's still valid and we've never seen it.
			zenfindnodebroadcast(pc, cmdpacket);
		} else if (cmdpacket.function.equals("findnodebroadcastresponse")) {
			zenfindnodebroadcastresponse(pc, cmdpacket); // send response back out on reverse route
		} else if (cmdpacket.function.equals("startapp")) {
			startapp(pc, cmdpacket);
		} else if (cmdpacket.function.equals("startappok")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if (cmdpacket.function.equals("startapperr")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if (cmdpacket.function.equals("startappbusy")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if(cmdpacket.function.equals("getapproute")) {
			handlegetapproute(pc, cmdpacket);
		} else if(cmdpacket.function.equals("getapprouteok")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if(cmdpacket.function.equals("getapprouteerr")) {
			routepacket(pc, cmdpacket); // send this to origin client
		} else if(cmdpacket.function.equals("Z")) {
			routepacket(pc, cmdpacket);
		} else {
			log.info("Unsuppported function in handlezenrequest: " + cmdpacket.toString());
		}

		return true;
	}

	private void receivepeerlist(peerconnection pc, apppacket cmdpacket) {
		String peerlist = "";
		String[] parts = new String[0];

		log.info("Receiving peer list...");

		peerlist = cmdpacket.getstringn("pl").trim();
		if (peerlist.length() > 0) {
			parts = peerlist.split(Utils.regexify(FindPeers.delim), -1);

			if (parts.length % 2 != 0) {
				log.error("Sanity failure, invalid peer list: " + peerlist);
				return;
			}
		} else {
			log.debug("Received empty peer list.");
		}

		HashSet<String> zones = platform.getzonelist(this.log);

		int index = 0;
		while (index < parts.length) {
			String zone = parts[index];
			index++;
			// value is pipe escaped serialized peer list
			String zoneprotocolitem = Utils.unescapepipe(parts[index]);
			index++;

			ArrayList<peerdefinition> pdser = zutils.unserializepeerlist(zoneprotocolitem);

			if (zones.contains(zone) == true) {
				Iterator<peerdefinition> iter = pdser.iterator();
				while (iter.hasNext()) {
					peerdefinition pd = iter.next();
					zutils.addpeerlist(zone, pd);
				}
			}

			zutils.savepeerlist(log, platform, configpath, zone); // zone is required
		}

		log.info("Done receiving peer list, sending ack.");
		// send ack so requester knows we're done
		Long reqid = cmdpacket.getlong8("zri");
		if (reqid == null) {
			log.debug("Expected share_peer_list with req_id but it's missing. not sending ack.");
			return;
		}

		apppacket p = new apppacket(log, null);
		p.function = "sharepeerlistresponse";
		p.add("zrd", reqid);

		Comm c = new Comm(log);
		c.sendpacket(pc, p);

		log.info("Done sending ack.");
	}

	private Ret sendpingack(peerconnection pc, apppacket cmdpacket) {
		String displayname = cmdpacket.getstringn("dn");
		String email = cmdpacket.getstringn("em");
		Long reqid = cmdpacket.getlong8("zri");
		if (reqid == null) {
			// no request id, ack with 0
			reqid = 0L;
		}
		log.debug("Ping from: " + displayname + "(" + email + ")");

		apppacket p = new apppacket(log, null);
		p.function = "pingack";
		p.add("zrd", reqid);

		Comm c = new Comm(log);
		return c.sendpacket(pc, p);
	}

	// a start app request: route it on if there's route left, otherwise
	// we're the last stop and start the application ourselves
	private Ret startapp(peerconnection pc, apppacket cmdpacket) {
		log.debug("Handling start app request: " + cmdpacket.toString());

		Ret r = null;

		String route = cmdpacket.getstringn("RO");
		if (route.length() > 0) {
			log.debug("route is not empty, routing start app packet to: " + route);
			r = routepacket(pc, cmdpacket);
			return r;
		}

		log.debug("route is empty, we're the last stop. Starting app.");

		// we are the last stop
		String gotfromzenuid = cmdpacket.getstringn("ZU");
		if (gotfromzenuid.length() == 0) {
			r = Ret.r(log, "In startapp, we are at the end of the route, but there's no zenuid.");
			return r;
		}

		if (gotfromzenuid.equals(ME.zenuid) == false) {
			r = Ret.r(log, "In startapp, we are at the end of the route, but we are not the intended zenuid: "
					+ gotfromzenuid + " Our zenuid: " + ME.zenuid);
			return r;
		}

		String gotfromroutebackcsv = cmdpacket.getstringn("RB");
		if (gotfromroutebackcsv.length() == 0) {
			r = Ret.r(log,
					"In startapp, we are at the end of the route, but there's no routeback to pass to the app. cmdpacket: "
							+ cmdpacket.toString());
			return r;
		}

		r = null;

		gotfromroutebackcsv = zutils.addrouteback(log, pc, cmdpacket);

		Long startappreqid = Utils.safelong(cmdpacket.getlong8("ari"));
		if (startappreqid.longValue() == Utils.badstring) {
			r = Ret.r(log,
					"In startapp, we are at the end of the route, but there's no request_id to pass to the app. cmdpacket: "
							+ cmdpacket.toString());
			return r;
		}

		appregistration ar = new appregistration(log, platform);

		// find application in application registration
		String in_appname = cmdpacket.getstringn("an");
		String in_groupname = cmdpacket.getstringn("gn");

		if (in_appname.length() == 0) {
			r = Ret.r(log,
					"In startapp, we are at the end of the route, but there's no appname to look up with app definition with. cmdpacket: "
							+ cmdpacket.toString());
			return r;
		}

		String in_displayname = Utils.safetrim(cmdpacket.getstring("dn"));
		if (in_displayname.length() == 0) {
			r = Ret.r(log, "In startapp, client didn't send displayname. cmdpacket: " + cmdpacket.toString());
			return r;
		}

		String in_email = Utils.safetrim(cmdpacket.getstring("em"));
		if (in_email.length() == 0) {
			r = Ret.r(log, "In startapp, client didn't send email. cmdpacket: " + cmdpacket.toString());
			return r;
		}

		String in_clientzenuid = cmdpacket.getstringn("czu");
		if (in_clientzenuid.length() == 0) {
			r = Ret.r(log, "In startapp, client didn't send their zenuid. cmdpacket: " + cmdpacket.toString());
			return r;
		}
		
		log.info("Got good start app request from: "
				+ in_displayname + " " + in_email + " ZUID: " + in_clientzenuid
				+ " for app: " + in_appname + " for groupname: " + in_groupname);

		liveapplication la = new liveapplication();
		la.appname = in_appname;
		la.groupname = in_groupname;

		r = ar.getappdefinition(la);
		if (r != null) {
			// get app definition got error
			return r;
		}

		// only allow one app start per throttle period
		r = checkstartappthrottle(pc, cmdpacket, la, startappreqid, gotfromroutebackcsv);
		if(r != null) {
			return r;
		}

		String[] args = new String[7];
		args[0] = platform.getbasestoragedirectory();
		args[1] = la.groupname;
		args[2] = gotfromroutebackcsv;
		args[3] = "" + startappreqid; // caution string vs long
		args[4] = in_displayname;
		args[5] = in_email;
		args[6] = in_clientzenuid;

		log.debug("Executing cmdline app: [" + Utils.unsplit(la.execute) + " " + Utils.unsplit(args) + " " + la.executeparams + "]");
		r = platform.start_application(log, la.execute, args, la.executeparams);

		return r;
	}

	private GregorianCalendar laststartapptime = null;

	// returns null if the app may be started.
	// otherwise sends a busy response back to the client and returns an error.
	private Ret checkstartappthrottle(peerconnection pc, apppacket cmdpacket, liveapplication la,
			Long startappreqid, String gotfromroutebackcsv) {
		int minseconds = platform.get_start_app_throttle_minimum_seconds();
		log.debug("Checking the start_app throttle. Timeout before allowing start is " + minseconds + " seconds.");

		synchronized (this) {
			if (zutils.timedout(laststartapptime, minseconds) == true) {
				// okay to allow server start
				laststartapptime = new GregorianCalendar();
				return null;
			}
		}

		log.debug("Throttle time has not passed, returning start_app_busy to client.");

		node n = new node(log, ME.displayname, ME.email, ME.zenuid, 300);

		int pos = gotfromroutebackcsv.indexOf(ZDefs.delim);
		if (pos != -1) {
			// favored route starts with the next routeid who will receive our response,
			// so not including ourselves
			gotfromroutebackcsv = gotfromroutebackcsv.substring(pos + 1);
		}
		n.favoredroute = gotfromroutebackcsv;

		AppConnection clientpc = new AppConnection(log, pc);
		String appgroupname = la.groupname;

		zutils.serverreturnstartresponse(log, clientpc, n, appgroupname, startappreqid.longValue(),
				"startappbusy",
				"Too many requests to start a server in too short a time, please wait and try again.",
				null);
		return Ret.r(log, "Too many requests to start a server in too short a time, sending back busy response.");
	}

	// a client asks for the route to an application connected to this zen server.
	// route it on if there's route left, otherwise answer with the route or an error.
	private Ret handlegetapproute(peerconnection pc, apppacket cmdpacket) {
		Ret r = null;

		AppConnection clientconn = new AppConnection(log, pc);
		log.debug("Handling get app route request: " + cmdpacket.toString());

		String route = cmdpacket.getstringn("RO");
		if (route.length() > 0) {
			log.debug("route is not empty, routing get app route packet to: " + route);
			r = routepacket(pc, cmdpacket);
			return r;
		}

		String appname = cmdpacket.getstringn("an");
		if(appname.length() == 0) {
			r = Ret.r(log, "In getapproute, we are at the end of the route, but there's no appname to look up with app definition with. cmdpacket: "
							+ cmdpacket.toString());
			return r;
		}
		
		log.debug("route is empty, we're the last stop. Finding route to zen application: " + appname);

		String gotfromzenuid = cmdpacket.getstringn("ZU");
		if (gotfromzenuid.length() == 0) {
			r = Ret.r(log, "In getapproute, we are at the end of the route, but there's no zenuid.");
			return r;
		}

		if (gotfromzenuid.equals(ME.zenuid) == false) {
			r = Ret.r(log, "In getapproute, we are at the end of the route, but we are not the intended zenuid: "
					+ gotfromzenuid + " Our zenuid: " + ME.zenuid);
			return r;
		}

		String gotfromroutebackcsv = cmdpacket.getstringn("RB");
		if (gotfromroutebackcsv.length() == 0) {
			r = Ret.r(log,
					"In getapproute, we are at the end of the route, but there's no routeback to pass to the app. cmdpacket: "
							+ cmdpacket.toString());
			return r;
		}

		r = null;

		Long startappreqid = Utils.safelong(cmdpacket.getlong8("ari"));
		if (startappreqid.longValue() == Utils.badstring) {
			r = Ret.r(log,
					"In getapproute, we are at the end of the route, but there's no request_id to send the response back with. cmdpacket: "
							+ cmdpacket.toString());
			return r;
		}

		appregistration ar = new appregistration(log, platform);

		String in_displayname = Utils.safetrim(cmdpacket.getstring("dn"));
		if (in_displayname.length() == 0) {
			r = Ret.r(log, "In getapproute, client didn't send displayname. cmdpacket: " + cmdpacket.toString());
			return r;
		}

		String in_email = Utils.safetrim(cmdpacket.getstring("em"));
		if (in_email.length() == 0) {
			r = Ret.r(log, "In getapproute, client didn't send email. cmdpacket: " + cmdpacket.toString());
			return r;
		}

		String in_clientzenuid = cmdpacket.getstringn("czu");
		if (in_clientzenuid.length() == 0) {
			r = Ret.r(log, "In getapproute, client didn't send their zenuid. cmdpacket: " + cmdpacket.toString());
			return r;
		}
		
		log.info("Got good getapproute request from: "
				+ in_displayname + " " + in_email + " ZUID: " + in_clientzenuid
				+ " for app: " + appname);

		liveapplication la = new liveapplication();
		la.appname = appname;
		la.groupname = null; // look up by appname only

		r = ar.getappdefinition(la);
		if (r != null) {
			// found no local instance here, sending error response back
			node n = new node(log, ME.displayname, ME.email, ME.zenuid, 300);
			n.favoredroute = gotfromroutebackcsv;

			return zutils.serverreturnstartresponse(log, clientconn, n, Utils.safetrim(la.groupname),
					startappreqid.longValue(), "getapprouteerr",
					"Unable to find application named: " + appname + " attached to this zen server. cmdpacket:"
							+ cmdpacket.toString(),
					null);
		}

		node n = new node(log, ME.displayname, ME.email, ME.zenuid, 300);
		n.favoredroute = gotfromroutebackcsv;

		peerconnection routhere = findpeerconnectionforliveapplication(appname, null);
		if(routhere == null) {
			//application can't be found on the network
			return zutils.serverreturnstartresponse(log, clientconn, n, la.groupname,
					startappreqid.longValue(), "getapprouteerr", "Application named: "+appname+" is no longer " +
					"connected to the zen network.", null);
		}

		// send back the routeid of the application's connection
		return zutils.serverreturnstartresponse(log, clientconn, n, la.groupname,
				startappreqid.longValue(), "getapprouteok", null,
				routhere.routeid);		
	}

	// send the packet on to the next hop of its route
	private Ret routepacket(peerconnection pc, apppacket cmdpacket) {
		Ret r = null;

		log.debug("Routing packet: " + cmdpacket.toString());

		// add the connection it came in on to the route back
		zutils.addrouteback(log, pc, cmdpacket);

		String route = cmdpacket.getstringn("RO");
		if (route.length() == 0) {
			// this should never happen
			r = Ret.r(log, "No route field found in packet to get next route hop from.");
			return r;
		}

		log.debug("Existing route out: " + route);

		// take the next hop off the front of the route path
		String routepathout = route;

		int pos = routepathout.indexOf(ZDefs.delim);
		if (pos != -1) {
			route = routepathout.substring(0, pos);
			routepathout = routepathout.substring(pos + 1);

			// update route path
			cmdpacket.add("RO", routepathout);
			log.debug("Updated route out: " + routepathout);
		} else {
			route = routepathout;
			routepathout = "";

			// update route path - to final out
			cmdpacket.add("RO", routepathout);
			log.debug("Updated route out: no more route paths");
		}

		// send packet out on to its destination
		peerconnection conn = null;
		synchronized(liveconnectionsbyid) {
			conn = liveconnectionsbyid.get(route);
			if(conn == null) {
				r = Ret.r(log, "No peer by this routeid (" + route + ") found in our live connections list. Dropping packet: " + cmdpacket);
				
				// the sending connection is not removed, the packet is only dropped
				
				log.debug("Available live connection routes:");
				if(liveconnectionsbyid.size() == 0) {
					log.debug("No live connections to route to.");
				}
				else {
					Iterator<String> it = liveconnectionsbyid.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						peerconnection tmppc = liveconnectionsbyid.get(key);
						log.debug("route: " + tmppc.routeid + " displayname: " + tmppc.displayname + (tmppc.isapplication ? " appname: " + tmppc.appname : ""));
					}
				}
				
				return r;
			}
		}

		Comm c = new Comm(log);
		r = c.sendpacket(conn, cmdpacket);

		return r;
	}

	private Ret zenfindnodebroadcastresponse(peerconnection pc, apppacket cmdpacket) {
		return this.routepacket(pc, cmdpacket);
	}

	// answer a find node broadcast along its route back
	private void sendbroadcastreply(peerconnection pc, apppacket cmdpacket) {
		String bid = cmdpacket.getstringn("bid");
		if (bid.length() == 0) {
			log.error("Broadcast ID not found trying to generate a response to a broadcast request from: "
					+ pc.getdisplaystring());
			return;
		}

		log.debug("Sending a broadcast reply for bid: " + bid + " via: " + pc.getdisplaystring());

		apppacket appack = new apppacket(log, null);
		appack.function = "findnodebroadcastresponse";
		appack.add("bid", bid);
		appack.add("ZU", platform.getUID(log));
		appack.add("dn", ME.displayname);
		appack.add("em", ME.email);

		String routebackcsv = cmdpacket.getstringn("RB");
		if (routebackcsv.length() == 0) {
			log.error("routeback not found trying to generate a response to broadcast request id " + bid
					+ " from: " + pc.getdisplaystring());
			return;
		}

		// the broadcast's route back becomes the reply's route out
		appack.add("RO", routebackcsv);

		Comm c = new Comm(log);
		c.sendpacket(pc, appack);
	}

	// handle find node broadcast from peers
	private void zenfindnodebroadcast(peerconnection pc, apppacket cmdpacket) {
		log.debug("Got find node broadcast request from peer: " + pc.getdisplaystring() + " packet: " + cmdpacket.toString());

		// check to see if we have the app in our app registration list and the group
		appregistration ar = new appregistration(log, platform);

		// find application in application registration
		String in_appname = cmdpacket.getstringn("an");
		String in_groupname = cmdpacket.getstringn("gn");

		log.debug("Looking through registration list for app/group " + in_appname + "/" + in_groupname);

		if (in_appname.length() > 0) {
			liveapplication la = new liveapplication();
			la.appname = in_appname;
			la.groupname = in_groupname;

			if(ar.isthisappregistered(la) == true) {
				log.debug("We have this app and group registered here: " + la.toString());
				sendbroadcastreply(pc, cmdpacket);
			}
			else {
				log.debug("We did not find a match for this app and group: " + la.toString());
			}
		}

		process_broadcast_req(pc, cmdpacket);
	}

	private void appfindnodebroadcast(peerconnection pc, apppacket cmdpacket) {
		log.debug("Got find node broadcast request from application.  packet: " + cmdpacket.toString());

		// an application's broadcast goes to our own zones
		cmdpacket.add("bz", zutils.serializehashset(this.ME.zones));

		process_broadcast_req(pc, cmdpacket);
	}

	// validate a broadcast request and forward it to our peers in its zones.
	// broadcast ids are remembered for 5 minutes so a broadcast is only handled once.
	private void process_broadcast_req(peerconnection pc, apppacket cmdpacket) {
		// if bt > now + 6 min, then skip (expiry too far in the future)
		// if bt < now then skip, too old
		// if bh < 1, then skip (bh goes down by 1 each hop)
		// if bh > 45 then skip
		// if no bz, then skip (no zones to send to given)
		// if bid not provided, then skip
		// if bid in memory, then skip (already processed)
		// add bid to memory

		Long ttl = cmdpacket.getlong8("bt");
		if (ttl == null) {
			log.debug("Dropping broadcast packet, no ttl.");
			return;
		}

		GregorianCalendar gc = new GregorianCalendar();
		if (gc.getTimeInMillis() > ttl.longValue()) {
			log.debug("Dropping broadcast packet, it's too old.");
			return;
		}

		gc.add(Calendar.SECOND, 6 * 60);
		if (ttl.longValue() > gc.getTimeInMillis()) {
			Date xd = new Date(ttl.longValue());
			log.debug("Dropping broadcast packet, the expiry time is too far in the future: "
					+ Utils.getdisplayabledate(xd));
			return;
		}

		Integer bh = cmdpacket.getint4("bh");
		if (bh == null) {
			log.debug("Dropping broadcast packet, no hops count.");
			return;
		}

		if (bh == null || bh.intValue() < 1) {
			log.debug("Dropping broadcast packet, too many hops.");
			return;
		}

		if (bh.intValue() > 45) {
			log.debug("Dropping broadcast packet, way too many hops left: " + bh);
			return;
		}

		String bz = cmdpacket.getstringn("bz");
		if (bz.length() == 0) {
			log.debug("Dropping broadcast packet, no zone list.");
			return;
		}

		HashSet<String> zones = zutils.unserializehashset(bz);

		String bid = cmdpacket.getstringn("bid");
		if (bid.length() == 0) {
			log.debug("Dropping broadcast packet, no broadcast id.");
			return;
		}

		synchronized (handled_broadcasts) {
			if (handled_broadcasts.containsKey(bid) == true) {
				log.debug("Dropping broadcast packet, we've seen it already.");
				return;
			}

			handled_broadcasts.put(bid, new GregorianCalendar().getTimeInMillis());
		}
		
		// don't forward for a peer that sent more than the allowed number of
		// broadcasts in the flood check period
		
		synchronized(flood_check_peer_broadcasts) {
			ArrayList<Long> times = flood_check_peer_broadcasts.get(pc);
			if(times != null) {
				if(times.size() >= ZDefs.BROADCAST_FLOOD_CHECK_REQUESTS) {
					log.debug("Flood check: we got more than " + ZDefs.BROADCAST_FLOOD_CHECK_REQUESTS + " requests in "
						+ ZDefs.BROADCAST_FLOOD_CHECK_TIMEOUT_SECONDS + " seconds from "
						+ pc.getdisplaystring() + ". Not forwarding broadcast request.");
					return;
				}				
			}
			else {
				times = new ArrayList<Long>();
				flood_check_peer_broadcasts.put(pc, times);
			}
			
			times.add(new GregorianCalendar().getTimeInMillis());
		}
		
		bh = bh - 1;
		cmdpacket.add("bh", bh);

		log.debug("Processing broadcast request from route_id: " + pc.routeid + ": " + pc.toString());

		// put the sender's routeid at the front of RB so replies can find the way back
		String routeback = cmdpacket.getstringn("RB");
		log.debug("existing routeback: " + routeback);

		String nextroutebackcsv = "";
		if (routeback.length() == 0) {
			nextroutebackcsv = pc.routeid;
		} else {
			nextroutebackcsv = pc.routeid + delim + routeback;
		}
		log.debug("new routeback going to everybody in zone: " + nextroutebackcsv);
		cmdpacket.add("RB", nextroutebackcsv);

		// zones can overlap in our peer list, so keep track of who already got it
		HashSet<peerconnection> pcs = new HashSet<peerconnection>();

		Iterator<String> ziter = zones.iterator();
		while (ziter.hasNext()) {
			String myzone = ziter.next();
			log.debug("Forwarding broadcast to zone: " + myzone);
			broadcast_out(pc, cmdpacket, myzone, pcs);
		}
	}

	// send the broadcast to every peer in the zone except the sender and those already sent to
	private void broadcast_out(peerconnection src_pc, apppacket cmdpacket, String zone,
			HashSet<peerconnection> super_unique) {
		ArrayList<peerconnection> pcs = zutils.getliveconnectionscopy(zone);

		// we don't participate in this zone, we don't forward
		if ((platform.iamzendemic() == false) && (ME.zones.contains(zone) == false)) {
			log.debug("We do not participate in this zone, not forwarding.");
			return;
		}

		if (pcs.size() == 0) {
			log.debug("We participate in this zone but have no peers to forward to.");
			return;
		}

		for (int k = 0; k < pcs.size(); k++) {
			peerconnection pc = pcs.get(k);

			// don't send it back to where it came from
			if (pc != src_pc) {
				if (super_unique.contains(pc) == false) {
					super_unique.add(pc);

					log.debug("Forwarding broadcast request: " + cmdpacket.toString() + " to "
							+ pc.getdisplaystring());

					Comm c = new Comm(log);
					c.sendpacket(pc, cmdpacket);
				}
			}
		}
	}

	private static HashSet<peerconnection> getliveapplicationscopy() {
		HashSet<peerconnection> copy;

		synchronized (liveapplications) {
			copy = new HashSet<peerconnection>(liveapplications.keySet());
		}

		return copy;
	}

	// find the connection of a live application by appname, and by groupname if given
	private peerconnection findpeerconnectionforliveapplication(String in_appname, String in_groupname) {
		synchronized (liveapplications) {
			in_groupname = Utils.safetrim(in_groupname).toLowerCase(Locale.US);

			Iterator<peerconnection> iter = liveapplications.keySet().iterator();
			while (iter.hasNext()) {
				peerconnection pc = iter.next();

				liveapplication la = liveapplications.get(pc);
				if (la == null) {
					continue;
				}

				// if group wasn't specified for compare, return the first connection
				// relavent to the appname
				boolean groupnameok = false;
				if (in_groupname.length() > 0) {
					// we have something to compare against
					String my_groupname = Utils.safetrim(la.groupname).toLowerCase(Locale.US);
					if (my_groupname.length() > 0) {
						// if I'm not in this group, don't compare appname
						if (in_groupname.equals(my_groupname) == false) {
							continue;
						}

						// we are in the same group, okay to compare appname to see if we're a good match
						groupnameok = true;
					}
				} else {
					// no group asked for, any group will do
					groupnameok = true;
				}

				if (la.appname.equals(in_appname) && groupnameok) {
					return pc;
				}
			}

			return null;
		}
	}

	private static HashSet<String> getzonelistcopy(peerconnection pc) {
		HashSet<String> copy;

		synchronized (peerlist) {
			copy = new HashSet<String>(pc.zones);
		}

		return copy;
	}

	public void exitwhenyoucan() {
		switch (startmode) {
		case mode_find:
			log.debug("Setting exit flag for findpeers");
			break;
		case mode_runqueue:
			log.debug("Setting exit flag for runqueue");
			break;
		case mode_listensocket:
			log.debug("Setting exit flag for listensocket");
			break;
		}

		this.shouldexit = true;

		if (childthread != null) {
			log.debug("Calling interrupt on threadid: " + childthread.getId());
			childthread.interrupt();
		} else {
			log.debug("childthread not set, not calling interrupt.");
		}
	}
}
