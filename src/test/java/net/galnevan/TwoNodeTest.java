/*
 * Integration tests that run two real nodes, in separate Linux network namespaces joined by a veth
 * pair, and check them only through the nodes' output files and the RESULT lines AppRunner prints.
 * The @BeforeAll method builds the namespaces, node directories, prefs, blacklist, tunnel layouts
 * and registered apps, then waits until both nodes have exchanged peer lists. The tests then run
 * in @Order and share node state. Tests 3 to 6 read one cached client run, test 10 reads logs left
 * by test 9, and test 11 kills node B and restarts it. The per-class lifecycle keeps the fields
 * across tests and lets setup and teardown be instance methods. Creating namespaces with ip netns
 * requires administrative rights.
 */
package net.galnevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two nodes, each in a network namespace of its own joined by a veth pair, started with the
 * README's command; the apps that use them run in the same namespaces. Node A also has the address
 * A_OTHER, which node B's namespace reaches from BLACKLISTED, an address A refuses.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwoNodeTest {
	/**
	 * These names are also looked for under /run/netns when cleaning up.
	 */
	static final String NSA = "galnevanA", NSB = "galnevanB";
	/**
	 * All four addresses are in one /24, so the veth link joins them directly with no router.
	 */
	static final String A = "10.213.7.1", B = "10.213.7.2", A_OTHER = "10.213.7.9", BLACKLISTED = "10.213.7.3";
	// not the default port: the node's local-subnet scan marks host:1123 on its subnet as never to be saved
	static final String PORT = "1125";
	/**
	 * The prefix that runs a command inside a namespace; commands are built by copying it and
	 * appending to the copy.
	 */
	static final List<String> INA = Arrays.asList("ip", "netns", "exec", NSA), INB = Arrays.asList("ip", "netns", "exec", NSB);
	static final String TESTAPP_CLASSPATH = new File("target/test-classes").getAbsolutePath() + ":" + new File("target/classes").getAbsolutePath() + ":" + Nodes.LIB + "/*";

	Nodes nodes = new Nodes();
	File base, a, b, aout, bout;
	/**
	 * Kept so that the last test can kill node B and start it again in its mothership role.
	 */
	Process nodeb;
	/**
	 * Output of the single client run, filled on first use by client().
	 */
	String client;

	/**
	 * Returns the exit code without asserting, for cleanup steps whose failure is acceptable.
	 */
	static int ip(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ip"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	/**
	 * Splits on single spaces, so no argument may contain one; a nonzero exit fails with the
	 * command in the message.
	 */
	static void mustip(String line) throws Exception {
		assertEquals(0, ip(line.split(" ")), "ip " + line);
	}

	static String tunnelclasspath(File basedir) {
		return basedir + "/zentunnel/zendemictunneljava.jar:" + basedir + "/zentunnel/lib/bcprov-jdk15on-current.jar";
	}

	// the tunnel's install layout, as the README lays it out
	static void layouttunnel(File basedir, String... cfg) throws Exception {
		// Files.copy fails if a target exists, so this runs once per base directory.
		// listFiles()[0] throws if no bcprov jar is in LIB.
		File lib = new File(basedir, "zentunnel/lib");
		lib.mkdirs();
		Files.copy(new File(Nodes.JAR).toPath(), new File(basedir, "zentunnel/zendemictunneljava.jar").toPath());
		File bcprov = new File(Nodes.LIB).listFiles((dir, name) -> name.startsWith("bcprov"))[0];
		Files.copy(bcprov.toPath(), new File(lib, "bcprov-jdk15on-current.jar").toPath());
		Nodes.write(new File(basedir, "zentunnel/zendemictunnel.cfg"), cfg);
	}

	@BeforeAll
	void twonodes() throws Exception {
		// Clears namespaces left by an aborted earlier run, which would otherwise make netns add
		// fail.
		removenamespaces();
		mustip("netns add " + NSA);
		mustip("netns add " + NSB);
		mustip("link add galnevanva type veth peer name galnevanvb");
		mustip("link set galnevanva netns " + NSA);
		mustip("link set galnevanvb netns " + NSB);
		mustip("-n " + NSA + " addr add " + A + "/24 dev galnevanva");
		mustip("-n " + NSA + " addr add " + A_OTHER + "/24 dev galnevanva");
		mustip("-n " + NSB + " addr add " + B + "/24 dev galnevanvb");
		mustip("-n " + NSB + " addr add " + BLACKLISTED + "/24 dev galnevanvb");
		for (String ns : Arrays.asList(NSA, NSB)) {
			mustip("-n " + ns + " link set lo up");
			mustip("-n " + ns + " link set galnevan" + (ns.equals(NSA) ? "va" : "vb") + " up");
		}
		// B's traffic to A_OTHER leaves with source BLACKLISTED, which test 7 needs to be refused.
		mustip("-n " + NSB + " route add " + A_OTHER + "/32 dev galnevanvb src " + BLACKLISTED);

		base = Files.createTempDirectory("galnevan-two").toFile();
		a = new File(base, "a");
		b = new File(base, "b");
		// A is pointed at B's address and port.
		Nodes.prefs(a, "nodea", Integer.parseInt(PORT), B + ":" + PORT);
		Nodes.write(new File(a, "galnevan/galnevan.blacklistedip"), BLACKLISTED + "=");
		// A maps local 17001 and 17002 for tunhost and 17003 for badhost. B below allows tunhost
		// only port 7001 and has no password for badhost, which tests 9 and 10 depend on.
		layouttunnel(a, "hostpassword-tunhost=tunnelpw", "portmap-tunhost-1=17001,7001", "portmap-tunhost-2=17002,7002",
				"hostpassword-badhost=tunnelpw", "portmap-badhost-1=17003,7001");
		Nodes.prefs(b, "nodeb", Integer.parseInt(PORT), A + ":" + PORT);
		layouttunnel(b, "hostpassword-tunhost=tunnelpw", "hostallowedports-tunhost=7001");
		// The trailing bar ends the command field, leaving the params field empty.
		String tunnel = Nodes.JAVA + " -cp " + tunnelclasspath(b) + " net.galnevan.tunnel.TunnelJava|";
		Nodes.write(new File(b, "galnevan/registeredapps.txt"),
				"testapp|testgroup|" + Nodes.JAVA + " -cp " + TESTAPP_CLASSPATH + " net.galnevan.AppRunner server|extra",
				"zendemictunnel|tunhost|" + tunnel, "zendemictunnel|badhost|" + tunnel);
		// Prefs for the throwaway peer identity used by tests 7 and 8, on a port of its own.
		Nodes.prefs(new File(base, "fake"), "fakepeer", 1124, A + ":" + PORT);

		aout = new File(base, "a.out");
		bout = new File(base, "b.out");
		nodes.node(aout, INA, a);
		// A must be listening before B starts, so B's forced connection finds it.
		assertTrue(Nodes.waitfor(aout, "Waiting for connection", 30), "node A listens");
		nodeb = nodes.node(bout, INB, b);
		// An echo server on B's port 7001, the far end of the tunnel in test 9.
		runapp(INB, "echo", "echo", "7001");
		// Each node gets up to 90 seconds to log that it received the other's list.
		assertTrue(Nodes.waitfor(aout, "Done receiving peer list", 90), "node A got B's list");
		assertTrue(Nodes.waitfor(bout, "Done receiving peer list", 90), "node B got A's list");
	}

	Process runapp(List<String> in, String out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(in);
		cmd.addAll(Arrays.asList(Nodes.JAVA, "-cp", TESTAPP_CLASSPATH, "net.galnevan.AppRunner"));
		cmd.addAll(Arrays.asList(args));
		// Output goes to base/<out>.out, the file app() reads back.
		return nodes.start(new File(base, out + ".out"), cmd.toArray(new String[0]));
	}

	String app(List<String> in, String out, String... args) throws Exception {
		Process p = runapp(in, out, args);
		// Waits at most 300 seconds for the app to end before reading its output.
		assertTrue(p.waitFor(300, TimeUnit.SECONDS), out + " ended");
		return Nodes.read(new File(base, out + ".out"));
	}

	Process tunnelclient(String host) throws Exception {
		List<String> cmd = new ArrayList<String>(INA);
		// The client runs on A with A's base, the host name and -stdout, and writes to
		// base/<host>.out.
		cmd.addAll(Arrays.asList(Nodes.JAVA, "-cp", tunnelclasspath(a), "net.galnevan.tunnel.TunnelJava", a.getPath(), host, "-stdout"));
		return nodes.start(new File(base, host + ".out"), cmd.toArray(new String[0]));
	}

	static void removenamespaces() throws Exception {
		for (String ns : Arrays.asList(NSA, NSB)) {
			if (new File("/run/netns", ns).exists() == false) continue;
			Process pids = new ProcessBuilder("ip", "netns", "pids", ns).start();
			// The pid list is read to the end before waitFor. Every process left in the namespace
			// is killed, then the namespace is deleted.
			for (String pid : new String(pids.getInputStream().readAllBytes()).split("\\s+")) {
				if (pid.length() > 0) new ProcessBuilder("kill", "-9", pid).start().waitFor();
			}
			pids.waitFor();
			ip("netns", "del", ns);
		}
	}

	@AfterAll
	void stop() throws Exception {
		nodes.stopall();
		// what the nodes started themselves (the apps and tunnel servers) goes with the namespaces
		removenamespaces();
	}

	@Test
	@Order(1)
	void peersConnectAndShareTheirLists() throws Exception {
		// Either direction counts, as long as each side logged a live connection with the other.
		assertTrue(Nodes.read(aout).matches("(?s).*(Accepted new live connection from|Made new live connection to): nodeb.*"));
		assertTrue(Nodes.read(bout).matches("(?s).*(Accepted new live connection from|Made new live connection to): nodea.*"));
		// Each saved peer file starts with the other node's address and port.
		assertTrue(Nodes.read(new File(a, "galnevan/zendemicpeers-galnevan.txt")).startsWith(B + ":" + PORT + ":"));
		assertTrue(Nodes.read(new File(b, "galnevan/zendemicpeers-galnevan.txt")).startsWith(A + ":" + PORT + ":"));
	}

	@Test
	@Order(2)
	void theStatusListsThePeer() throws Exception {
		String status = app(INA, "status", "status", a.getPath());
		assertTrue(status.matches("(?s).*RESULT status galnevan (->|<-) nodeb \\(nodeb@example.com\\).*"), status);
		assertTrue(status.contains("RESULT zeninfo without request id: no answer"));
		// two when both nodes dialled each other at the same moment and each kept both connections
		assertTrue(status.matches("(?s).*RESULT zeninfo peers [12] zones 1\n.*"), status);
	}

	// the client app finds the group, starts the app on B, gets its route and talks to it
	String client() throws Exception {
		// Only the first call runs the client, so tests 3 to 6 check one shared run.
		if (client == null) client = app(INA, "client", "client", a.getPath(), "testgroup");
		return client;
	}

	@Test
	@Order(3)
	void groupMembersAnswerTheBroadcast() throws Exception {
		// A group nobody joined gets the no-members answer, while testgroup is answered by nodeb.
		assertTrue(client().contains("RESULT unregistered group: No members of the group nosuchgroup responded"), client());
		assertTrue(client().contains("RESULT member nodeb"));
	}

	@Test
	@Order(4)
	void theRemoteNodeStartsTheRegisteredProgram() throws Exception {
		assertTrue(client().contains("RESULT startapp: ok"), client());
		// Written on B by the started AppRunner server, space separated.
		String[] started = Nodes.read(new File(b, "startedargs.txt")).trim().split(" ");
		// A's UID is the text after UID= in its uid file.
		String uid = Nodes.read(new File(a, "galnevan/galnevan.uid")).split("UID=")[1].trim();
		// Fields are B's base with a slash, the group, a value holding ZDefs.delim, a positive
		// number, then A's name, email and UID, and the registered params "extra".
		assertEquals(Arrays.asList(b.getPath() + "/", "testgroup"), Arrays.asList(started).subList(0, 2));
		assertTrue(started[2].contains(ZDefs.delim), started[2]);
		assertTrue(Long.parseLong(started[3]) > 0);
		assertEquals(Arrays.asList("nodea", "nodea@example.com", uid, "extra"), Arrays.asList(started).subList(4, 8));
	}

	@Test
	@Order(5)
	void aRouteLeadsToTheAppOnlyWhenItIsConnected() throws Exception {
		// Routing to an app not yet connected fails, and so does routing to an unregistered app
		// name.
		assertTrue(client().contains("RESULT route to unconnected app: Server error"), client());
		assertTrue(client().contains("Unable to find application named: noapp"));
		assertTrue(client().contains("RESULT approute: same hop true"));
	}

	@Test
	@Order(6)
	void dataAndANewSecretCrossTheNodes() throws Exception {
		assertTrue(client().contains("RESULT wrong password: refused"), client());
		assertTrue(client().contains("Redecrypted packet response was group pw mismatch response."));
		// two 80-bit numbers in base 32, cut to the 32 bytes of the key
		assertTrue(client().matches("(?s).*RESULT secret: agreed on (2[4-9]|3[0-2]) characters.*"), client());
		assertTrue(client().contains("RESULT echo: echo over two nodes"));
	}

	@Test
	@Order(7)
	void aBlacklistedAddressIsRefused() throws Exception {
		// Run from B's namespace to A_OTHER, so the route sends it from BLACKLISTED.
		String peer = app(INB, "blacklisted", "peer", new File(base, "fake").getPath(), A_OTHER + ":" + PORT);
		assertTrue(peer.contains("RESULT refused"), peer);
		assertTrue(Nodes.read(aout).contains(BLACKLISTED + " is blacklisted, dropping."));
	}

	@Test
	@Order(8)
	void aPingIsAnsweredAndADeadPeerDropped() throws Exception {
		// The fake peer answers a ping and then goes away, and A must notice.
		String peer = app(INB, "fakepeer", "peer", new File(base, "fake").getPath(), A + ":" + PORT);
		assertTrue(peer.contains("RESULT ping answered"), peer);
		Pattern dropped = Pattern.compile("(?s)Dropping connection: fakepeer.*System notification: net.galnevan.intent.peer_disconnected");
		// Polls up to 120 × 250 ms for the drop, followed by its notification, anywhere in A's
		// output.
		for (int i = 0; i < 120 && dropped.matcher(Nodes.read(aout)).find() == false; i++) Thread.sleep(250);
		assertTrue(dropped.matcher(Nodes.read(aout)).find());
	}

	@Test
	@Order(9)
	void theTunnelRelaysLocalPortsToTheRemoteMachine() throws Exception {
		// A host with no configuration must end the client within a minute with an error.
		Process nohost = tunnelclient("nohost");
		assertTrue(nohost.waitFor(60, TimeUnit.SECONDS));
		assertTrue(Nodes.read(new File(base, "nohost.out")).contains("Error: No host configuration found for hostname: nohost"));

		tunnelclient("tunhost");
		File tunhost = new File(base, "tunhost.out");
		// Waits up to 90 seconds for tunhost's local listener before anything talks to it.
		assertTrue(Nodes.waitfor(tunhost, "Starting listener for port: 17001", 90), Nodes.read(tunhost));
		// after the start app throttle of the first
		Process badhost = tunnelclient("badhost");
		// Echoes three rounds over two connections. It also checks that one connection quitting
		// leaves the other alive, and that port 7002, refused by B, gives null.
		String talk = app(INA, "talk", "talk", "17001", "17002");
		for (int round = 1; round <= 3; round++) {
			assertTrue(talk.contains("RESULT echo conn0 round" + round + "\nRESULT echo conn1 round" + round + "\n"), talk);
		}
		assertTrue(talk.contains("RESULT after quit: null\nRESULT echo still here\n"));
		assertTrue(talk.contains("RESULT refused port: null"));
		// Ends within 120 seconds, since no machine sets up a tunnel for badhost.
		assertTrue(badhost.waitFor(120, TimeUnit.SECONDS));
		assertTrue(Nodes.read(new File(base, "badhost.out")).contains("No matching machines answering to this hostname badhost"));
	}

	@Test
	@Order(10)
	void theTunnelServerAnswersAndKeepsToItsPorts() throws Exception {
		// The tunnel server started on B logs to its own file in B's install layout.
		String serverlog = Nodes.read(new File(b, "zentunnel/zendemictunnel.log"));
		assertTrue(serverlog.contains("Sending start_app_ok response with full route to client app."), serverlog);
		assertTrue(serverlog.contains("Server side of tunnel set up for host: tunhost"));
		assertTrue(Nodes.read(new File(base, "tunhost.out")).contains("Expected mko got mke. Error: Connection on port 7002 is not allowed by configuration."));
		assertTrue(Nodes.read(new File(base, "badhost.out")).contains("unable to start the tunnel on their end. Error: Can't find host password configuration for host name: badhost"));
	}

	@Test
	@Order(11)
	void aMothershipHandsOutItsListAndHangsUp() throws Exception {
		// Node B is stopped before its prefs change, so the restart reads the new setting.
		nodeb.destroy();
		nodeb.waitFor();
		// The leading newline puts the key on its own line even if the file lacks a final newline.
		Files.write(new File(b, "galnevan/galnevan.prefs").toPath(), "\niamzendemic=true\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		File mothership = new File(base, "mothership.out");
		// Restarted in B's namespace; A, still running, reconnects and is answered, sent the list
		// and hung up on.
		nodes.node(mothership, INB, b);
		// the last line of an answered peer, logged after the goodbye
		assertTrue(Nodes.waitfor(mothership, "Accepting complete, answered, and hung up on.", 90), Nodes.read(mothership));
		assertTrue(Nodes.read(mothership).contains("We are galnevan, we sent our peer list, saying goodbye to: nodea"));
		assertTrue(Nodes.read(mothership).contains("Scanning for all zone lists, found: galnevan"));
	}
}
