package net.galnevan;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;

import java.util.ArrayList;

public class apppacket extends Packet {

	public int version = 1;
	
	
	private String grouppw;						// the literal group password to use, in plaintext
	
	// constructor for inbound
	public apppacket(IOLogger log, String grouppw, byte[] data) {		// inbound
		super(log, data);
		
		// Remember the group password to use
		this.grouppw = grouppw;
		if (this.grouppw == null) this.grouppw = "nomoreta"; 		// if nulls are passed in the group_password, then use the no-password value that works
	}

	// constructor for outbound
	public apppacket(IOLogger log, String grouppw) {					// outbound
		super(log);
		
		this.grouppw = grouppw;
		if (this.grouppw == null) this.grouppw = "nomoreta";		// if null is passed in the group_password, just go ahead and use the "no password" group password
	}

	// set the group password, should probably do this one right after a packet is constructed in response to another
	void setgrouppw(String grouppw) {
		this.grouppw = grouppw;
	}
	
	// Serialize, overloading the inner serialization to compress and encrypt, if needed
	public byte[] serialize(IOLogger log) {
		byte[] serialdata = super.serialize_data();
		
		// Compress
		ArrayList<byte[]> outdata = new ArrayList<byte[]>();
		Ret ret = zutils.compress_data(log, serialdata, outdata);
		if (ret != null) {
			return new byte[0];
		}

		// Now encrypt it if needed
		ret = zutils.encrypt(log, outdata.get(0), this.grouppw, new byte[0], outdata);			// pass in empty array for our salt
		if (ret != null) {
			return new byte[0];
		}
		return outdata.get(0);					// spit out this fully encrypted and ready to send byte[] array
	}

	
	// Unserialize, overlaoded to decompress and decrypt, if needed
	//
	// returns:
	// - null = good / non-null = bad
	//
	public Ret unserialize() {
		
		// Decrypt it, if needed
		ArrayList<byte[]> workdata = new ArrayList<byte[]>();
		Ret ret = zutils.decrypt(log, indata, this.grouppw, workdata);
		if (ret != null) return ret;
		
		// Every packet is compressed before it is encrypted, so what doesn't expand was encrypted with another password.
		// indata stays as it came, so the packet can be read again with another password.
		if (zutils.decompress_data(log, workdata.get(0), workdata) != null) return Ret.r(log, ZDefs.GROUP_PASSWORD_MISMATCH_MARKER + " Unable to decompress packet.");
		indata = workdata.get(0);
		
		return unserialize_data();
	}

	
	
	// Pretty-print out a reasonably short summary of this packet
	// - idea is that this will scan very easily
	// - doesn't print much
	//
	@Override
	public String toString() {
		return apppacket_display(this);
	}

	
	//
	// Display the apppacket as a short line of text
	//
	public static String apppacket_display(apppacket p) {
		String idstring = "";
		boolean isrequest = true;
		
		Long l = p.getlong8("zri");
		if (l != null) {
			if (l == 0) idstring = "unsolicited";		// should be rare to see this, not a canned response
			else idstring = "" + l;
		}

		l = p.getlong8("zrd");
		if (l != null) {
			if (l == 0) idstring = "unsolicited";		// should be rare to see this, not a canned response
			else idstring = "" + l;
			isrequest = false;
		}
		
		// drop in if it's an application request
		if (idstring.equals("")) {
			l = p.getlong8("ari");
			if (l != null) {
				if (l == 0) idstring = "unsolicited";		// should be rare to see this, not a canned response
				else idstring = "" + l;
			}
	
			l = p.getlong8("ard");
			if (l != null) {
				if (l == 0) idstring = "unsolicited";		// should be rare to see this, not a canned response
				else idstring = "" + l;
				isrequest = false;
			}
		}
		
		// no req_id, not a response, hard to know what's going on here, just leave a blank
		if (idstring.equals("")) idstring = "N/A";
		
		String function = getfunctiondisplaytext(p);
	
		String boutdastuff = "";
		if (p.blob == null) boutdastuff = "No blob";
		else boutdastuff = "Blob is " + p.blob.length + " bytes";

		String moredastuff = "";
		for (String key : p.datapile.keySet()) {
			Object ob = p.datapile.get(key);
			
			if (ob == null) {
				ob = "[null]";
			} else {
			if (ob instanceof byte[]) {
				String mybytes = Utils.bytestohexstring((byte[])ob);
				mybytes = Utils.maxout(mybytes, 20);
				ob = mybytes;
			}}
			moredastuff += ", "+key+"="+ob.toString();
		}
		
		return "Function: " + function + ". " + ((isrequest == true)?"Req_id: ":"Resp_id: ") + idstring + ". " + boutdastuff + moredastuff;
	}

	// construct a display string from an apppacket
	public static String getfunctiondisplaytext(apppacket p) {

		String function = p.function;
		if (p.function.equals("ping")) {
			function = "ping";
		} else if (p.function.equals("pingack")) {
			function = "ping_ack";
		} else if (p.function.equals("getpeerinfo")) {
			function = "get_peer_info";
		} else if (p.function.equals("getpeerinforesponse")) {
			function = "get_peer_info_response";
		} else if (p.function.equals("sharepeerlist")) {
			function = "share_peer_list";
		} else if (p.function.equals("bye")) {
			function = "goodbye";
		} else if (p.function.equals("ai")) {
			function = "app_info";
		} else if (p.function.equals("air")) {
			function = "app_info_response";
		} else if (p.function.equals("findnodebroadcast")) {
			function = "find_node_broadcast";
		} else if (p.function.equals("findnodebroadcastresponse")) {
			function = "find_node_broadcast_response";
		} else if (p.function.equals("startapp")) {
			function = "cmd_start_app";
		} else if (p.function.equals("startappok")) {
			function = "cmd_start_app_ok";
		} else if (p.function.equals("startapperr")) {
			function = "cmd_start_app_err";
		} else if (p.function.equals("startappbusy")) {
			function = "cmd_start_app_busy";
		} else if (p.function.equals("Z")) {
			function = "cmd_route_data";
		} else if (p.function.equals("registerapp")) {
			function = "cmd_register_app";
		} else if (p.function.equals("registerappresponse")) {
			function = "cmd_register_app_response";
		} else if (p.function.equals("unregisterallappgroup")) {
			function = "cmd_unregister_all_app_group";
		} else if (p.function.equals("unregisterallappgroupresponse")) {
			function = "cmd_unregister_all_app_group_response";
		}
		
		return function;
	}

}
