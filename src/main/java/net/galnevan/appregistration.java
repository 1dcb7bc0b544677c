package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

//--------------------------------------------
//--------------------------------------------
// registration of local applications on this computer
// 
// REGISTERING THESE ON THIS LEVEL DOES NOT IMPLY THAT THEY ARE
// CALLABLE OR REACHABLE FROM THE OUTSIDE WORLD.
// Thhis is a local level security item, and if anything
// in the library is called by an outside node, then outside routines
// will be needed that lookup similar info and call locally registered apps.
//
// WARNINGS:
//  - NO INPUT DATA SANITIZING IN HERE. BE CAREFUL IF DEBUGGING!
public class appregistration {
	
	private Platform platform;
	private IOLogger log;

	private static HashMap<String, liveapplication> registeredapps = new HashMap<String, liveapplication>();
	private static GregorianCalendar lastupdate = null;
	
	public appregistration(IOLogger log, Platform platform) {
		this.platform = platform;
		this.log = log;
	}

	
	// is the passed in live application a registered application?
	public boolean isthisappregistered(liveapplication app) {
		// cache our local copy of registration data if needed
		if (zutils.timedout(lastupdate, 1) == true) {
			loadcachefromdisk();
		}
		
		//
		// do a memory lookup to the hash table
		//
		synchronized (registeredapps) {
			// if it's any group, just look for any entry with the matching application name
			if (app.anygroup() == true) {
				Iterator<String> hashkeys_itr;
				for (hashkeys_itr = registeredapps.keySet().iterator(); hashkeys_itr.hasNext(); ) {
					String key = hashkeys_itr.next();
					liveapplication thisapp = registeredapps.get(key);
					if (thisapp == null) continue;
					
					if (app.appname.equals(thisapp.appname)) return true;
				}
				
				//
				// didn't find ANY instance of this application name. fail.
				//
				return false;
				
			} else {
				// just look for the exact group
				if (registeredapps.containsKey(app.key().toLowerCase(Locale.US)) == true) return true;
			}
		}
		
		return false;
	}
	
	
	// return an arraylist of the registration
	public Ret getregisteredapplist(ArrayList<String> out) {
		// cache our local copy of registration data if needed
		loadcachefromdisk();
		
		//
		// do a memory lookup to the hash table
		//
		synchronized (registeredapps) {
			Iterator<String> hashkeys_itr;
			for (hashkeys_itr = registeredapps.keySet().iterator(); hashkeys_itr.hasNext(); ) {
				String key = hashkeys_itr.next();
				out.add(key);						// we'll add the key
			}
		}
		
		return null;
	}
	
	
	// fill in the blank from the registry
	public Ret getappdefinition(liveapplication app) {
		synchronized (registeredapps) {
			liveapplication thisapp = null;					// points to correct object local to the hash table
			
			if (app.anygroup() == true) {
				// no group specified, use the first entry with this application name
				Iterator<String> hashkeys_itr;
				for (hashkeys_itr = registeredapps.keySet().iterator(); hashkeys_itr.hasNext(); ) {
					String key = hashkeys_itr.next();
					thisapp = registeredapps.get(key);
					if (thisapp == null) continue;					// wierd, nulls shouldn't be in there
					
					String lc_name = thisapp.appname;
					if (app.appname.equals(lc_name) == true) {		// always use lc version of stuff, both sides
						break;
					}
					thisapp = null;									// keep looking
				}
				
				if (thisapp == null) return Ret.r(log, "Unable to find registered application name: " + app.appname);					// nothin'
				
			} else {
				// look for the specified group
				thisapp = registeredapps.get(app.key().toLowerCase(Locale.US));			// always use lc version of stuff, both sides
				if (thisapp == null) return Ret.r(log, "Unable to find registered application name: " + app.appname + " groupname: " + Utils.safetrim(app.groupname));				// nothin'
			}
			
			//
			// okay, we must have correct thisapp pulled out of registered thing
			// so move the appgroup innards into our regular passed in object
			//
			app.execute = thisapp.execute;
			app.executeparams = thisapp.executeparams;
		}
		return null;
	}
	
	
	// Load the registered application list from disk into the cache
	//
	private Ret loadcachefromdisk() {
		File f;
		
		log.debug("Loading registered app list from cache.");
		synchronized (registeredapps) {
		
		// load the defaults from the platform's file method
		// or return
		f = platform.getfile( "registeredapps.txt");
		BufferedReader in = null;
		try {
			registeredapps.clear();
			
			in = new BufferedReader(new FileReader(f));
			while (in.ready() == true) {
				String str = in.readLine();
				if (str == null) break;
				
				String vals[] = str.split(Utils.regexify(ZDefs.delim));
				if (vals.length < 2) continue;
				
				String appname = Utils.safetrim(vals[0]).toLowerCase(Locale.US);				// always use lc version of stuff, both sides
				if (appname.length() == 0) continue;
				if (appname.startsWith("#")) continue;
				
				liveapplication la = new liveapplication();
				la.appname = appname;
				
				la.groupname = null;
				if (vals.length > 1) la.groupname = vals[1].toLowerCase(Locale.US);		// always use lc version of stuff, both sides
				if (Utils.safetrim(la.groupname).length() == 0) la.groupname = null;
				
				if (vals.length > 2) la.execute = Utils.unescapepipe(Utils.safetrim(vals[2])).split(" ");			// ideally we'd parse this with a semi colon delim but this will work for execs and params as well
				
				if (vals.length > 3) la.executeparams = Utils.unescapepipe(Utils.safetrim(vals[3]));
				
				log.debug("Reading in registered app: " + la.toString());
				registeredapps.put(la.key(), la);
			}
			in.close();
			
			lastupdate = new GregorianCalendar();
			
		} catch (FileNotFoundException e) {
			log.debug("Cache file: " + f + " not found or readable, will create new one. Err: " + e.getMessage());
			registeredapps.clear();	
		} catch (IOException e) {
			try { in.close(); } catch (IOException e2) { }
			return Ret.r(log, "Error reading from registered app file. Err: " + e.getMessage());
		}
		
		return null;
	}}
	
	
	// Store the contents of our registration cache to disk
	private Ret writecachetodisk() {	
		
		synchronized (registeredapps) {
		File f;
		
		f = platform.getfile( "registeredapps.txt");
		try {
			BufferedWriter in = new BufferedWriter(new FileWriter(f));
			PrintWriter pwrite = new PrintWriter(in);
			Iterator<String> hashkeys_itr;
			for (hashkeys_itr = registeredapps.keySet().iterator(); hashkeys_itr.hasNext(); ) {		// this gets them in an unordered list, that's okay, it's already appname + group
				String key = hashkeys_itr.next();
				liveapplication la = registeredapps.get(key);
				
				if (Utils.safetrim(la.appname).length() == 0) continue;
				
				String str = "";
				str += Utils.safetrim(la.appname).toLowerCase(Locale.US) + ZDefs.delim;							// always use lc version of stuff, both sides 
				str += Utils.safetrim(la.groupname).toLowerCase(Locale.US) + ZDefs.delim;
				str += Utils.safetrim(Utils.escapepipe(Utils.unsplit(la.execute))) + ZDefs.delim;
				str += Utils.safetrim(Utils.escapepipe(la.executeparams));
				
				
				pwrite.write(str + Utils.CRLF);
			}
			
			in.close();
			
		} catch (IOException e) {
			return Ret.r(log, "Error writing registered app file. Err: " + e.getMessage());
		}
		
		return null;
	}}
	

	// Register this app according to appname and groupname
	// An existing entry with the same key is replaced
	//
	public Ret registerapplication(liveapplication app) {

		synchronized (registeredapps) {
		
		// cache our local copy of registration data if needed
		Ret ret = loadcachefromdisk();
		if (ret != null) return ret;
		
		// toss the new one into the hash
		String key = app.key().toLowerCase(Locale.US);				// always use lc version of stuff, both sides
		log.debug("Adding new registered app: " + key);
		registeredapps.put(key, app);
		
		// store it
		ret = writecachetodisk();
		if (ret != null) return ret;

		return null;
	}}
	
	
	// Unregister all apps within this group
	//
	public Ret unregisterapplicationgroup(String groupname) {

		synchronized (registeredapps) {
		
		// cache our local copy of registration data if needed
		Ret ret = loadcachefromdisk();
		if (ret != null) return ret;
		
		// cycle through them and kick out any with this groupname
		for (Iterator<String> i_apps = registeredapps.keySet().iterator(); i_apps.hasNext(); ) {
			String key = i_apps.next();
			if (key.toLowerCase(Locale.US).startsWith((groupname + ZDefs.delim).toLowerCase(Locale.US))) i_apps.remove();
		}
		
		// store it
		ret = writecachetodisk();
		if (ret != null) return ret;

		return null;
	}}
	
	
	// Unregister the one application and group specified
	//
	public Ret unregisterspecificapplicationandgroup(String key) {

		synchronized (registeredapps) {
		
		// cache our local copy of registration data if needed
		Ret ret = loadcachefromdisk();
		if (ret != null) return ret;

		registeredapps.remove(key);

		// store it
		ret = writecachetodisk();
		if (ret != null) return ret;

		return null;
	}}
	

}
