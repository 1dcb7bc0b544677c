/*
 * Runs one role per process, chosen by args[0]; roles that talk to a node first point Platform at
 * that node's base directory through cmdlineparams, so PlatformJava reads that node's settings.
 * The client and server roles form a pair: the client's startpeerserver has the remote node start
 * this class in server mode, and both then agree on a secret and trade one packet. What each role
 * sees goes to stdout as RESULT lines for the driving test to read, and System.exit ends the
 * process even while threads such as peer's FindPeers reader still run.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The small apps the two-node test runs inside a node's network namespace, each built on the
 * program's own calls. Each prints what it saw as "RESULT ..." lines.
 *   client <basedir> <group>     finds the group, starts the app there, gets its route, talks to it
 *   server <basedir> <7 start args...>   what the remote node starts: answers and echoes
 *   status <basedir>             the node's status list and counts
 *   peer <basedir> <host:port>   connects as a peer of its own and pings
 *   echo <port>                  a TCP service that echoes lines, "quit" hangs up
 *   talk <port> <refused port>   two connections at once through a tunnel, one it refuses
 */
public class AppRunner {
	/**
	 * Level 0 lets debug lines through, so the program's own log shows up in the same output as
	 * the RESULT lines.
	 */
	static IOLogger log = new IOLogger("stdout", 0, "app");
	static PlatformJava platform;

	public static void main(String[] args) throws Exception {
		// echo and talk only use plain loopback sockets and their args[1] is a port, not a base
		// directory, so only the other roles build a PlatformJava.
		if (args[0].equals("echo") == false && args[0].equals("talk") == false) {
			Platform.cmdlineparams = new String[] {args[1]};
			platform = new PlatformJava(log);
		}
		switch (args[0]) {
		case "client": client(args[2]); break;
		case "server": server(args); break;
		case "status": status(); break;
		case "peer": peer(args[2]); break;
		case "echo": echo(Integer.parseInt(args[1])); break;
		case "talk": talk(Integer.parseInt(args[1]), Integer.parseInt(args[2])); break;
		}
		System.exit(0);
	}

	static void result(String line) {
		System.out.println("RESULT " + line);
	}

	static AppConnection connect(String appname, String group) {
		// Registers under appname with this node's listen port and UID; a failed connect is only
		// printed, and the AppConnection is still returned so later calls report their own errors.
		AppConnection ac = new AppConnection(log, platform.getlistenport(), platform.getUID(log), appname, "apprunner " + appname, "", 3);
		ac.setgroupname(group);
		Ret r = ac.connect(false);
		if (r != null) result("connect failed " + r.geterrmsg());
		return ac;
	}

	static void client(final String group) {
		// The first search uses a group name nothing registered; the RESULT line prints the error
		// message, or "found" if the search returned null.
		final AppConnection ac = connect("testapp", "nosuchgroup");
		Ret r = zutils.findgroupnodes(log, ac, null, 3, false);
		result("unregistered group: " + (r == null ? "found" : r.geterrmsg()));
		ac.setgroupname(group);
		final String dn = platform.getdisplayname(), em = platform.getemail(), uid = platform.getUID(log);
		// The callback runs for a member that answers, and since shouldwestopsearching returns
		// true the search ends after that first member.
		r = zutils.findgroupnodes(log, ac, new findnodecallback<Ret>() {
			public Ret call() {
				node n = groupmember;
				result("member " + n.displayname);
				// Asks for a route with a separate connection for an app named noapp, which this
				// run never starts on the member, so the line shows how that request ends.
				Ret r = zutils.getapproute(log, platform, connect("noapp", group), group, n, dn, em, uid);
				result("route to unconnected app: " + (r == null ? "ok" : r.geterrmsg()));
				r = zutils.startpeerserver(log, platform, ac, group, n, dn, em, uid);
				result("startapp: " + (r == null ? "ok" : r.geterrmsg()));
				// A fresh node built from the member's identity and routes; getapproute fills its
				// apphop, and the RESULT tells whether it matches the hop n already holds.
				node again = new node(log, n.displayname, n.email, n.zenuid, 300);
				again.routes.addAll(n.routes);
				r = zutils.getapproute(log, platform, ac, group, again, dn, em, uid);
				result("approute: " + (r == null ? "same hop " + again.apphop.equals(n.apphop) : r.geterrmsg()));
				ArrayList<String> secret = new ArrayList<String>();
				// The wrong password goes first; server mode calls serveracceptanewsecret up to
				// twice, so the right password on the second offer can still agree.
				r = zutils.clientpickanewsecret(log, ac, n, group, "wrongpw", secret);
				result("wrong password: " + (r == null ? "accepted" : "refused"));
				r = zutils.clientpickanewsecret(log, ac, n, group, "testpw", secret);
				result("secret: " + (r == null ? "agreed on " + secret.get(0).length() + " characters" : r.geterrmsg()));
				// The agreed secret is used as the packet's password here and again in receive, so
				// both directions of the exchange depend on it.
				apppacket hello = new apppacket(log, secret.get(0));
				hello.function = "hello";
				hello.add("msg", "over two nodes");
				n.send(ac, hello, null);
				ArrayList<apppacket> got = new ArrayList<apppacket>();
				r = n.receive(ac, got, new ArrayList<apppacket>(), secret.get(0));
				result("echo: " + (r == null ? got.get(0).function + " " + got.get(0).getstringn("msg") : r.geterrmsg()));
				return null;
			}
			public boolean shouldwestopsearching() {
				return true;
			}
		}, 30, false);
		if (r != null) result("find failed " + r.geterrmsg());
	}

	// started by the node as: server <basedir> <group> <routeback> <request id> <display name> <email> <zenuid> <params>
	static void server(String[] args) throws Exception {
		// Records the arguments the node started it with in startedargs.txt under the base
		// directory, for the driving test to compare.
		PrintWriter w = new PrintWriter(new FileWriter(new File(args[1], "startedargs.txt")));
		w.println(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
		w.close();
		AppConnection ac = connect("testapp", args[2]);
		ArrayList<node> nodes = new ArrayList<node>();
		// Arguments 2 to 7 are group, routeback, request id, display name, email and zenuid as in
		// the comment above; on success nodes holds the calling client first.
		Ret r = zutils.completeserverconnection(log, ac, args[2], args[3], args[4], args[5], args[6], args[7], nodes);
		if (r != null) return;
		node n = nodes.get(0);
		ArrayList<String> secret = new ArrayList<String>();
		// The loop body is empty: the condition retries until a secret is agreed or two calls have
		// failed, matching the client's wrong-then-right offers.
		for (int i = 0; i < 2 && zutils.serveracceptanewsecret(log, ac, n, args[2], "testpw", secret) != null; i++);
		ArrayList<apppacket> got = new ArrayList<apppacket>();
		if (n.receive(ac, got, new ArrayList<apppacket>(), secret.get(0)) != null) return;
		apppacket echo = new apppacket(log, secret.get(0));
		echo.function = "echo";
		echo.add("msg", got.get(0).getstringn("msg"));
		n.send(ac, echo, null);
		// Keeps the process alive for two seconds after the echo is sent before main's System.exit
		// ends it.
		Thread.sleep(2000);
	}

	static void status() {
		ArrayList<String> lines = new ArrayList<String>();
		Ret r = zutils.getzenstatusaslist(platform, log, lines);
		for (String line : lines) result("status " + line);
		if (r != null) result("status failed " + r.geterrmsg());
		AppConnection ac = connect("counter", null);
		apppacket p = new apppacket(log, null);
		p.function = "zeninfo";
		ac.sendpacket(p);
		ArrayList<apppacket> got = new ArrayList<apppacket>();
		// The first request carries no "ari", and findpacket waits three seconds for a packet with
		// id 0; the same packet is then sent again with id 77 and given ten seconds.
		result("zeninfo without request id: " + (ac.findpacket(0, got, 3) == null ? "answered" : "no answer"));
		p.add("ari", 77L);
		ac.sendpacket(p);
		if (ac.findpacket(77, got, 10) == null) result("zeninfo peers " + got.get(0).getint4("zipc") + " zones " + got.get(0).getint4("zipz"));
		ac.shutdown();
	}

	static void peer(String hostport) {
		peerconnection me = new peerconnection(log);
		me.email = platform.getemail();
		me.displayname = platform.getdisplayname();
		me.zenuid = platform.getUID(log);
		me.port = platform.getlistenport();
		me.zones = platform.getzonelist(log);
		String cachedir = platform.getcachestoragedirectory();
		// A runqueue-mode FindPeers on its own thread is the read loop that find_new_connection
		// hands the adopted connection to.
		FindPeers reader = new FindPeers(log, FindPeers.mode_runqueue, cachedir, platform);
		new Thread(reader).start();
		Ret r = new findnewconnection(log, platform, me, cachedir, "galnevan").find_new_connection(reader, hostport, new ArrayList<peerdefinition>());
		if (r != null) {
			result("refused " + r.geterrmsg());
			return;
		}
		// Takes the first live connection in the galnevan zone as the one just made.
		r = new Comm(log).ping(zutils.getliveconnectionscopy("galnevan").get(0), me);
		result("ping " + (r == null ? "answered" : r.geterrmsg()));
	}

	static void echo(int port) throws Exception {
		// Listens on loopback only with a backlog of five and gives each accepted socket its own
		// thread; the loop never ends, so the process runs until it is killed.
		ServerSocket ss = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		while (true) {
			final Socket s = ss.accept();
			new Thread() {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true);
						// Each line comes back prefixed with "echo "; "quit" or end of input
						// closes only that socket, which is what talk checks with its second
						// connection.
						for (String line; (line = in.readLine()) != null && line.equals("quit") == false; ) out.println("echo " + line);
						s.close();
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}

	// two connections at once, then the far side hangs up one of them
	static void talk(int port, int refusedport) throws Exception {
		// Both sockets are opened before any traffic, so two connections cross the tunnel at once,
		// each with a 30-second read timeout.
		Socket[] s = {new Socket("127.0.0.1", port), new Socket("127.0.0.1", port)};
		BufferedReader[] in = new BufferedReader[2];
		PrintWriter[] out = new PrintWriter[2];
		for (int i = 0; i < 2; i++) {
			s[i].setSoTimeout(30000);
			in[i] = new BufferedReader(new InputStreamReader(s[i].getInputStream()));
			out[i] = new PrintWriter(s[i].getOutputStream(), true);
		}
		for (int round = 1; round <= 3; round++) {
			// Each round writes on both connections before reading either, so round 2 expects
			// "echo conn0 round2" and "echo conn1 round2" in that order.
			for (int i = 0; i < 2; i++) out[i].println("conn" + i + " round" + round);
			for (int i = 0; i < 2; i++) result(in[i].readLine());
		}
		out[0].println("quit");
		// The echo side closes this socket without replying, so readLine returns null once that
		// close reaches this end.
		result("after quit: " + in[0].readLine());
		out[1].println("still here");
		result(in[1].readLine());
		// Prints whatever first line, or null, arrives on the refused port, waiting up to 90
		// seconds.
		Socket refused = new Socket("127.0.0.1", refusedport);
		refused.setSoTimeout(90000);
		result("refused port: " + new BufferedReader(new InputStreamReader(refused.getInputStream())).readLine());
	}
}
