/*
 * Supplies the desktop Java side of Platform: storage paths, user preferences read from the
 * galnevan.prefs file, launching child processes, and the process id and pid file. Preference
 * values sit in instance fields that loadprefs fills from platform defaults, then overrides from
 * the file; each getter calls loadprefs first and then reads its field under the static synclock.
 * Setters rewrite one key in the file through setprefsproperty and zero the static refresh timer,
 * so the next getter reloads. start_application launches a process and hands its output streams to
 * eatoutput threads.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;

public class PlatformJava extends Platform
{
	/**
	 * Null until passed in, set by setlog, or created lazily by initlog; the notification methods
	 * check for null because they may run before any of these.
	 */
	private IOLogger		log;

	public PlatformJava()
	{
	}
	
	public PlatformJava(IOLogger log)
	{
		this.log = log; 
	}
	
	@Override
	public void setlog(IOLogger log)
	{
		this.log = log;
	}

	/**
	 * Creates a logger only when none exists, writing to getlogfile() unless the -stdout parameter
	 * is present, in which case "stdout" is passed instead.
	 */
	private void initlog()
	{
		if (this.log != null) return;

		String logfile = getlogfile();
		
		if (Platform.hasparam("-stdout")) logfile = "stdout";
		
		
		this.log = new IOLogger(logfile, 0, "zen");
	}
	

	@Override public boolean isandroid() { return false; }
	
	@Override
	protected String getplatformspecificbasestoragedirectory()
	{
		return "/usr/local/galnevan";
	}
	
	/**
	 * Appends "galnevan/" below the base storage directory, with addslash making sure a separator
	 * sits between the parts.
	 */
	@Override
	public String getcachestoragedirectory()
	{
		String basedir = Utils.addslash(getbasestoragedirectory());
		return basedir + Utils.addslash("galnevan/");
	}
	
	
	private String prefsemail;
	private String prefsdisplayname;
	private int prefsport;
	private boolean prefsiamzendemic;
	private boolean prefsdebugging;
	private int prefsminpeersperzone;
	private int prefsmaxpeers;
	private int consoleport;
	private peerdefinition forceconnect;
	private int m_prefsoldpeercutoffdays;
	
	/**
	 * Static, so one lock guards the preference fields of every PlatformJava instance, and
	 * loadprefs holds it for its whole reload.
	 */
	private static Object synclock = new Object();
	
	@Override
	public String getemail()
	{
		loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsemail;
		}
	}

	@Override
	public String getdisplayname()
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsdisplayname;
		}
	}

	@Override
	public String gethostname()
	{
		// This is deceiving - do not expect to use one of these commands to get an externally visible host name
		
		return Utils.getlocalhostname();

	}

	@Override
	public int getlistenport() 
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsport;
		}
	}

	@Override
	public boolean getdebugging() 
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsdebugging;
		}
	}
	
	@Override
	public int getoldpeercutoffdays()
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.m_prefsoldpeercutoffdays;
		}
	}

	/**
	 * The static timer holds the millisecond time of the last load that finished without throwing,
	 * shared by all instances; 0 forces the next loadprefs to reload.
	 */
	private static Object prefsrefreshtimerlock = new Object();
	private static long prefsrefreshtimer = 0;
	/**
	 * Per instance, so the first loadprefs on a new object always reads the file even if another
	 * instance refreshed the shared timer moments before.
	 */
	private boolean firsttimein = true;

	/**
	 * Reloads only when zutils.timedout reports the shared timer expired for 30, or on this
	 * instance's first call, and otherwise returns at once. A reload snapshots the compared
	 * values, resets the fields to platform defaults, applies file overrides, and logs at debug
	 * level only if something changed.
	 */
	public void loadprefs()
	{
		// prepare

		GregorianCalendar prefsrefreshinterval;
		Properties prefs; 

		synchronized(PlatformJava.synclock)
		{
			prefsrefreshinterval = new GregorianCalendar();
			synchronized(PlatformJava.prefsrefreshtimerlock)
			{
				prefsrefreshinterval.setTimeInMillis(PlatformJava.prefsrefreshtimer);
			}
	
			prefs = new Properties();
			
			// check if cache expired
			
			if (zutils.timedout (prefsrefreshinterval, 30) == false && this.firsttimein == false) return;
			
			this.firsttimein = false;
			
			// check for changes
	
			String oldemail = Utils.safetrim(this.prefsemail);
			// Snapshot of the values compared after reloading; trimming both sides keeps
			// whitespace-only differences from counting as a change.
			String olddisplayname = Utils.safetrim(this.prefsdisplayname);
			int oldport = this.prefsport;
			int oldminpeersperzone = this.prefsminpeersperzone;
			int oldmaxpeers = this.prefsmaxpeers;
			int oldoldpeercutoffdays = this.m_prefsoldpeercutoffdays;
			
			// get platform defaults
	
			HashMap<String, Object> pdefaults = new HashMap<String, Object>();
			// Each key read below must be present with the cast type, since the unboxing runs
			// outside the try and a missing entry would escape this method.
			zutils.getplatformdefaultvalues(pdefaults);
			
			this.prefsdisplayname = (String) pdefaults.get("displayname");
			this.prefsemail = (String) pdefaults.get("emailaddress");
			this.prefsport = (Integer) pdefaults.get("listenport");
			this.prefsminpeersperzone = (Integer) pdefaults.get("minconnections");
			this.prefsmaxpeers = (Integer) pdefaults.get("maxconnections");
			this.prefsiamzendemic = (Boolean) pdefaults.get("iamzendemic");
			this.m_prefsoldpeercutoffdays = (Integer) pdefaults.get("oldpeercutoffdays");
	
			// get overrides from file
	
			// Load the existing configuration file from the config
			try
			{
				initlog();
	
				// The returned Ret is not checked here; whatever keys the load left in prefs are
				// applied, and absent ones keep the defaults set above.
				zutils.loadproperties(this.log, prefs, super.getfile("galnevan.prefs"));
				
				String email = Utils.safetrim((String) prefs.get("emailaddress"));
				if (email.length() >= 1) this.prefsemail = email; 
			
				String displayname = Utils.safetrim((String) prefs.get("displayname"));
				if (displayname.length() >= 1) this.prefsdisplayname = displayname;
				
				// Numeric keys override only when Utils.val returns something other than
				// Utils.badstring, so a missing or unparsable listenport keeps its default.
				int newport = Utils.val((String) prefs.get("listenport"));
				if (newport != Utils.badstring) this.prefsport = newport;
				
				int newminpeersperzone = Utils.val((String) prefs.get("minconnections"));
				if (newminpeersperzone != Utils.badstring) this.prefsminpeersperzone = newminpeersperzone;
				
				int newmaxpeers = Utils.val((String) prefs.get("maxconnections"));
				if (newmaxpeers != Utils.badstring) this.prefsmaxpeers = newmaxpeers;
				
				// consoleport has no platform default; when Utils.val yields its -1 fallback the
				// value becomes ZDefs.CONSOLE_PORT, 1122.
				int newconsoleport = Utils.val((String) prefs.get("consoleport"), -1); if (newconsoleport == -1) newconsoleport = ZDefs.CONSOLE_PORT;
				this.consoleport = newconsoleport;
				
				int newoldpeercutoffdays = Utils.val((String) prefs.get("oldpeercutoffdays"), -1);
				if (newoldpeercutoffdays == -1) newoldpeercutoffdays = ZDefs.DEFAULT_OLD_PEER_CUTOFF_DAYS;
				else this.m_prefsoldpeercutoffdays = newoldpeercutoffdays;
				
				String forceconnect = Utils.safetrim((String) prefs.get("forceconnect"));
				// A value of three or more characters builds a peer whose hostname is that value,
				// lastseen is now and email is "galnevan@" plus the value; anything shorter clears
				// a previous forced peer.
				if (forceconnect.length() >= 3)
				{						
					this.forceconnect = new peerdefinition();
					
					this.forceconnect.hostname = forceconnect;
					this.forceconnect.lastseen = new Date().getTime();
					this.forceconnect.displayname = "forced connection to " + forceconnect;
					this.forceconnect.email = "galnevan" + "@" + forceconnect;
				}
				else this.forceconnect = null;
				
				// Unlike the numeric keys, these two always replace the earlier value with
				// whatever Utils.boolify returns for the file's entry.
				this.prefsiamzendemic = Utils.boolify((String) prefs.get("iamzendemic"));
				this.prefsdebugging = Utils.boolify((String) prefs.get("debugging"));
				
				// Set last refreshed
				synchronized(prefsrefreshtimerlock)
				{
					// Set only after every override applied without throwing, so a failed load
					// leaves the old timestamp and the next call tries again once it has expired.
					PlatformJava.prefsrefreshtimer = new GregorianCalendar().getTimeInMillis();
				}
			}
			catch (Throwable t)
			{
				this.log.error("Unable to load galnevan preferences: " + t.getMessage());
			}
	
			
			// announce any changes
			
			boolean unchanged = 
					oldemail.equals(Utils.safetrim(this.prefsemail)) &&
					olddisplayname.equals(Utils.safetrim(this.prefsdisplayname)) &&
					oldport == this.prefsport &&
					oldminpeersperzone == this.prefsminpeersperzone &&
					oldmaxpeers == this.prefsmaxpeers &&
					oldoldpeercutoffdays == this.m_prefsoldpeercutoffdays
					; 
			
			// Only email, display name, port, min and max peers and the cutoff days are compared,
			// so a change to consoleport, debugging or iamzendemic alone is not logged.
			if (unchanged == false)
			{
				this.log.debug("Prefs loaded: Email: " + this.prefsemail + " Display: " + this.prefsdisplayname + " listen port: " + this.prefsport + " minpeersperzone: " + this.prefsminpeersperzone + " maxpeers: " + this.prefsmaxpeers + (this.prefsiamzendemic ? " I am galnevan" : "") + " oldpeercutoffdays: " + this.m_prefsoldpeercutoffdays);
			}
		}
	}

	@Override
	public boolean iamzendemic()
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsiamzendemic;
		}
	}
	
	@Override
	public int getminpeersperzone()
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsminpeersperzone;
		}
	}
	
	@Override
	public int getmaxpeers()
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.prefsmaxpeers;
		}
	}

	@Override
	public int getconsoleport()
	{
		this.loadprefs();
		synchronized(PlatformJava.synclock)
		{
			return this.consoleport;
		}
	}

	// Starts the process and drains its stdout and stderr
	@Override
	public Ret start_application(IOLogger log, String[] execute, String[] args, String executeparams)
	{
		try
		{
	    	// Builds the command as execute, then args, then the optional
	    	// executeparams. It returns null on success and a Ret on failure.
	    	ArrayList<String> cmd = new ArrayList<String>();
	    	
	    	cmd.addAll(Arrays.asList(execute));
	    	cmd.addAll(Arrays.asList(args));
	    	
	    	if (executeparams != null) cmd.add(executeparams);

	    	String[] finalcmd = cmd.toArray(new String[cmd.size()]);
	    	
			Process p = Runtime.getRuntime().exec(finalcmd);
			// Both streams are drained on their own threads and the method returns without waiting
			// for the process to finish.
			new eatoutput(p.getErrorStream()).start();
			new eatoutput(p.getInputStream()).start();
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to start: " + Arrays.toString(execute) + " Error: " + t.getMessage());
		}
	}
	
	/**
	 * Reads its stream one character at a time until end of stream, discarding the data, then
	 * closes the stream whether or not reading failed.
	 */
	public class eatoutput extends Thread
	{
		 protected InputStream is;
		 
		 public eatoutput(InputStream is)
		 {
			this.is = is;
		 }
		 
		 @Override
		 public void run()
		 {
	    	InputStreamReader isr = null;
	    	try
	    	{
	    		isr = new InputStreamReader(this.is);
	    		// Drains until the process closes the stream, so a full pipe never stalls it.
	    		while (isr.read() != -1);
	    	}
	    	catch (Throwable t)
	    	{
	    		System.out.println("Caught throwable eating data: " + Utils.getstacktrace(t));
	    	}
	    	finally
	    	{
	    		try { this.is.close(); } catch (Throwable t) {}
	    	}
		 }
	}

	/**
	 * Builds java.home, bin and java joined by the platform file separator, for example
	 * /opt/jdk/bin/java; with no java.home it returns plain "java" for exec to find on the PATH.
	 */
	@Override
	public String getjavabinary()
	{
		String homepath = Utils.safetrim(System.getProperty("java.home"));
		if (homepath.length() > 0)
		{
			return Utils.addslash(homepath, System.getProperty("file.separator")) + "bin" + System.getProperty("file.separator") + "java";
		}
		
		return "java";
			
	}

	/**
	 * True only when the prefs file exists, loads with a null Ret, and holds displayname,
	 * minconnections and listenport; emailaddress and maxconnections are not required.
	 */
	@Override
	public boolean configexist()
	{
		if (Utils.exists(this.getfile(ZDefs.FILENAME_GALNEVAN_PREFS)) == false) return false;
		
		Properties prefs = new Properties(); 

		// Load the existing configuration file from the config
		Ret ret = zutils.loadproperties(this.log, prefs, this.getfile(ZDefs.FILENAME_GALNEVAN_PREFS));
		if (ret != null) return false;

		// Check that the required settings are present
		if(prefs.containsKey("displayname") == false) return false;
		if(prefs.containsKey("minconnections") == false) return false;
		if(prefs.containsKey("listenport") == false) return false;
		
		
		return true;
	}
	
	/**
	 * Reads the whole prefs file, sets one key and writes the whole file back; a missing file
	 * starts from empty properties, and a failed load returns without writing so existing settings
	 * are not overwritten by a partial set.
	 */
	private void setprefsproperty(String key, String value)
	{
		Properties prefs = new Properties();
		File prefile = this.getfile(ZDefs.FILENAME_GALNEVAN_PREFS);
		Ret ret;
		if (prefile.exists()) ret = zutils.loadproperties(this.log, prefs, prefile);
		else ret = null; 
		if (ret != null) return; // best to just silently return
		prefs.setProperty(key, value);
		zutils.saveproperties(this.log, prefs, prefile);
		
		synchronized (PlatformJava.prefsrefreshtimerlock)
		{
			// Zero marks the cache expired, so the next getter's loadprefs picks up the value just
			// written.
			PlatformJava.prefsrefreshtimer = 0;
		}
	}
	
	@Override
	public void setdisplayname(String displayname)
	{
		this.setprefsproperty("displayname", displayname);
	}

	@Override
	public void setemail(String email)
	{
		this.setprefsproperty("emailaddress", email);
	}

	@Override
	public void setport(int port)
	{
		// Numbers are stored as their decimal text, for example 1123 becomes "1123", which
		// Utils.val parses back on load.
		this.setprefsproperty("listenport", "" + port);
	}

	@Override
	public void setminpeersperzone(int minconnections)
	{
		this.setprefsproperty("minconnections", "" + minconnections);
	}

	@Override
	public void setmaxpeers(int maxconnections)
	{
		this.setprefsproperty("maxconnections", "" + maxconnections);
	}

	@Override
	public void setiamzendemic(boolean iamzendemic)
	{
		this.setprefsproperty("iamzendemic", Utils.unboolify(iamzendemic));
	}

	@Override
	public void setdebugging(boolean debug)
	{
		this.setprefsproperty("debugging", Utils.unboolify(debug));
	}
	
	@Override
	public void setconsoleport(int consoleport)
	{
		this.setprefsproperty("consoleport", "" + consoleport);
	}
	
	@Override
	public void setoldpeercutoffdays(int days)
	{
		this.setprefsproperty("oldpeercutoffdays", "" + days);
	}
	
	@Override
	public void sendsystemnotification(String notification, String data)
	{
		if (this.log != null) this.log.info("System notification: " + notification + " Data: " + Utils.safetrim(data));
	}
	
	@Override
	public void sendusermessage(String notification, String data)
	{
		if (this.log != null) this.log.info("User message: " + data);
	}

	/**
	 * Returns the peer built by the last loadprefs without reloading, and logs every call that
	 * returns a peer.
	 */
	@Override
	public peerdefinition forceconnect()
	{
		if (this.forceconnect == null) return null;
		if (Utils.safetrim(this.forceconnect.hostname).length() == 0) return null;
		
		this.log.info("Force connecting to only: " + this.forceconnect.hostname);
		
		return this.forceconnect;
	}

	@Override
	public int get_start_app_throttle_minimum_seconds()
	{
		return ZDefs.START_APP_TIMEOUT_THROTTLE_SECONDS_JAVA;
	}

	/**
	 * The runtime name is usually "pid@host"; for "4242@box" the part before '@' parses to 4242
	 * and "4242" is returned, while a non-numeric part gives "".
	 */
	@Override
	public String getprocessid()
	{
		String namestring[] = ManagementFactory.getRuntimeMXBean().getName().split("@");
		if (namestring.length == 0) return "";
		long v = Utils.val(namestring[0]);
		if (v == Utils.badstring) return "";
		return "" + v;
	}
	
	@Override
	public void writepidfile(String storagedir, String filename)
	{
		// An empty directory means no pid file; otherwise the file is created or overwritten with
		// the process id and any error is swallowed.
		if (storagedir.length() == 0) return;
		String fullpath = Utils.addslash(storagedir) + filename;
		
		File f = new File(fullpath);
		
		BufferedWriter w = null;
		try
		{
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
			w.write(this.getprocessid());
		}
		catch (Throwable t)
		{
			return;
		}
		finally
		{
			// Runs on both the normal and error paths, including the early return in the catch, so
			// the writer is closed whenever it was opened.
			Utils.closewriter(w);
		}
	}
}
