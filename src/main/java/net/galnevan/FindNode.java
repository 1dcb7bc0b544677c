package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Finds other members of the app and group of one AppConnection by broadcasting and waiting for
 * answers.
 */
public class FindNode 
{
	protected IOLogger log; 
	private AppConnection appconnection;
	
	public FindNode(IOLogger log,AppConnection appconnection)
	{
		this.log = log;
		this.appconnection = appconnection;
		
	}
	
	/*
	 * findgroupmembers():
	 * Broadcasts a find node request for the app and group of this connection and waits for members to answer. 
	 * Waits at least waittime_nodes seconds, returning early once a node shows up in foundnodes.
	 * 
	 * Returns a return object if there are any bad errors. 
	 * If the operation works then it returns null. 
	 * Check the hashmap for any good nodes. 
	 */
	public Ret findgroupmembers(HashMap<String,node> foundnodes, int waittime_nodes)
	{
		String appname = appconnection.getappname();
		String groupname = appconnection.getgroupname();
		apppacket packet_broadcast = new apppacket(log,null);
		packet_broadcast.function ="findnodebroadcast";
		
		
		String broadcastid = zutils.world_unique_id();
		log.debug("Find group members for: " + appname + " " + groupname);
		// Registered before the broadcast goes out, so an answer that comes back at once already
		// has a map to land in.
		appconnection.register_find_node_broadcast_response_holder(broadcastid,foundnodes);
		
		// Broadcast id, app name and group name
		packet_broadcast.add("bid", broadcastid);
		packet_broadcast.add("an", appname);
		packet_broadcast.add("gn", groupname);
		
		
		// "bt" is an absolute expiry time in epoch millis, 120 seconds from now, not a duration.
		GregorianCalendar broadcast_timeout = new GregorianCalendar();
		broadcast_timeout.add(GregorianCalendar.SECOND,ZDefs.BROADCAST_TTL_SECONDS);
		packet_broadcast.add("bt", broadcast_timeout.getTimeInMillis()); // 2 minutes
		packet_broadcast.add("bh",ZDefs.BROADCAST_MAX_HOPS); // Broadcast Hops
		
		Ret ret = appconnection.sendpacket(packet_broadcast);
		if (ret!=null) return ret; 

			
		// Wait for nodes to come back. 
		boolean timedoutsofar = false; 
		GregorianCalendar timenodewaitstarted = new GregorianCalendar();
			
		log.debug("Waiting minimum of " + waittime_nodes + " seconds for a groupmember response...");
		while(!timedoutsofar)
		{
			synchronized(foundnodes)
			{
				try 
				{
					// wait releases the lock on foundnodes, so whichever thread fills the map can
					// add to it in the meantime.
					foundnodes.wait(1000);
				}
				catch (InterruptedException e) 
				{
					log.debug("Caught interrupted exception in waiting for a groupmemeber in findgroupmembers. returning early.");
					// An interrupt ends the wait, and the method returns null just as it does
					// after a timeout, with the interrupt flag set again for the caller.
					Thread.currentThread().interrupt();
					break; 
				}
				// Any entry counts, including entries already in the map before the call. Such a
				// map returns after at most one second.
				if (!foundnodes.isEmpty()) 
				{
					log.debug("A new groupmember was found, returning found node from findgroupmembers.");
					return null; // Found nodes are left in foundnodes for the caller. 
				}
			}
			// Checked only after each one-second wait, so even a waittime of 0 waits once and the
			// total can overshoot by up to a second.
			if (zutils.timedout(timenodewaitstarted,waittime_nodes)) timedoutsofar = true; 
		}
		
		log.debug("We waited " + waittime_nodes + " seconds for a groupmember response, and got nothing. Returning empty handed.");
		return null; 
	}
		
}
