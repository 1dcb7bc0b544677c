package net.galnevan;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts and watches the processes of the tests: nodes with the README's command, the tunnel,
 * the AppRunner apps.
 */
class Nodes {
	static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
	static final String JAR = new File("target/galnevan.jar").getAbsolutePath();
	static final String LIB = new File("target/lib").getAbsolutePath();
	// the node's own command, as the README gives it
	static final String NODE_CLASSPATH = JAR + ":" + LIB + "/*";

	final List<Process> started = new ArrayList<Process>();

	static int freeport() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static File write(File f, String... lines) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	// prefs as every test writes them: its port, the other node to force connect to, one peer
	static void prefs(File basedir, String name, int port, String forceconnect, String... more) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("listenport=" + port, "forceconnect=" + forceconnect,
				"minconnections=1", "displayname=" + name, "emailaddress=" + name + "@example.com"));
		lines.addAll(Arrays.asList(more));
		write(new File(basedir, "galnevan/galnevan.prefs"), lines.toArray(new String[0]));
	}

	// starts a command with its output in a file; prefix is e.g. "ip netns exec galA"
	Process start(File out, String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		pb.redirectOutput(out);
		Process p = pb.start();
		started.add(p);
		return p;
	}

	Process node(File out, List<String> prefix, File basedir) throws Exception {
		List<String> cmd = new ArrayList<String>(prefix);
		cmd.addAll(Arrays.asList(JAVA, "-cp", NODE_CLASSPATH, "net.galnevan.GalnevanJava", basedir.getPath(), "-stdout"));
		return start(out, cmd.toArray(new String[0]));
	}

	static boolean waitfor(File f, String text, int seconds) throws Exception {
		for (int i = 0; i < seconds * 4; i++) {
			if (read(f).contains(text)) return true;
			Thread.sleep(250);
		}
		return false;
	}

	// stops every process this test started, by its own process id
	void stopall() throws Exception {
		for (Process p : started) p.destroy();
		for (Process p : started) {
			if (p.waitFor(10, TimeUnit.SECONDS) == false) p.destroyForcibly().waitFor();
		}
		started.clear();
	}
}
