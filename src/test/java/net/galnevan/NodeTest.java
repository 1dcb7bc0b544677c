/*
 * Starts one real node process through Nodes with -stdout, so its log lands in a file the tests
 * poll, and checks it from outside: the files it writes, its listen socket, how it treats a peer
 * that accepts and hangs up, the registration requests an app sends, and the output of Utils'
 * main. Each test gets a fresh TempDir as base, and @AfterEach stops every process that test
 * started.
 */
package net.galnevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.utils.IOLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One node on this machine's loopback, started with the README's command, and the helpers'
 * self-demo.
 */
class NodeTest {
	@TempDir
	File base;
	Nodes nodes = new Nodes();
	int port;
	File out;

	@AfterEach
	void stop() throws Exception {
		nodes.stopall();
	}

	// a node whose only peer is a closed port on loopback
	Process startnode() throws Exception {
		// Two free ports: one to listen on, and one for forceconnect that freeport has already
		// closed, so nothing answers there and connection attempts to it fail.
		port = Nodes.freeport();
		Nodes.prefs(base, "nodeone", port, "127.0.0.1:" + Nodes.freeport());
		out = new File(base, "node.out");
		Process p = nodes.node(out, Collections.<String>emptyList(), base);
		// Polls every 250 ms for up to 30 seconds; the log text becomes the failure message if the
		// line never appears.
		assertTrue(Nodes.waitfor(out, "Waiting for connection", 30), Nodes.read(out));
		return p;
	}

	@Test
	void aNodeWritesItsFilesListensAndLogsToTheConsole() throws Exception {
		Process p = startnode();
		File dir = new File(base, "galnevan");
		for (String name : Arrays.asList("galnevan.prefs", "zones", "galnevan.blacklistedip", "galnevan.uid", "zendemicpeers-galnevan.txt")) {
			assertTrue(new File(dir, name).exists(), name);
		}
		// Exact equality means the pid file holds the process id with no trailing newline.
		assertEquals("" + p.pid(), Nodes.read(new File(dir, "galnevan.pid")));
		assertTrue(Nodes.read(new File(dir, "zones")).contains("galnevan="));
		assertTrue(Nodes.read(new File(dir, "galnevan.uid")).contains("UID="));
		// The Socket constructor throws if nothing accepts, so this line alone proves the node
		// listens on its port.
		new Socket("127.0.0.1", port).close();
		assertTrue(Nodes.read(out).contains("Starting galnevan node in: " + dir.getPath()));
		assertTrue(Nodes.read(out).contains("Create port forward: No router here"));
	}

	@Test
	void aPeerThatAnswersAndHangsUpIsNoSignOfANetworkDown() throws Exception {
		// Port 0 lets the system pick a free port; the fake peer accepts once and closes at once,
		// so the connect succeeds but no peer info ever comes back.
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Nodes.prefs(base, "nodeone", Nodes.freeport(), "127.0.0.1:" + peer.getLocalPort());
			out = new File(base, "node.out");
			nodes.node(out, Collections.<String>emptyList(), base);
			peer.setSoTimeout(30000);
			peer.accept().close();
			assertTrue(Nodes.waitfor(out, "Exhausted our entire peerlist", 30), Nodes.read(out));
			// The extra second gives any later log line time to land before the absence check.
			Thread.sleep(1000);
			assertFalse(Nodes.read(out).contains("Every connection attempt failed"), Nodes.read(out));
		}
	}

	/**
	 * Sends function with "ari" set to id plus name/value pairs from fields, which must come in
	 * even numbers, then waits up to 15 seconds for the packet with that id.
	 */
	static apppacket request(AppConnection ac, String function, long id, String... fields) {
		apppacket p = new apppacket(new IOLogger("stdout", 0, "test"), null);
		p.function = function;
		p.add("ari", id);
		for (int i = 0; i < fields.length; i += 2) p.add(fields[i], fields[i + 1]);
		assertNull(ac.sendpacket(p));
		ArrayList<apppacket> got = new ArrayList<apppacket>();
		assertNull(ac.findpacket(id, got, 15));
		return got.get(0);
	}

	@Test
	void anAppsHandshakeAndRequestsRegisterApps() throws Exception {
		startnode();
		AppConnection ac = new AppConnection(new IOLogger("stdout", 0, "test"), port, "testuid", "myapp", "mycmd arg", "myparams", 3);
		ac.setgroupname("mygroup");
		assertNull(ac.connect(true));
		File registered = new File(base, "galnevan/registeredapps.txt");
		// The line is built from the constructor's app name, the group and the two strings, joined
		// by "|".
		assertTrue(Nodes.read(registered).contains("myapp|mygroup|mycmd arg|myparams"));

		// an, gn and ae carry name, group and execution string; with no params given the stored
		// line ends in "|", and an empty em means no error.
		apppacket answer = request(ac, "registerapp", 5, "an", "other", "gn", "g2", "ae", "run other");
		assertEquals("registerappresponse", answer.function);
		assertEquals("", answer.getstringn("em"));
		assertTrue(Nodes.read(registered).contains("other|g2|run other|"));

		// Without ae the node answers with an error text in em and registers nothing.
		answer = request(ac, "registerapp", 6, "an", "broken");
		assertTrue(answer.getstringn("em").contains("app execution string missing"), answer.toString());
		assertFalse(Nodes.read(registered).contains("broken"));

		answer = request(ac, "unregisterallappgroup", 7, "an", "other");
		assertEquals("unregisterallappgroupresponse", answer.function);
		assertFalse(Nodes.read(registered).contains("other|"));
		assertTrue(Nodes.read(registered).contains("myapp|mygroup"));
		ac.shutdown();
	}

	@Test
	void theHelpersShowTheirExamples() throws Exception {
		File demo = new File(base, "utils.out");
		// Runs Utils' main from the jar in its own JVM and checks only the start of its output
		// against a fixed text.
		nodes.start(demo, Nodes.JAVA, "-cp", Nodes.JAR, "io.utils.Utils").waitFor();
		assertTrue(Nodes.read(demo).startsWith("1bytes\n1K\n2M\n1,000G\n[X0abcdefg]\n[hijklmn]\n[opqrstu]\n[vwxX4yzX5]\n[X ]\n"), Nodes.read(demo));
	}
}
