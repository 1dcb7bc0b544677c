/*
 * Describes a known peer by host:port address plus last-seen time, display name, email and a
 * mothership flag, with identity decided by hostname alone.
 */
package net.galnevan;

import java.util.Comparator;
import java.util.Date;

public class peerdefinition implements Cloneable {
	public String hostname; //host:port notation.
	public long lastseen;
	public boolean isthishostamothership;
	public String displayname;
	public String email;
	/**
	 * Returns the sign of the long difference instead of casting it, since narrowing a large
	 * lastseen gap to int could flip the order; sorts oldest first.
	 */
	public static class peerdefinitioncomparitor implements Comparator<peerdefinition> { //sort on lastseen. smaller = earlier.
		@Override
		public int compare(peerdefinition o1, peerdefinition o2) {
			long retint = o1.lastseen - o2.lastseen;
			if(retint == 0) return 0;
			else if(retint > 0) return 1;
			return -1;
		}		
	};
	
	public peerdefinition() {
		lastseen = new Date().getTime();
		hostname = null;
		isthishostamothership = false;
		displayname = "";
		email = "";
	}
	
	/**
	 * this copys the details to a new peerdefinition
	 */
	public peerdefinition(peerdefinition copyme) {
		hostname = copyme.hostname;
		lastseen = copyme.lastseen;
		isthishostamothership = copyme.isthishostamothership;
		displayname = copyme.displayname;
		email = copyme.email;		
	}
	
	@Override
	public peerdefinition clone() {
		try {
			peerdefinition retval = (peerdefinition)super.clone();
			retval.hostname = hostname;
			retval.lastseen = lastseen;
			retval.isthishostamothership = isthishostamothership;
			retval.displayname = displayname;
			retval.email = email;
			return retval;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public String toString() {
		return hostname+":"+lastseen+":"+displayname+":"+email;	
	}
	
	/**
	 * hashCode and equals both use only hostname, so definitions for one address are duplicates in
	 * hash collections whatever their other fields; hostname must be set before either is used.
	 */
	@Override
	public int hashCode() {
		return hostname.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
	    if(!(o instanceof peerdefinition)) {
	    	return false;
	    }
	    if(o == this) return true; //same object.
	    /* Check to see if the objects are in the same state */
	    peerdefinition opd = (peerdefinition)o;
	    return opd.hostname.equals(hostname);
	}

	/**
	 * True when the address equals the fixed one from getmothership, or when the flag marks this
	 * host as a mothership.
	 */
	public static boolean ismothership(peerdefinition node) { //if peer is a mothership
		String mothership = getmothership();
		if(node.hostname.equals(mothership)) return true;
		if(node.isthishostamothership) return true;
		return false;
	}
	
	public static String getmothership() {
		return "ms.hub.example:1123";
	}
	
	public static String getmothershiphost() {
		return "ms.hub.example";
	}
}
