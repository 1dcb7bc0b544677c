package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Sends and receives apppackets over a peerconnection. Every use of peer.s happens while holding
 * the peer's lock, because another thread may close the socket and set s to null.
 */
public class Comm 
{
	private IOLogger log; 
	public Comm(IOLogger log)
	{
		this.log = log;
	}
	
	
	/*
	 * Send  a ping with another peers email address. 
	 * Any peer can say we need to have a connection with another peer without them initiating the conversation. 
	 */
	public Ret ping(peerconnection peer,peerconnection target_peer)
	{
		apppacket send_packet = new apppacket(log,null);
		send_packet.add("em", target_peer.email);
		send_packet.add("dn", target_peer.displayname);
		return requestresponse(peer,send_packet,"ping","pingack",null);
	}
	
	/*
	 * requestresponse: Sends a request and waits for its response. 
	 * 		requester_function: The function the requester will used to send the request
	 * 		expected_response_function: The responding response_function to wait for in this request_response send.  
	 *  	reqs: The ArrayList<apppacket> to use when waiting for the response. The given reqs will be cleared before use.
	 *  	requestor_packet: A packet to be use for the request if the requester wishes to send any args. Most requests won't use this but some might.
	 */
	public Ret requestresponse (peerconnection peer, apppacket requester_packet, String requester_function, String expected_response_function, ArrayList<apppacket> reqs)
	{
		// A null packet is replaced by an empty one. The function field is always overwritten with
		// requester_function.
		if (requester_packet==null) requester_packet = new apppacket(log,null);
		requester_packet.function = requester_function;
		
		// A random request ID is used to make sure we get our response properly. 
		long request_id = zutils.randomrequestid();
		requester_packet.add("zri", request_id);
		
		log.debug("Starting request-response for req_id: " + request_id);
		// Send the request packet to the peer.
		Ret ret = sendpacket(peer,requester_packet);
		if (ret!=null) return ret; 	
		log.debug("awaiting response for request-response for req_id: " + request_id);
		// Wait for the response packet
		if (reqs==null) reqs = new ArrayList<apppacket>();
		// Cleared so that index 0 after findpacket is the packet matching this request_id.
		reqs.clear();
		ret = peer.findpacket(request_id,reqs,30,true,true);  // wait for the response. 
		if (ret!=null) return ret; 
		
		// Relies on findpacket having put at least one packet into reqs whenever it returns null.
		apppacket response_packet = reqs.get(0);
		// A matching id with the wrong function is an error. The packet stays in reqs for the
		// caller to inspect.
		if (!response_packet.function.equals(expected_response_function)) return Ret.r(log,"REQ->RESP: We got a response for our request_id, but it isn't the response function we expected. requestfunction: " + requester_function +  " expected response: " + expected_response_function + " but we got: " + response_packet.function);
		return null; 

	}
	
	/* Sends a bye to the peer, unless its socket is already gone. 
	 * If a request ID is supplied, also send a request initiated bye.
	 */
	public void goodbye(peerconnection peer,Long req_id,String reason)
	{
		// This check only skips the work early. The lock is released before sending, so sendpacket
		// checks s again itself.
		synchronized(peer)
		{
			if (peer.s==null)
			{
				log.info("We were going to say goodbye, but somebody beat us and the socket is gone already.");
				return; 
			}
		}
		reason = Utils.safetrim(reason); 
		log.info("Sending goodbye function to: " + peer.getdisplaystring() + " reason: " + reason);
		apppacket send_packet = new apppacket(log,null);
		send_packet.function = "bye";
		send_packet.add("reason", reason); 
		// The result of this send is not checked, and the req_id bye below is still attempted.
		sendpacket(peer,send_packet);
		
		if (req_id==null) return; 

		log.info("Sending goodbye function to: " + peer.getdisplaystring() + " with req_id: " + req_id + " reason: " + reason);
		send_packet = new apppacket(log,null);
		send_packet.function = "bye";
		// The request id goes under "zrd" here, while outgoing requests carry their own id under
		// "zri".
		send_packet.add("zrd", req_id);
		send_packet.add("reason", reason); 
		sendpacket(peer,send_packet);
		
	}
	
	/* If the peer is an application, the packet is sent plain. 
	 * Otherwise it is serialized with encryption. */ 
	public Ret sendpacket(peerconnection peer,apppacket packet)
	{
		/*
		 * Don't want to debug log the keep alive packet. 
		 */
		if (!packet.function.equals("Z")) log.info("Sending packet for command: " + apppacket.display(packet) + " to --> " + peer.toString());
		
		// Changes the caller's packet: QUEUE_ADD_TIME is gone from it after this call.
		Comm.cleanpacket(packet);	
		
		byte[] data;
		if (!peer.isapplication)
		{
			data = packet.serialize(log);
			log.debug("Sending packet, peer is zen, encrypting.");
		}
		else 
		{
			/*
			 * When talking to an application, we don't try to {de}encrypt, {de}compress, or authenticate.
			 */
			data = packet.serialize_data();
			log.debug("Sending packet, peer is application, sending plain.");
		}
		
		/* Synchronize on the peer so another thread can't close the socket and set s to null while we send. 
		 * This may block this thread while the peer is busy with a large send. */
		synchronized(peer)
		{
			if (peer.s==null)
			{
				return Ret.r(log,"sendpacket found socket already closed not calling senddatablock.");
			}
			// packet.version is sent with the block. A receiver running getpackets rejects
			// versions outside 1-100.
			Ret ret = zutils.senddatablock(log,peer.s,data,packet.version);
			log.debug("Sending packet complete, data sent: " + data.length);
			return ret; 
		}
	}
	
	/*
	 * Blocks for up to timeout seconds on the given peerconnection. It it gets any traffic, it parses 
	 * traffic into packets, decrypts them, and stuffs them in a queue in the peer object. 
	 * 
	 * Returns Ret if there is a critical error. May have received some traffic if that is the case.
	 * Returns null if there have been no critical errors. Check peer object to see how many packets we received.
	 * 
	 * expectpacket: If set, a timeout without traffic is an error.
	 * priority: Passed on to getpackets when queuing received packets. 
	 */
	Ret blockonpeerconnectionandgetpackets(peerconnection peer,int timeout,boolean expectpacket,boolean priority)
	{
		// Declared outside the try so the finally block can close it on every path.
		Selector selector = null;
		try
		{
			SocketChannel peer_channel = null; 
			
			// The channel is copied under the lock, but it may be closed once the lock is
			// released. That case ends in the ClosedChannelException handler below.
			synchronized(peer)
			{
				if (peer.s==null)
				{
					return Ret.r(log,"blockonpeerandgetpackets found socket already closed.");
				}
				peer_channel = peer.s;	
			}
			// Open a selector and switch the channel to non-blocking
			selector = Selector.open();
			// The channel stays non-blocking after this method returns, so later reads on peer.s
			// are non-blocking too.
			peer_channel.configureBlocking(false);

			// Register for read events
			SelectionKey key = peer_channel.register(selector,SelectionKey.OP_READ);
			key.attach(peer); 
			// timeout is in seconds, so 30 becomes 30000 ms. A timeout of 0 becomes select(0),
			// which waits until traffic arrives instead of returning at once.
			if (selector.select(1000*timeout)==0) // wait timeout seconds for traffic. 
			{
				if (expectpacket) return Ret.r(log,"Timed out expecting packet that did not arrive in time.");
				else return null; 
			}
			
			Ret ret = getpackets(peer,priority);
			if (ret != null) return ret; 
			
			// If peer has disconnected but we didn't get a goodbye, return error. 
			if (peer.disconnected)
			{ 
				// EOF without a prior bye is an error. After a bye, the disconnect is a normal
				// result.
				if (!peer.disconnectedgoodbye)
				{
					return Ret.r(log, "Expecting peer info from application, got EOF. Dropping.");	

				}
				return null;
			}
			return null; 
		}
		catch (ClosedChannelException e)
		{
			peer.disconnected = true; 
			return Ret.r(log, "Connection is closed: " + peer.toString());
		}	
		catch (Throwable e)
		{
			// Any other failure also marks the peer disconnected, so callers stop using it.
			peer.disconnected = true; 
			return Ret.r(log, "Unable to make selector for connection: " + peer.toString());
		}
		finally
		{
			// Close errors are ignored, so they can't replace the Ret already being returned.
			try{if (selector!=null) selector.close();}catch(IOException e){}
		}
	}	
	
	/**
	 * Reads at most maxpacketspercall blocks, decodes each one and queues it on the peer. Returns
	 * null when no data arrived, on EOF, and after a bye. Returns a Ret on read, version or decode
	 * failures.
	 */
	public Ret getpackets(peerconnection peer,boolean priority)
	{
		int maxpacketspercall = 1; //Prevents saturation of the CPU
		int i=0; 
		while (true)
		{
			
			if (maxpacketspercall==i) break; 
			i++; 
			ArrayList<byte[]> dataarray = new ArrayList<byte[]>();
			ArrayList<byte[]> versionarray = new ArrayList<byte[]>();
			ArrayList<Boolean> endarray = new ArrayList<Boolean>();
			// Read under the peer's lock so the socket can't be set to null mid-read.
			synchronized(peer)
			{
				if (peer.s==null)
				{
					return Ret.r(log,"getpackets found socket already closed, not calling readdatablock.");
				}
				Ret ret = zutils.readdatablock(log,peer.s,dataarray,versionarray,endarray);
				if (ret!=null) return ret; 
			}
			
			// Any end marker means EOF. The peer is marked disconnected without
			// disconnectedgoodbye, which blockonpeerconnectionandgetpackets reports as an error.
			if (endarray.size()>0)
			{
				peer.disconnected=true; 
				return null; 
			}
			
			
			if (dataarray.size()==0)
			{
				return null; // No data arrived. 
			}
	
			
			
			// Data arrived
			
			// version of the SDU format as sent by the remote host. 
			int sduversion = Utils.bytetoint(versionarray.get(0));
			// The range is inclusive: versions 1 and 100 are accepted, while 0 and 101 are
			// rejected.
			if (sduversion<ZDefs.MIN_VERSION || sduversion > ZDefs.MAX_VERSION) return Ret.r(log,"We don't support version: " + sduversion + " packets. Supported range: " + ZDefs.MIN_VERSION + "-" + ZDefs.MAX_VERSION);

			
			byte[] data = dataarray.get(0);
		

			apppacket packet = new apppacket(log, null, data);


			Ret ret = null;
			
			if (!peer.isapplication)
			{
				log.debug("getpackets, decrypting and decompressing.");
				ret = packet.unserialize();
				if (ret != null) return ret; 
			}
			else 
			{
				log.debug("getpackets, not decrypting or decompressing.");
				ret = packet.unserialize_data();
				if (ret != null) return ret; 
			}

			
			log.debug("getpacket: got incoming packet from: " + peer.toString() + ". Packet: " + packet.toString());
			
			// Queued before the bye check, so a bye packet also reaches the peer's queue.
			peer.addtoappropriatequeue(packet,priority); 
			
	
			
			//Handle bye commands. 
			if (packet.function.equals("bye"))
			{
				String reason = packet.getstringn("reason");
				log.debug("Got goodbye command in getpackets. Reason: " + reason);
				endarray.add(true); 
				peer.disconnected = true; 
				// With this flag set, blockonpeerconnectionandgetpackets returns null instead of
				// an EOF error.
				peer.disconnectedgoodbye = true; 
				return null; 
			}
			
			// Record the last time we had some packets for this peer. 
			peer.lastpingtime = (new GregorianCalendar()).getTimeInMillis();					
		}	
		
		return null; 
	}
	
	public static void cleanpacket(apppacket packet)
	{
		// Remove the queuing time, no one needs to know when exactly you added a packet to a thread blocking queue. 
		packet.datapile.remove("QUEUE_ADD_TIME");
	}	


	
}
