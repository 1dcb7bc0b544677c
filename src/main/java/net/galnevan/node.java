/*
 * Holds one remote node's identity and known routes, and exchanges application packets with it
 * through an AppConnection. A reply's RB routeback is fed to setrouteandapphop or setapphop, which
 * record a route and the last hop; pickaroute then fixes favoredroute as the route with the fewest
 * hops. send needs both values, so a routeback must be recorded first. Methods return null on
 * success and an error Ret otherwise.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class node {
	public String zenuid;
	/**
	 * Backed by a ConcurrentHashMap so routes can be added while pickaroute iterates; duplicates
	 * collapse because route equality is by routeout.
	 */
	public Set<route> routes;
	public String displayname;
	public String email;
	public IOLogger log;
	public String favoredroute;
	private int packetcounter;
	protected int timeoutseconds;
	public String apphop; //last hop of this node's full app routeback.
	
	@Override
	public String toString() {
		return displayname + " " + email + " routes: " + routes.size();
	}
	
	public node(IOLogger l, String name, String em, String uid,int timeoutsecs) {
		routes = Collections.newSetFromMap(new ConcurrentHashMap<route, Boolean>());
		log = l;
		displayname = name;
		email = em;
		zenuid = uid;
		apphop = null;
		packetcounter = 0;
		timeoutseconds = timeoutsecs;
	}
	
	/**
	 * Wraps the serialized app packet in a function Z envelope whose RO is favoredroute, the
	 * delimiter, then apphop, and adds the caller's options and the app packet's ard so the reply
	 * can be matched. Inner packet and envelope carry the same pn; the counter advances only when
	 * the envelope is stamped, so a send that fails earlier reuses the number.
	 */
	public Ret send(AppConnection ac, apppacket apppak, HashMap<String,String> options /*nullable*/) {
		log.debug("Sending application packet in envelope: " + apppak.toString());
		apppak.add("pn",packetcounter);
		byte[] blob = apppak.serialize(log);
		//find a route if we don't have one yet.
		if(favoredroute == null) {		
			Ret r = pickaroute();
			if(r != null) return r;
		}		
		apppacket packet = new apppacket(log,null);
		packet.function = "Z";
		String fr = favoredroute;
		if(apphop == null) {
			return Ret.r(log, "Unable to send app data packet, no app hop information has been received.");
		}
		String routeout = fr + ZDefs.delim + apphop;
		packet.add("RO",routeout);
		//add any options to the packet
		if(options != null) {
			for(String key : options.keySet()) {
				packet.add(key, options.get(key));
			}
		}
		packet.blob = blob;
		//add the ard for the thread to identify the response
		Long ard = apppak.getlong8("ard");
		if(ard != null) packet.add("ard", ard);
		//add packetnumber
		packet.add("pn", packetcounter++);		
		//clean packet
		Comm.cleanpacket(packet);
		//send it
		Ret r = ac.sendpacket(packet);
		if(r != null) return r;
		return null;				
	}
	
	public Ret /*maybe*/ receive(AppConnection ac,ArrayList<apppacket> appp,ArrayList<apppacket> kicked,String idsexpected) {
		return receive(ac,appp,kicked,idsexpected,timeoutseconds,true);
	}
	
	/** returns null on timeout when throwexceptiononerror is false. */
	public Ret /*maybe*/ receive(AppConnection ac,ArrayList<apppacket> appp,ArrayList<apppacket> kicked,String idsexpected,int timeout,boolean throwexceptiononerror) {	
		// Blocks up to timeout seconds for the next item. On success kicked is cleared and left
		// holding only its envelope, ready for setapphop, and the blob is unwrapped into appp
		// filtered by idsexpected.
		log.debug("Getappdatafromqueue start.");
		AppConnection.incomingappdata iad = ac.getappdatafromqueue(timeout);
		log.debug("Getappdatafromqueue finish.");
		if(iad == null) {
			if(throwexceptiononerror) return Ret.r(log, 1,"Read data timed out.","Read application data timed out.");
			return null;
		}
		log.debug("blob copy length = " + iad.incomingappdata.length);
		
		byte[] blob = iad.incomingappdata;
		
		log.debug("blob copy complete.");
		kicked.clear();
		kicked.add(iad.envelope);
		return ac.unwrapenvelope(blob,appp,idsexpected);
	}
	
	/**
	 * Same dequeue as receive but keeps only the envelope. On a quiet timeout it also returns null
	 * and leaves kicked untouched, so callers see the difference only through kicked.
	 */
	public Ret receiveenvelope(AppConnection ac, ArrayList<apppacket> kicked, int timeout, boolean throwexceptiononerror) {
		log.debug("Getappdatafromqueue start.");
		AppConnection.incomingappdata iad = ac.getappdatafromqueue(timeout);
		log.debug("Getappdatafromqueue finish.");
		if(iad == null) {
			if(throwexceptiononerror) return Ret.r(log, 1,"Read data timed out.","Read application data timed out.");
			return null;
		}
		kicked.clear();
		kicked.add(iad.envelope);
		return null;		
	}
	
	/**
	 * Keeps an existing non-blank favoredroute; otherwise keeps the route with the fewest hops,
	 * and the strict comparison keeps the earliest one met on ties. Example: routes with 2, 1 and
	 * 1 hops give the first 1-hop route in iteration order. An empty set returns an error and
	 * leaves favoredroute unset.
	 */
	public Ret /*maybe*/ pickaroute() {
		if(Utils.safetrim(favoredroute).length() > 0) return null; //already has favoredroute;
		
		route r = routes.isEmpty() ? null : routes.iterator().next();//just pull the first one off for default.
		if(r == null) return Ret.r(log, "No routes found for node: " + toString());
		int shortesthops = r.hops;
		Iterator<route> iterator = routes.iterator();
		while(iterator.hasNext()) {
			route r2 = iterator.next();
			log.debug("Found route: " + r2.routeout + " hops: " + r2.hops);
			if(r2.hops < shortesthops) {
				log.debug("Route is shorter, using this route: " + r2.routeout + " hops: " + r2.hops);
				r = r2;
				shortesthops = r2.hops;
			}
			
		}
		
		favoredroute = r.routeout;
		log.debug("Favored route for this node: " + toString() + " is: " + favoredroute);
		
		return null;
	}
	
	public Ret setapphop(apppacket kicked) {	
		//get the apphop for this specific node.
		String routeback = kicked.getstringn("RB");
		if(routeback.length() == 0) return Ret.r(log, "setapphop looking for full app routeback in apppacket, finding no routeback in the response.");
		return setapphop(routeback);
	}
	
	/**
	 * The apphop is the text after the last delimiter: with delimiter D, routeback aDbDc gives c.
	 * A routeback with no delimiter is rejected and apphop keeps its old value.
	 */
	public Ret setapphop(String routeback) {
		int idx = routeback.lastIndexOf(ZDefs.delim);
		if(idx == -1) return Ret.r(log, "setapphop looking for full app routeback in apppacket, finding no last hop in routeback: " + routeback);
		apphop = routeback.substring(idx+1);
		log.debug("node's apphop is: " + apphop);
		return null;
	}
	
	public Ret setrouteandapphop(apppacket kicked) {
		String routeback = kicked.getstringn("RB");
		if(routeback.length() == 0) return Ret.r(log, "setrouteandapphop looking for full app routeback in apppacket, finding no routeback in the packet.");
		return setrouteandapphop(routeback);
	}
	
	/**
	 * Splits at the last delimiter: aDbDc stores apphop c and a one-hop route aDb. The route is
	 * given the current time, so its routetime comes out near zero.
	 */
	public Ret setrouteandapphop(String routeback) {
		//get the apphop for this specific node.
		Ret r = setapphop(routeback);
		if(r != null) return r;
		String routeout = routeback.substring(0,routeback.lastIndexOf(ZDefs.delim));
		log.debug("Route to zenserver: " + routeout);
		route r2 = new route(routeout,new GregorianCalendar().getTimeInMillis());
		routes.add(r2);
		return null;		
	}
	
	public void settimeoutseconds(int x) {
		timeoutseconds = x;
	}
	
	public int gettimeoutseconds() {
		return timeoutseconds;
	}
}
