/*
 * Builds the tunnel's storage paths from the platform base directory, adding a "zentunnel/"
 * subdirectory except on Android. It also appends lines to a status log, builds the command that
 * launches the tunnel, and parses "local,remote" port pairs into a map.
 */
package net.galnevan.tunnel;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import net.galnevan.Platform;

public class Tunneltools 
{
	
	public static String getcfgpath(Platform platform)
	{
		String s = platform.getbasestoragedirectory();
		
		// Android uses its own dir, everyone else sees this.
		if (!platform.isandroid()) s += "zentunnel/";
		
		s += "zendemictunnel.cfg";
		return s;
	}
	
	

	public static String gettunnelstatuslogfilename(Platform platform)
	{
		String s = platform.getbasestoragedirectory();
		
		if (!platform.isandroid()) s += "zentunnel/";
		
		s += "zendemictunnelstatus.log";
		return s;
	}



	public static void writetostatuslog(Platform platform, String line)
	{
		String statuslogfile = gettunnelstatuslogfilename(platform);
		IOLogger statuslog = null;
		
		try
		{
			// A new logger is opened for each line and closed in the finally block, so no log
			// handle stays open between calls.
			statuslog = new IOLogger(statuslogfile,0,"ztunnel");
			statuslog.setkeeprolledlogdays(2);
			
			statuslog.info(line);
		}
		catch (Exception e)
		{
			// Failing to write the status log is ignored.
		}
		finally
		{
			if (statuslog != null) statuslog.close();
		}
	}
	

	// Fills javargs with the command used to run the tunnel: the intent action on Android, otherwise the
	// full java command line for the TunnelJava class. The second entry is left empty.
	public static void getexecuteinfo(Platform platform, ArrayList<String> javargs)
	{
		String binary = "";
		String cmdline = "";
		
		if (platform.isandroid())
		{
			binary = "net.galnevan.tunnel.intent.start_tunnel_server";
		}
		else
		{
			binary = platform.getjavabinary();
			binary += " -cp ";

			String tunneljar = platform.getbasestoragedirectory();
			tunneljar += "zentunnel/";
			// The platform path separator (":" on Unix, ";" on Windows) joins the tunnel jar and
			// the library jar into one classpath.
			tunneljar += "zendemictunneljava.jar" + System.getProperty("path.separator");
			tunneljar += platform.getbasestoragedirectory();
			tunneljar += "zentunnel/";
			// The trailing spaces keep the classpath, class name and any later arguments apart
			// when the pieces are concatenated.
			tunneljar += "lib/bcprov-jdk15on-current.jar ";
			binary += tunneljar;
			binary += "net.galnevan.tunnel.TunnelJava ";
		}
		
		javargs.add(binary);
		javargs.add(cmdline);
	}
	
	
	public static Ret addportmap(IOLogger log, String line, HashMap<Integer,Integer> portmap)
	{
		// For example, "8080, 80" splits into "8080" and " 80"; after trimming, local port 8080
		// maps to remote port 80.
		String[] splitup = line.split(",");
		
		if (splitup.length != 2)
		{
			return Ret.r(log, "Incorrect number of entries in portmap. Expected 2 numbers.");
		}
		
		int localport = Utils.val(splitup[0].trim(), 0);
		if (localport < 1)
		{
			return Ret.r(log, "Invalid port number: " + splitup[0]);
		}

		int remoteport = Utils.val(splitup[1].trim(), 0);
		if (remoteport < 1)
		{
			return Ret.r(log, "Invalid port number: " + splitup[1]);
		}
		
		// If the local port is already mapped, the new remote port replaces the earlier one.
		portmap.put(localport, remoteport);
		
		return null;
	}

}
