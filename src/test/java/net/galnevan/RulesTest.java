/*
 * Unit tests that check PlatformJava, zutils, Packet, apppacket, appregistration and FindPeers
 * against files in a fresh JUnit temporary directory. Each test first calls platform(), which sets
 * the static Platform.cmdlineparams and then builds a PlatformJava. Passing the temp directory as
 * the first parameter makes its galnevan subfolder the home of the prefs, zones, blacklist,
 * registered apps and saved peers. Files are seeded with Nodes.write, then checked either through
 * the platform's getters or by reading them back with Nodes.read.
 */
package net.galnevan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: command line, prefs, zones and blacklist files, packets, app
 * registration and the saved peer list.
 */
class RulesTest {
	/**
	 * The one logger handed to every platform, packet, registration and listener object built
	 * here.
	 */
	IOLogger log = new IOLogger("stdout", 0, "test");
	/**
	 * JUnit injects a new empty directory for each test, so no test sees files left by another.
	 */
	@TempDir
	File base;

	/**
	 * The parameters are static on Platform, so they stay in force for later getparam and hasparam
	 * calls until the next platform() call replaces them.
	 */
	PlatformJava platform(String... args) {
		Platform.cmdlineparams = args;
		return new PlatformJava(log);
	}

	/**
	 * A path under base/galnevan, the folder these tests expect the platform to use when base is
	 * its first parameter.
	 */
	File file(String name) {
		return new File(base, "galnevan/" + name);
	}

	@Test
	void commandLineParametersSkipFlagsAndBlanks() {
		// Of the four entries, the flag and the blank are passed over when numbering. The padded
		// path is trimmed into parameter 1 and host becomes parameter 2. Parameter 3 comes back as
		// an empty string rather than failing, while paramlength still reports 3.
		platform("-stdout", "", " /base ", "host");
		assertEquals("/base", Platform.getparam(1));
		assertEquals("host", Platform.getparam(2));
		assertEquals("", Platform.getparam(3));
		assertTrue(Platform.hasparam("-stdout"));
		assertFalse(Platform.hasparam("-debug"));
		assertEquals(3, Platform.paramlength());
	}

	@Test
	void prefsStartWithDefaultsThenTheFileAndTheSettersOverride() throws Exception {
		PlatformJava p = platform(base.getPath());
		file("").mkdirs();
		// Writes a prefs file of defaults, which the loop below checks key by key.
		zutils.initialzenconfigsetup(p, log);
		String written = Nodes.read(file("galnevan.prefs"));
		for (String key : Arrays.asList("listenport=1123", "minconnections=2", "maxconnections=25", "iamzendemic=N", "consoleport=1122", "oldpeercutoffdays=7", "displayname=", "emailaddress=")) {
			assertTrue(written.contains(key), key + " in " + written);
		}

		// The unparsable maxconnections=x leaves the maximum at its default of 25. The empty
		// emailaddress still yields a non-empty address, and iamzendemic=true reads as true.
		Nodes.prefs(base, "pn", 2000, "127.0.0.1:2001", "emailaddress=", "maxconnections=x", "iamzendemic=true");
		// A new platform so that the prefs just written are read from disk again.
		p = platform(base.getPath());
		assertEquals(2000, p.getlistenport());
		assertEquals("pn", p.getdisplayname());
		assertEquals(1, p.getminpeersperzone());
		assertEquals(25, p.getmaxpeers());
		assertTrue(p.getemail().length() > 0);
		assertTrue(p.iamzendemic());
		assertEquals("127.0.0.1:2001", p.forceconnect().hostname);
		assertEquals(ZDefs.CONSOLE_PORT, p.getconsoleport());

		// The setters change the running values and rewrite the prefs file; the old displayname
		// survives that rewrite.
		p.setport(2100);
		p.setdebugging(true);
		assertEquals(2100, p.getlistenport());
		assertTrue(p.getdebugging());
		assertTrue(Nodes.read(file("galnevan.prefs")).contains("listenport=2100"));
		assertTrue(Nodes.read(file("galnevan.prefs")).contains("displayname=pn"));
	}

	@Test
	void aShorterSaveLeavesNoTailOfTheOldFile() throws Exception {
		PlatformJava p = platform(base.getPath());
		// Two long lines are replaced by a single short zone. The exact set {"z"} read back shows
		// no bytes of the longer old content remain.
		Nodes.write(file("zones"), "first.long.zone.name=", "second.long.zone.name=");
		p.savezonelist(log, new HashSet<String>(Arrays.asList("z")));
		// A null Ret means the read succeeded; getzonelist then returns what was loaded.
		assertNull(p.getzonelistfromdisk(log));
		assertEquals(new HashSet<String>(Arrays.asList("z")), p.getzonelist(log));
	}

	@Test
	void zonesAreValidatedAndDefaultToGalnevan() throws Exception {
		PlatformJava p = platform(base.getPath());
		// Good.Zone is kept in lower case and bad*zone is dropped, yet the read still reports no
		// error.
		Nodes.write(file("zones"), "Good.Zone=", "bad*zone=");
		assertNull(p.getzonelistfromdisk(log));
		assertEquals(new HashSet<String>(Arrays.asList("good.zone")), p.getzonelist(log));
		// A file holding only a comment leaves no zones, so the list falls back to galnevan.
		Nodes.write(file("zones"), "# nothing here");
		p.getzonelistfromdisk(log);
		assertEquals(new HashSet<String>(Arrays.asList("galnevan")), p.getzonelist(log));
	}

	@Test
	void aBlacklistedAddressIsMatchedAsWritten() throws Exception {
		PlatformJava p = platform(base.getPath());
		Nodes.write(file("galnevan.blacklistedip"), "10.1.2.3=");
		assertTrue(p.blacklistedip(log, InetAddress.getByName("10.1.2.3")));
		assertFalse(p.blacklistedip(log, InetAddress.getByName("10.1.2.4")));
	}

	@Test
	void packetsRoundTripEveryTypeAndNeedTheRightPassword() {
		Packet p = new Packet(log);
		p.function = "fn";
		// A value full of separator and escape characters, to show they survive the round trip.
		p.add("s", "a|b=c\\d");
		p.add("i", 42);
		p.add("l", 1L << 40);
		p.add("b", true);
		p.add("d", new Date(1234567));
		p.add("a", new byte[] {1, -1, 0});
		// A name containing = is not stored, which is why six entries come back below.
		p.add("bad=name", "dropped");
		p.blob = new byte[] {9, 8, 7};
		Packet back = new Packet(log, p.serialize_data());
		assertNull(back.unserialize_data());
		assertEquals("fn", back.function);
		assertEquals("a|b=c\\d", back.getstring("s"));
		assertEquals(42, back.getint4("i"));
		assertEquals(1L << 40, back.getlong8("l"));
		assertTrue(back.getboolean("b"));
		assertEquals(new Date(1234567), back.getdate("d"));
		assertArrayEquals(new byte[] {1, -1, 0}, back.getbytearray("a"));
		assertArrayEquals(new byte[] {9, 8, 7}, back.blob);
		assertEquals(6, back.datapile.size());
		// The typed getters check the entry's type, so asking for the int i as a string gives
		// null.
		assertNull(back.getstring("i"));
		assertTrue(back.expectfunction("other").geterrmsg().contains("Expected other got fn"));

		apppacket secret = new apppacket(log, "grouppw");
		secret.function = "hello";
		secret.add("msg", "inside");
		byte[] wire = secret.serialize(log);
		apppacket right = new apppacket(log, "grouppw", wire);
		assertNull(right.unserialize());
		assertEquals("inside", right.getstring("msg"));
		// With the wrong password the function name must not be recovered. The Ret may be null,
		// but if one is given it must carry the mismatch marker.
		apppacket wrong = new apppacket(log, "otherpw", wire);
		Ret r = wrong.unserialize();
		assertNotEquals("hello", wrong.function);
		if (r != null) assertTrue(r.geterrmsg().startsWith(ZDefs.GROUP_PASSWORD_MISMATCH_MARKER));
		// what decrypts but doesn't expand was sealed with another password
		ArrayList<byte[]> sealed = new ArrayList<byte[]>();
		// Seals bytes that were never compressed. The packet then decrypts with the right password
		// but cannot expand, and that case is also reported as a mismatch.
		assertNull(zutils.encrypt(log, "not compressed".getBytes(), "grouppw", new byte[0], sealed));
		assertTrue(new apppacket(log, "grouppw", sealed.get(0)).unserialize().geterrmsg().startsWith(ZDefs.GROUP_PASSWORD_MISMATCH_MARKER));
		// about one wrong password in 256 decrypts without expanding; the packet is still read with the right one after it
		int tries = 0;
		apppacket tried;
		Ret miss;
		// Tries up to 100000 wrong passwords until one hits the decompress failure. Resetting the
		// password then still reads the packet, so a failed unserialize leaves it readable.
		do {
			tried = new apppacket(log, "otherpw" + tries++, wire);
			miss = tried.unserialize();
		} while (tries < 100000 && (miss == null || miss.geterrmsg().contains("Unable to decompress") == false));
		tried.setgrouppw("grouppw");
		assertNull(tried.unserialize());
		assertEquals("inside", tried.getstring("msg"));

		// an empty password and one of non-ASCII characters make keys too
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// Each password both seals and opens a packet. assertTimeoutPreemptively runs the loop
			// on another thread and stops it after ten seconds.
			for (String pw : Arrays.asList("", "gr\u00fc\u00dfe-\u043f\u0430\u0440\u043e\u043b\u044c")) {
				apppacket sent = new apppacket(log, pw);
				sent.function = "hello";
				apppacket got = new apppacket(log, pw, sent.serialize(log));
				assertNull(got.unserialize());
				assertEquals("hello", got.function);
			}
		});

		// Input too short for what it declares must give a Ret naming the blob length, not an
		// exception.
		Packet cut = new Packet(log, new byte[] {0, 0, 0, 9, 1});
		assertTrue(cut.unserialize_data().geterrmsg().contains("blob len out of range"));
	}

	@Test
	void appsRegisterByAppAndGroupAndUnregisterByApp() throws Exception {
		PlatformJava p = platform(base.getPath());
		// Lines are app|group|command|params. The # line is a comment, and Tunnel has an empty
		// group.
		Nodes.write(file("registeredapps.txt"), "#comment|x|y", "Tunnel||run tunnel|-v", "tunnel|Office|run office|");
		appregistration ar = new appregistration(log, p);
		liveapplication la = new liveapplication();
		la.appname = "chat";
		la.groupname = "friends";
		la.execute = new String[] {"run", "chat"};
		la.executeparams = "";
		// The execute array is joined with spaces, and the empty params leave a trailing bar.
		assertNull(ar.registerapplication(la));
		assertTrue(Nodes.read(file("registeredapps.txt")).contains("chat|friends|run chat|"));

		liveapplication ask = new liveapplication();
		ask.appname = "tunnel";
		ask.groupname = "office";
		// App and group match regardless of case, and getappdefinition fills ask.execute from the
		// matching line.
		assertTrue(ar.isthisappregistered(ask));
		assertNull(ar.getappdefinition(ask));
		assertEquals("run office", String.join(" ", ask.execute));
		ask.groupname = "home";
		assertFalse(ar.isthisappregistered(ask));
		assertTrue(ar.getappdefinition(ask).geterrmsg().contains("groupname: home"));
		// With no group the app name alone decides, so tunnel is found again.
		ask.groupname = null;
		assertTrue(ar.isthisappregistered(ask));
		ask.appname = "#comment";
		assertFalse(ar.isthisappregistered(ask));

		// Removes every line for the app in either case, both Tunnel and tunnel, and keeps chat.
		assertNull(ar.unregisterapplicationgroup("tunnel"));
		String left = Nodes.read(file("registeredapps.txt"));
		assertFalse(left.contains("tunnel"), left);
		assertTrue(left.contains("chat|friends"));
	}

	@Test
	void aStartedProgramIsNotStalledByItsOutput() throws Exception {
		PlatformJava p = platform(base.getPath());
		File done = new File(base, "done");
		// After six seconds the child writes 300000 bytes to each of stdout and stderr. It touches
		// done only if that output never blocks it.
		String talk = "sleep 6; head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; touch " + done;
		assertNull(p.start_application(log, new String[] {"sh", "-c"}, new String[] {talk}, null));
		// Waits at most 100 × 200 ms, 20 seconds, for the marker file.
		for (int i = 0; i < 100 && done.exists() == false; i++) Thread.sleep(200);
		assertTrue(done.exists());
	}

	@Test
	void aRestartedNodeKeepsItsSavedPeersWithTheirPorts() throws Exception {
		Nodes.prefs(base, "keeper", Nodes.freeport(), "");
		long seen = new Date().getTime() - 60000;
		// Saved lines are host:port:lastseen:name:email; the comment and the malformed line must
		// be skipped without stopping the load.
		Nodes.write(file("zendemicpeers-galnevan.txt"), "10.20.30.40:1555:" + seen + ":far node:far@example.com", "# a comment", "broken:line");
		PlatformJava p = platform(base.getPath());
		FindPeers listener = new FindPeers(log, FindPeers.mode_listensocket, p.getcachestoragedirectory(), p);
		Thread t = new Thread(listener);
		// The listener is given its own thread before that thread starts.
		listener.setchild(t);
		t.start();
		// Polls up to 100 × 100 ms for the peer zone list, taken as the sign that the saved peers
		// have been loaded.
		for (int i = 0; i < 100 && zutils.getpeerzonelistcopy().isEmpty(); i++) Thread.sleep(100);
		listener.exitwhenyoucan();

		peerdefinition kept = null;
		for (peerdefinition pd : zutils.getpeerlistcopy(p, "galnevan")) {
			if (pd.hostname.startsWith("10.20.30.40")) kept = pd;
		}
		// The port stays part of the hostname, and lastseen keeps the exact saved milliseconds.
		assertEquals("10.20.30.40:1555", kept.hostname);
		assertEquals(seen, kept.lastseen);
		assertEquals("far node", kept.displayname);
		// Saving again must write back the very same line.
		assertNull(zutils.savepeerlist(log, p, p.getcachestoragedirectory(), "galnevan"));
		assertTrue(Nodes.read(file("zendemicpeers-galnevan.txt")).contains("10.20.30.40:1555:" + seen + ":far node:far@example.com"));
	}
}
