package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * The caches and UID are static, so every Platform instance shares them.
 */
public abstract class Platform 
{
	public static String[] cmdlineparams; // Command-line parameters. 
	
	private static String UID = null;		// can't change once it is set.
	
	// Cached blacklisted ips, reread from disk periodically. 
	private static HashSet<String> blacklistcache = new HashSet<String>();
	private static GregorianCalendar blacklistreadtime = null; 
	
	// Prevent repeated disk access to get this info. 
	private static HashSet<String> zonelistcache = new HashSet<String>();
	private static GregorianCalendar zonelistreadtime=null; 
	
	public static final String DISK_GALNEVAN_PATH = "galnevan/";
	public static final String DISK_LOGFILE = "zendemicdebug.log";
	
	public static final String LISTENPORT="listenport";
	public static final String DISPLAYNAME="displayname";
	public static final String EMAILADDRESS="emailaddress";
	public static final String MINCONNECTIONS="minconnections";
	public static final String MAXCONNECTIONS="maxconnections";
	public static final String IAMZENDEMIC="iamzendemic";
	public static final String CONSOLEPORT="consoleport";
	public static final String OLDPEERCUTOFFDAYS="oldpeercutoffdays";

	public abstract void setlog(IOLogger log);
	
	/*
	 * 		android - Can't close. Calls to close will cause a foreground stop. 
	 * 		Desktop - Closes when application is requested to close
	 * return "true" for android and "false" for desktop. 
	 */
	
	public abstract boolean isandroid(); 
	
	public String getbasestoragedirectory()
	{
    	// getparam skips empty and dash-prefixed parameters, so flags before the path don't count.
    	String instancepath = getparam(1); // First commandline parameter is the path, if it is there. 
    	String store_dir;
		if (instancepath.length()>0) store_dir = Utils.addslash(Utils.safetrim(instancepath));
		else store_dir = Utils.addslash(getplatformspecificbasestoragedirectory());
		return store_dir; 
	}
	
	/* This returns the path we use as a cache. This will be used for the properties file and the debug file. 
	 */
	public abstract String getcachestoragedirectory();
	
	/**
	 * Returns the operating system specific file path where the application data will be stored in 
	 */
	protected abstract String getplatformspecificbasestoragedirectory();
	
	public String getpeerbasefile() { return "zendemicpeers";} 
	
	/*
	 * getlogfile(). This determines where galnevan writes all its debuging infomation.
	 * 
	 */
	public String getlogfile()
	{
    	String base_path = getcachestoragedirectory();
    	base_path = Utils.addslash(base_path); 
    	base_path += DISK_LOGFILE;
    	return base_path;
    }
	

	public abstract String getemail();
	public abstract String getdisplayname();
	
	public abstract String gethostname();
	
	public abstract int getlistenport();
	
	
	// The list of zen zones, reread from disk at most every 5 minutes. 
	public HashSet<String> getzonelist(IOLogger log)
	{
		// Returns the shared set itself, not a copy. A reload clears and refills it.
		synchronized(zonelistcache) 
		{
			if (zutils.timedout(zonelistreadtime,ZDefs.ZONELIST_REFRESH_MINUTES*60))
			{
				getzonelistfromdisk(log);
				// The read time is reset even when loading fails, so a failed read is not retried
				// for five minutes.
				zonelistreadtime = new GregorianCalendar(); 
			}
			return zonelistcache; 
		}
	}
	
	public Ret getzonelistfromdisk(IOLogger log)
	{
		synchronized(zonelistcache)
		{
			HashSet<String> incomingzones = new HashSet<String>(); 
			Properties zoneprop = new Properties();
			try
			{
				zutils.loadproperties(log,zoneprop,getfile("zones"));
				// Only the keys are used and the values are ignored. Locale.US keeps the
				// lowercasing independent of the default locale.
				ArrayList<Object> dirtyzones = Collections.list(zoneprop.keys());
				for (int i=0;i<dirtyzones.size();i++)
				{
					String dirtyzone = ((String)dirtyzones.get(i)).toLowerCase(Locale.US); 
					if (zutils.isvalidzone(dirtyzone)) incomingzones.add(dirtyzone); 
				}
				// The cache is replaced only after the whole file has been read. On an exception
				// the old contents stay and no default zone is added.
				zonelistcache.clear();
				zonelistcache.addAll(incomingzones);
			}
			catch(Exception e)
			{
				return Ret.r(log,"Unable to load zones properties: " + e.getMessage());
			}
			
			// An empty list, including a missing or all-invalid file, falls back to the single
			// zone "galnevan".
			if (zonelistcache.size()==0)
			{
				// Add a zone by default so we can find each other. 
				zonelistcache.add("galnevan");
			}
			
			return null; 
		}
	}
	public Ret savezonelist(IOLogger log,HashSet<String> zones)
	{
		// Copied first because the caller may pass the cache set itself, which is cleared just
		// below.
		zones = new HashSet<String>(zones);
		synchronized(zonelistcache)
		{ 
			File zonefile = getfile("zones");
			zonelistcache.clear();
			Properties zoneprop = new Properties();
			Iterator<String> zone_itr = zones.iterator();
			while (zone_itr.hasNext())  
			{
				String zone = zone_itr.next();
				// Stored as keys with empty values, the format getzonelistfromdisk reads. These
				// zones are not lowercased or validated here.
				zoneprop.put(zone,"");
				zonelistcache.add(zone);
			}
			// The cache already holds the new zones even if saving fails.
			return zutils.saveproperties(log, zoneprop, zonefile);
		}
	}
	
	public abstract boolean iamzendemic();
	public abstract int getminpeersperzone(); 
	public abstract int getmaxpeers();
	
	public abstract boolean getdebugging();
	
	public abstract int getconsoleport();
	
	
	public abstract Ret start_application(IOLogger log,String[] execute,String[] args, String executeparams);
	

	
	public abstract  boolean configexist();
	
	
	public abstract int getoldpeercutoffdays(); 
	
	public synchronized String getUID(IOLogger log)
	{
		// Once set, the UID is returned without touching disk.
		if (UID!=null) return UID; 
		Properties uidprop = new Properties();
		File uidfile = getfile("galnevan.uid");
		log.debug("Loading zen uid from " + uidfile);
		zutils.loadproperties(log, uidprop, uidfile);
		UID = uidprop.getProperty("UID");
		
		if (UID == null)
		{
			log.debug("No zen uid found on disk, creating new one.");
			// The new id has the form world_unique_id + "-" + the local host name.
			UID = zutils.world_unique_id();
			UID += "-" + Utils.getlocalhostname();
			uidprop.setProperty("UID", UID);
			// The save result is ignored. If saving fails, this process keeps the new UID but the
			// next run creates another.
			zutils.saveproperties(log, uidprop, uidfile); 
			
		}
		log.debug("returning zen uid: " + UID);
		return UID; 
		
	}
	

	
	public abstract void setdisplayname(String displayname);
	public abstract void setemail(String email);
	public abstract void setport(int port);
	public abstract void setminpeersperzone(int minconnections);
	public abstract void setmaxpeers(int maxconnections);
	public abstract void setiamzendemic(boolean iamzendemic);
	public abstract void setdebugging(boolean enabled);
	public abstract void setconsoleport(int consoleport);
	public abstract void setoldpeercutoffdays(int oldpeercutoffdays);


	protected File getfile(String partofname)
	{
		String basepath = getcachestoragedirectory();
		// No separator is added, so getcachestoragedirectory must end with one.
		String dbfile = basepath + partofname;
		File dbf = new File(dbfile);
		return dbf;  
	}
	
	public synchronized boolean blacklistedip(IOLogger log,InetAddress ip)
	{
		if (zutils.timedout(blacklistreadtime,ZDefs.BLACKLIST_REFRESH_MINUTES*60))
		{
			Ret ret = getblacklist(log);
			// A load failure treats the ip as not blacklisted and leaves the read time unchanged,
			// so the next call retries.
			if (ret!=null) return false; 
			blacklistreadtime = new GregorianCalendar();
		}
		if (blacklistcache.contains(ip.getHostAddress())) return true;
		return false; 
		
	}
	
	
	public Ret getblacklist(IOLogger log)
	{
			Properties blackprop = new Properties();
			Ret ret = zutils.loadproperties(log,blackprop,getfile("galnevan.blacklistedip"));
			if (ret!=null) return ret; 
			// The cache is cleared only after a successful load, so on failure the old list stays.
			blacklistcache.clear();
			Iterator<?> ip_itr = blackprop.keySet().iterator();
			while(ip_itr.hasNext())
			{
				String peer = (String)ip_itr.next();
				blacklistcache.add(peer);
			}
		
			return null; 
	}
	
	public Ret saveblacklist(IOLogger log)
	{
		File blacklistfile = getfile("galnevan.blacklistedip");
		Properties prop = new Properties();
		Iterator<String> blist_itr = blacklistcache.iterator();
		while(blist_itr.hasNext())
		{
			String cur = blist_itr.next();
			prop.put(cur, "");
		}
		return zutils.saveproperties(log, prop, blacklistfile);
	}
	
	
	public abstract String getjavabinary();
	
	/*
	 * Returns true if the command param was present. false if there is none. 
	 */
	public static boolean hasparam(String hasparam)
	{
		// A null array becomes an empty one, so the later loops can rely on it.
		if (cmdlineparams==null)
		{
			cmdlineparams = new String[0];
			return false;
		}
		for(int i=0;i<cmdlineparams.length;i++)
		{
			// The entry must match exactly after trimming. Dash-prefixed entries are checked too.
			if (Utils.safetrim(cmdlineparams[i]).equals(hasparam)) return true;
		}
		return false;
	}
	
	/* 
	 * Returns the nth (counting from 1) command line parameter, or "" if there is none. 
	 * 		Skips empty parameters and anything that starts with a -
	 */
	public static String getparam(int nthparam)
	{
		if (cmdlineparams==null)
		{
			cmdlineparams = new String[0];
			return "";
		}
		int paramnum = 0; 
		for(int i=0;i<cmdlineparams.length;i++)
		{
			String toparse = Utils.safetrim(cmdlineparams[i]);
			if (toparse.length()==0) continue; 
			if (toparse.startsWith("-")) continue;
			paramnum++;
			if (paramnum==nthparam) return toparse;
	
		}
		return ""; // haven't found it. 
	}
	
	public static int paramlength()
	{
		// Unlike getparam, entries are not trimmed and empty ones are counted, so " -x" and ""
		// both count. cmdlineparams is not initialized here, so it must not be null.
		int returnme = cmdlineparams.length;
		for (int i=0;i<cmdlineparams.length;i++)
		{
			if (cmdlineparams[i].startsWith("-")) returnme--; 
		}
		return returnme;
	}


	public abstract void sendsystemnotification(String title,String text);
	public abstract void sendusermessage(String title,String text);
	
	public abstract peerdefinition forceconnect();
	
	public abstract int get_start_app_throttle_minimum_seconds();
	
	public abstract String getprocessid();
	
	public abstract void writepidfile(String pid,String filename);
}
