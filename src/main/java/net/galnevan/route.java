/*
 * Records one path to a node: hops counts delimiter characters in routeout, so aDbDc gives 2,
 * routetime is milliseconds since stime, and equality is by routeout alone.
 */
package net.galnevan;

import java.util.GregorianCalendar;

public class route {
	public String routeout;
	public int hops;
	public long routetime;
	public long lastcontact;
	
	@Override
	public String toString() {
		return routeout;
	}
	
	public route(String rout,long stime) {
		routeout = rout;
		hops = 0;
		for(int i=0;i<routeout.length();i++) {
			if(routeout.charAt(i) == ZDefs.delim.charAt(0)) hops++;
		}
		lastcontact = new GregorianCalendar().getTimeInMillis();
		routetime = lastcontact - stime;
	}
	
	@Override
	public int hashCode() {
		return routeout.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof route) {
			route r2 = (route)o;
			if(r2.routeout.equals(routeout)) return true;
		}
		return false;
	}

}
