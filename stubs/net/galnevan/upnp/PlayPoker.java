package net.galnevan.upnp;

/**
 * STAND-IN for the home router's UPnP port forwarding. The router is a device that isn't here,
 * and a run must send nothing to the network, so this forwards nothing and says so.
 */
public class PlayPoker {

	// asks the router to forward this listen port to us
	public static String startgame(int port, String displayname) {
		return "No router here (stand-in): port " + port + " for " + displayname + " was not forwarded.";
	}

	// asks the router to stop forwarding this listen port
	public static String wipeport(int port) {
		return "No router here (stand-in): no forward of port " + port + " to remove.";
	}
}
