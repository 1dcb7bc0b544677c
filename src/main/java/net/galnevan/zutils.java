/*
 * Static helpers for the peer networking code: framed block reads and writes on non-blocking
 * socket channels, gzip and AES/SHA-256 wrappers, locked property-file access, and upkeep of the
 * shared maps in FindPeers. senddatablock frames a block as a peppered length, an offset field and
 * the payload. readdatablock, driven by blockreadpacket, reads the block back through readuntil,
 * and a Selector opened per call supplies each wait for readability or writability. The
 * live-connection, route-id, live-application and peer-list maps are each guarded by locking the
 * map object itself, while elock serializes the crypto calls. The request helpers send an
 * apppacket carrying a random request id and wait through AppConnection.findpacket for the reply
 * with that id.
 */
package net.galnevan;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class zutils 
{
	/**
	 * Maps a byte count to the value sent in a block's length header: nine times the count plus
	 * 749, so 10 becomes 839. unpepperlength reverses it.
	 */
	public static int pepperlength(int currentlength)
	{
		return (currentlength * 9) + 749;
	}
	
	/**
	 * Inverts pepperlength and returns -1 when the header value minus 749 is not a multiple of
	 * nine. 839 gives 90 / 9 = 10. 840 leaves remainder 1 and gives -1; readdatablock then asks
	 * readuntil for -1 - 4 = -5 bytes, which readuntil rejects as an invalid size.
	 */
	public static int unpepperlength(int currentlength)
	{
		currentlength = currentlength - 749;
		if (currentlength % 9 != 0)
			return -1;
		return currentlength/9;
	}

	//Sends data on a non blocking socket.
	public static synchronized Ret senddatablock(IOLogger xlog, SocketChannel s, byte putdata[], int offset)
	{
		// Being static synchronized, the method holds the class lock for every send in the
		// process, the same lock checkblacklistedip takes. The extra lock on the channel also
		// excludes other code that synchronizes on the same SocketChannel. The three writes below
		// must go out back to back, or a reader would mix fields from different blocks.
		synchronized (s)
		{
			byte packlengthbytes[];
			byte b[];
			int blocklength;
			
			try 
			{
				// The offset goes out as its own field right after the header; readdatablock reads
				// a 4-byte field at this position into its originsize list.
				b = Utils.inttobyte(offset);

				//putdata is already encrypted if it needs to be.	

				blocklength = pepperlength(putdata.length + b.length);
				
				// The header counts the offset field plus the payload, not itself. With a 4-byte
				// offset field and 100 payload bytes the header holds pepperlength(104) = 1685,
				// and the reader subtracts 4 after unpeppering to get the 100 bytes still to read.
				packlengthbytes = Utils.inttobyte(blocklength);

				// Each writeblock returns null on success; the first non-null Ret ends the send at
				// once, with any earlier fields already on the wire.
				Ret r = writeblock(xlog, s, packlengthbytes);
				if (r != null)
					return r;

				r = writeblock(xlog, s, b);
				if (r != null)
					return r;

				r = writeblock(xlog, s, putdata);
				if (r != null)
					return r;

				return null;
			} 
			catch (Throwable t) 
			{
				// An exception thrown by the first blockforwrite inside writeblock, such as a
				// Selector that cannot be opened, reaches here and becomes a generic error Ret.
				return Ret.r(xlog, "Error writing data out: " + t.getMessage() + " Cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t));
			}
		}
	}

	/**
	 * Writes all of pb to a non-blocking channel, waiting for writability before every write,
	 * since a non-blocking write may accept only part of the buffer or none of it. Returns null
	 * once pb.length bytes have gone out.
	 */
	private static Ret writeblock(IOLogger xlog, SocketChannel s, byte[] pb) throws Throwable
	{
		Ret r = blockforwrite(xlog, s);
		if (r != null)
			return r;

		int tot = pb.length;
		int off = 0;

		ByteBuffer wrappedbuff = ByteBuffer.wrap(pb);
		try 
		{
			int offnow = off;
			int totnow = tot;

			int writecount = s.write(wrappedbuff);

			totnow -= writecount;
			offnow += writecount;

			while (totnow > 0)
			{
				// Rewrapping from offnow with the remaining count resumes where the channel
				// stopped: for a 1000-byte array whose first write takes 600, the next buffer
				// covers bytes 600 to 999.
				wrappedbuff = ByteBuffer.wrap(pb, offnow, totnow);

				r = blockforwrite(xlog, s);
				if (r != null)
					return r;

				writecount = s.write(wrappedbuff);

				totnow -= writecount;
				offnow += writecount;
			}

			return null;
		}
		catch (Throwable e) 
		{
			// IOExceptions map to EEOF and any other throwable to ECONNABORTED, so callers can
			// tell them apart by error code.
			int errcode = ZDefs.ECONNABORTED;
			
			if (e instanceof IOException)
				errcode = ZDefs.EEOF;
			
			return Ret.r(xlog, errcode, "Write failed: " + e.getMessage());
		}
	}

	/**
	 * Waits up to timeoutsec seconds for one framed block, decodes it as a Packet and leaves it as
	 * the only entry of response. Returns null on success, ETIMEDOUT when the wait runs out, EEOF
	 * when the peer closed the channel, or the error from reading or decoding.
	 */
	public static Ret blockreadpacket(IOLogger xlog, SocketChannel c, ArrayList<Packet> response, int timeoutsec)
	{
		byte buff[];

		GregorianCalendar startedwaitingt = new GregorianCalendar();

		//Wait for the socket to become readable, retrying on select timeouts until the overall timeout.
		while (true)
		{
			if (zutils.timedout(startedwaitingt, timeoutsec))
			{
				Ret r = new Ret(xlog, ZDefs.ETIMEDOUT, null, "Response from server timed out.");
				return r;
			}
			
			// Each select may wait the full timeoutsec, so after one select times out the timedout
			// check above ends the loop on the next pass. Only ETIMEDOUT results are retried; any
			// other error is returned at once.
			Ret r = blockforreadtimeout(xlog, c, timeoutsec);
			if (r != null) {
				if (r.geterrcode() != ZDefs.ETIMEDOUT)
					return r;
			}
			else {
				
				break;
				
			}
		}

		ArrayList<byte[]> data = new ArrayList<byte[]>();
		ArrayList<byte[]> versions = new ArrayList<byte[]>();
		ArrayList<Boolean> justclosed = new ArrayList<Boolean>();

		Ret r = readdatablock(xlog, c, data, versions, justclosed);
		if (r != null)
			return r;

		// readdatablock reports a remote close through justclosed rather than as an error, so this
		// check has to come before data is used.
		if (justclosed.size() > 0)
			return Ret.r(xlog, ZDefs.EEOF, "Remote socket closed.");

		buff = data.get(0);

		// The Packet is built from the payload alone; the field read before it stays in the
		// versions list.
		Packet packet = new Packet(xlog, buff);

		r = packet.unserialize_data();
		if (r != null)
			return r;

		response.clear();
		response.add(packet);

		return null;
	}

	//Instead of reading all the bytes that it has available, it reads the correct number.
	public static Ret readdatablock(IOLogger xlog, SocketChannel c, ArrayList<byte[]> response, ArrayList<byte[]> originsize, ArrayList<Boolean> justclosed)
	{
		Ret r;
		int toread;
		int offset;
		int sz;
		
		try 
		{
			ArrayList<String> loglines = new ArrayList<String>();
			
			GregorianCalendar g = new GregorianCalendar();
			
			xlog.addtoarray("readdatablock, reading size.", loglines);
			
			// readuntil depends on non-blocking mode: its first read has to return 0 at once when
			// nothing has arrived instead of waiting.
			c.configureBlocking(false);

			// willneedmore is false, so this read does not wait for readability first;
			// blockreadpacket has already waited for it.
			r = readuntil(xlog, c, 4, response, false, justclosed);
			if (r != null)
				return r;

			if (justclosed.size() > 0)
				return null; //Remote end closed, the caller checks justclosed.

			if (response.size() == 0)  //No data to read.
				return null;

			byte[] sizebytes = response.get(0);

			// An invalid header makes sz -1; toread below then becomes -5, which readuntil
			// rejects.
			sz = unpepperlength(Utils.bytetoint(sizebytes));
			
			offset = 4;
			
			xlog.addtoarray("readdatablock, reading version.", loglines);
			
			r = readuntil(xlog, c, offset, originsize, true, justclosed);
			
			if (r != null)
				return r;
			
			if (justclosed.size() > 0)
				return null; //Remote end closed, the caller checks justclosed.

			// sz counts the 4-byte field just read plus the payload, so subtracting 4 leaves the
			// payload length.
			toread = sz - offset;
			
			xlog.addtoarray("readdatablock, reading remainder of block size = " + toread, loglines);

			r = readuntil(xlog, c, toread, response, true, justclosed);

			xlog.addtoarray("readdatablock, reading complete.", loglines);
			
			// The log lines are collected silently and written out only when the whole read took
			// more than 5 seconds.
			boolean odd = zutils.timedout(g, 5);
			
			if (odd)
				xlog.logarray(loglines);
			
			return r;
		}
		catch (Throwable t) 
		{
			return Ret.r(xlog, "Caught exception in readdatablock: " + t.getMessage() + " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t));
		}
	}

	/**
	 * Fills exactly len bytes into a new array and leaves it as the only entry of result. Only the
	 * first read may come back empty or at end of stream without an error: 0 bytes clears result
	 * and returns null, and -1 adds an entry to justclosed. Once bytes have arrived, each later
	 * read first waits for readability, and a 0 or -1 read then becomes an error Ret. len must lie
	 * between 1 and ZDefs.MAX_MEMORY_ALLOCATION.
	 */
	private static Ret readuntil(IOLogger xlog, SocketChannel c, int len, ArrayList<byte[]> result, boolean willneedmore, ArrayList<Boolean> justclosed)
	{
		try 
		{
			Ret r = null;
				
			// Cleared on every call, so justclosed describes only the latest read.
			justclosed.clear();
			
			// Checked before the allocation below, so a bad header cannot request an oversized
			// array.
			if (len > ZDefs.MAX_MEMORY_ALLOCATION) 
			{
				return Ret.r(xlog, "Incoming packet invalid. Packet size too large: " + len + " / " + ZDefs.MAX_MEMORY_ALLOCATION);
			}

			if (len < 1) {
				return Ret.r(xlog, "Incoming packet invalid. Packet size: " + len);
			}

			if (willneedmore)
			{
				//Don't sleep on the first read. Just go for it.
				r = blockforread(xlog, c);
				if (r != null)
					return r;
			}

			byte[] lenbytes = new byte[len];
			ByteBuffer lenbytebuffer = ByteBuffer.wrap(lenbytes);

			int leftovers = len;

			// The buffer's position advances with each read, so the reads in the loop keep filling
			// the same array from where the last one stopped.
			int read = c.read(lenbytebuffer);

			if (read == 0) 
			{
				result.clear();
				return null;
			}

			if (read == -1) 
			{
				//EOF is reported through justclosed instead of an error.
				justclosed.add(false);
				xlog.debug("Got EOF on read socket, not returning error.");
				
				return null;
			}

			// For len 1000 and a first read of 600, leftovers drops to 400 and the loop reads the
			// rest.
			leftovers = leftovers - read;

			while (leftovers > 0) 
			{
				r = blockforread(xlog, c);
				if (r != null)
					return r;

				read = c.read(lenbytebuffer);

				if (read == 0)
					return Ret.r(xlog, "Nothing back from read after select read block.");

				if (read == -1)
					return Ret.r(xlog, "Connection closed on remote end 2.");

				leftovers = leftovers - read;
			}

			result.clear();
			result.add(lenbytes);
			
			return null;
		}
		catch (Throwable t) 
		{
			return Ret.r(xlog, "Unable to read data: " + t.getMessage() + " Cause: " + Utils.getcause(t));
		}
	}
	
	//Blocks on the select until a channel becomes available to read.
	private static Ret blockforread(IOLogger xlog, SocketChannel s)
	{
		// Uses the fixed ZDefs.READ_WRITE_PACKET_TIMEOUT_SECONDS wait for the waits inside a
		// block, unlike the caller-chosen wait in blockreadpacket.
		return blockforreadtimeout(xlog, s, ZDefs.READ_WRITE_PACKET_TIMEOUT_SECONDS);
	}
	
	/**
	 * Waits until the channel is readable, opening a fresh Selector on each call and closing it in
	 * finally, which also cancels the channel's registration. Returns null when readable, an
	 * ETIMEDOUT Ret when select returns no keys, and a generic Ret for a null channel or any
	 * exception. A timeoutsec of 0 makes select(0), which waits with no time limit.
	 */
	private static Ret blockforreadtimeout(IOLogger xlog, SocketChannel s, int timeoutsec)
	{
		if (s == null) 
		{
			return Ret.r(xlog, "Blockforread failed with no socket.");
		}

		Selector selector = null;

		try 
		{
			// A channel has to be in non-blocking mode before it can be registered with a
			// Selector; register throws otherwise.
			s.configureBlocking(false);

			// Tell the selector we are interested in Read
			selector = Selector.open();
			s.register(selector, SelectionKey.OP_READ);
			
			int keys = selector.select(timeoutsec * 1000);

			if (keys == 0)
			{
				return new Ret(xlog, ZDefs.ETIMEDOUT, null, "read timed out.");
			}

			return null;
		}
		catch (Throwable e) 
		{
			return Ret.r(xlog, "Error blocking for read: " + e.getMessage());
		}
		finally
		{
			try 
			{
				if  (selector != null)
					selector.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Same pattern as blockforreadtimeout for OP_WRITE with the fixed
	 * READ_WRITE_PACKET_TIMEOUT_SECONDS wait, but a timeout returns a generic Ret rather than
	 * ETIMEDOUT. Selector.open runs before the try, so an exception from it is thrown to the
	 * caller instead of becoming a Ret.
	 */
	private static Ret blockforwrite(IOLogger xlog, SocketChannel s)
	throws Throwable
	{
		if (s == null) 
		{
			return Ret.r(xlog, "Blockforwrite failed with no socket.");
		}

		Selector selectorWriter = Selector.open(); // selector is open here

		try 
		{
			s.configureBlocking(false);
			s.register(selectorWriter, SelectionKey.OP_WRITE);
			int keys = selectorWriter.select(ZDefs.READ_WRITE_PACKET_TIMEOUT_SECONDS*1000);

			if (keys == 0) 
			{
				return Ret.r(xlog, "Packet write timed out.");
			}

			return null;
		}
		catch (Throwable e) 
		{
			return Ret.r(xlog, "Error blocking for write: " + e.getMessage());
		}
		finally 
		{
			try 
			{
				if  (selectorWriter != null)
					selectorWriter.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Gzips origdata into a new array left as the only entry of result; result is untouched when
	 * compression fails.
	 */
	public static Ret compress_data(IOLogger xlog, byte[] origdata, ArrayList<byte[]> result)
	{
		ByteArrayOutputStream byteoutstream = new ByteArrayOutputStream();
		GZIPOutputStream gos;
		try 
		{
			gos = new GZIPOutputStream(byteoutstream);
			
			gos.write(origdata);
			
			// close finishes the gzip stream and writes its trailer; taking the bytes before this
			// would give an incomplete stream.
			gos.close();
		} 
		catch (IOException e) 
		{
			return Ret.r(xlog, "Unable to compress datablock: " + e.getMessage());
		}

		result.clear();
		result.add(byteoutstream.toByteArray());
		
		return null;
	}


	/**
	 * Inflates a whole gzip array into memory and leaves it as the only entry of result. Input
	 * that is not gzip or is cut short makes the stream throw, which becomes an error Ret with
	 * result untouched.
	 */
	public static Ret decompress_data(IOLogger xlog, byte[] compdata, ArrayList<byte[]> result)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try 
		{
			ByteArrayInputStream in = new ByteArrayInputStream(compdata);
			
			GZIPInputStream gin = new GZIPInputStream(in);
			
			// One 128 KiB chunk buffer serves every read; only the count actually read is copied
			// into out each time.
			byte[] buffer = new byte[1024 * 128];
			
			int read;
			
			while ((read = gin.read(buffer)) != -1) 
			{
				out.write(buffer, 0, read);
			}
			
			gin.close();
		} 
		catch (IOException e) 
		{
			return Ret.r(xlog, "Unable to decompress datablock: " + e.getMessage());
		}

		result.clear();
		result.add(out.toByteArray());
		
		return null;
	}
	
	/**
	 * Turns any password into exactly AESKEYBYTES (32) characters: an empty one is replaced by a
	 * fixed literal, then the string is doubled until it is long enough and cut to 32. "abc" grows
	 * to 6, 12, 24 and 48 characters and keeps the first 32, which is "abc" repeated ten times
	 * plus "ab". A null password throws when length() is called.
	 */
	private static String fixpassword(String s)
	{
		if (s.length() == 0)
		{
			s = "nomoreta";
		}
		
		while (s.length() < AESKEYBYTES)
		{
			s = s + s + "";
		}
		
		return s.substring(0, AESKEYBYTES);
	}
	
	//Note: we take in an IOLogger here, but we never log from it, we only reference Ret.r's which might hold it.
	private static Ret bcencrypt(IOLogger xlog, byte[] decdata, String password, byte[] optionaliv, ArrayList<byte[]> result)
	{
		int len = 0;
		int offset = 0;
		
		// Produces the IV followed by AES-256-CBC ciphertext with PKCS7 padding, left as the only
		// entry of result; bcdecrypt expects exactly this layout and the same password.
		String key = fixpassword(password);
	 
	 	byte[] cipherText; 

	 	byte[] iv = new byte[IVLEN];

		// An empty optionaliv means a fresh random IV from SecureRandom; otherwise the caller's
		// array is used as given, and CBC needs it to be IVLEN (16) bytes. optionaliv must not be
		// null.
		if (optionaliv.length == 0)
		{
			SecureRandom r = new SecureRandom();
			r.nextBytes(iv);
		}
		else
		{
			iv = optionaliv;
		}
		
		// A password with non-ASCII characters has more bytes than characters; the key keeps the first AESKEYBYTES.
		byte[] key1 = Arrays.copyOf(key.getBytes(), AESKEYBYTES);
		
		PKCS7Padding padding = new PKCS7Padding();
		PaddedBufferedBlockCipher cipher1 = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);

		KeyParameter keyParam = new KeyParameter(key1);
		ParametersWithIV params = new ParametersWithIV(keyParam, iv);
	    
		cipher1.reset();
		cipher1.init(true, params);
	 
		try 
		{
			// getOutputSize gives the padded length, because PKCS7 always adds 1 to 16 bytes: 20
			// input bytes give 32 bytes of ciphertext and so do 16, and with the IV in front both
			// results are 48 bytes. The check below confirms processBytes and doFinal filled the
			// array exactly.
			cipherText = new byte[cipher1.getOutputSize(decdata.length)];
			offset = cipher1.processBytes(decdata, 0, decdata.length, cipherText, 0); 
			len = cipher1.doFinal(cipherText, offset);
			
			if (offset + len != cipherText.length)
				return Ret.r(xlog, "Sanity failure, encryption length result not correct.");
		} 
		catch (Throwable e) 
		{
			return Ret.r(xlog, "unable to encrypt packet: " + e.getMessage());
		}
			
		// The IV is stored unencrypted in the first IVLEN bytes, where bcdecrypt reads it back.
		byte[] cyphertext2 = new byte[iv.length + cipherText.length];
		
		System.arraycopy(iv, 0, cyphertext2, 0, iv.length);
		
		System.arraycopy(cipherText, 0, cyphertext2, iv.length, cipherText.length);
		
		result.clear();
		result.add(cyphertext2);
		
		return null;
	}
	
	/**
	 * Reverses bcencrypt: the first IVLEN bytes are taken as the IV and the rest is decrypted with
	 * the key fixpassword derives from password. The plaintext, with padding removed, becomes the
	 * only entry of result.
	 */
	private static Ret bcdecrypt(IOLogger xlog, byte[] encdata, String password, ArrayList<byte[]> result)
	{
		int len = 0;
		int len2 = 0;
		
		String key = fixpassword(password);
		
		byte[] iv = new byte[IVLEN];
		
		// Input shorter than the IV fails before any cipher work, with
		// ZDefs.GROUP_PASSWORD_MISMATCH_MARKER at the front of the message.
		if (encdata.length < IVLEN)
		{
			return Ret.r(xlog, ZDefs.GROUP_PASSWORD_MISMATCH_MARKER + " Unable to decrypt packet: shorter than its IV.");
		}
		
		System.arraycopy(encdata, 0, iv, 0, IVLEN);
		
		byte[] key1 = Arrays.copyOf(key.getBytes(), AESKEYBYTES);
		KeyParameter keyParam = new KeyParameter(key1);
		ParametersWithIV params = new ParametersWithIV(keyParam, iv);
		
		PKCS7Padding padding = new PKCS7Padding();
		
		BufferedBlockCipher cipher1 = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);
		cipher1.reset();
		cipher1.init(false, params);
		
		try 
		{
			// When decrypting, getOutputSize is an upper bound because the padding length is known
			// only after doFinal; len is the real count, so only the first len bytes are copied
			// out. For 48 input bytes the buffer is 32, and if the last block ends in 12 padding
			// bytes len is 20.
			byte[] decipheredBytes = new byte[cipher1.getOutputSize(encdata.length - IVLEN)];
			len2 = cipher1.processBytes(encdata, IVLEN, encdata.length - IVLEN, decipheredBytes, 0);
			len = len2 + cipher1.doFinal(decipheredBytes, len2);
			
			byte[] cleartext = new byte[len];
			
			System.arraycopy(decipheredBytes, 0, cleartext, 0, len);
			
			result.clear();
			result.add(cleartext);
			
			return null;
		} 
		catch (Throwable e) 
		{
			// A wrong password usually surfaces here as a padding error from doFinal. The message
			// starts with EZENGRPPWMISMATCH, the prefix that clientpickanewsecret and
			// serveracceptanewsecret test with startsWith.
			return Ret.r(xlog, "EZENGRPPWMISMATCH Unable to decrypt packet: " + e.getMessage());
		}
	}
	
	/**
	 * Hex-encodes the SHA-256 digest of unhashed and leaves the string as the only entry of
	 * result; it always returns null.
	 */
	private static Ret bchash(IOLogger xlog, byte[] unhashed, ArrayList<String> result)
	{
		String hex = bytestohex(bchashbytearray(xlog, unhashed));
		
		result.clear();
		result.add(hex);
		
		return null;
	}
	
	/**
	 * Returns the 32-byte SHA-256 digest computed with Bouncy Castle's SHA256Digest.
	 */
	private static byte[] bchashbytearray(IOLogger xlog, byte[] unhashed)
	{
		SHA256Digest sha256 = new SHA256Digest();
		sha256.update(unhashed, 0, unhashed.length);
		byte[] sha256hash = new byte[sha256.getDigestSize()];
		sha256.doFinal(sha256hash, 0);
		
		return sha256hash;
	}
	
	/**
	 * Concatenates Utils.bytetohex of each byte in order.
	 */
	private static String bytestohex(byte[] sha256hash)
	{
		String r = "";
		for (int a = 0; a < sha256hash.length; a++)
		{
			r = r + Utils.bytetohex(sha256hash[a]);
		}
		
		return r;
	}

	/**
	 * All four public crypto entry points synchronize on this object, so at most one encrypt,
	 * decrypt or hash runs at a time in the process.
	 */
	public static Object elock = new Object();
	
	private static final int AESKEYBITS = 256;
	private static final int AESKEYBYTES = 32;
	private static final int AESBITS = 128;

	/**
	 * AES block size in bytes: the CBC IV length and the length of the prefix bcencrypt writes and
	 * bcdecrypt strips.
	 */
	public static final int IVLEN = 16;
	
	public static Ret encrypt(IOLogger xlog, byte[] unencrypted, String key, byte[] rand, ArrayList<byte[]> result)
	{
		synchronized(elock)
		{
			return bcencrypt(xlog, unencrypted, key, rand, result);
		}
	}
	
	public static Ret decrypt(IOLogger xlog, byte[] encdata, String key, ArrayList<byte[]> result)
	{
		synchronized(elock)
		{
			return bcdecrypt(xlog, encdata, key, result);
		}
	}
	
	public static Ret hash(IOLogger xlog, byte[] unencrypted, ArrayList<String> result)
	{
		synchronized(elock)
		{
			return bchash(xlog, unencrypted, result);
		}
	}
	
	public static byte[] hashbytearray(IOLogger xlog, byte[] unencrypted)
	{
		synchronized(elock)
		{
			return bchashbytearray(xlog, unencrypted);
		}
	}
	
	/**
	 * Logs the length, then at most the first 110 bytes and, for longer input, the last 10. For
	 * 500 bytes that is bytes 0 to 109 and 490 to 499; at exactly 110 bytes only the head is
	 * dumped.
	 */
	public static void logdatablock(IOLogger xlog, String label, byte[] bytes)
	{
		xlog.debug("total size: " + bytes.length);
		
		byte tailbytes[] = null;
		
		byte headbytes[] = bytes;
		
		if (bytes.length > 110)
			headbytes = Arrays.copyOfRange(bytes, 0, 110);
		
		xlog.debug(label + " first up to 110 bytes:");
		
		Utils.dumpbytes(xlog, headbytes);
		
		if (bytes.length > 110)
		{
			tailbytes = Arrays.copyOfRange(bytes, bytes.length - 10, bytes.length);
			
			xlog.debug(label + " last 10 bytes:");
			
			Utils.dumpbytes(xlog, tailbytes);
		}
	}
	
	/**
	 * Accepts a name whose trimmed form has 1 to ZDefs.MAX_ZONE_NAME_LENGTH characters, each found
	 * in validchars after lowercasing, so uppercase letters pass too.
	 */
	public static boolean isvalidzone(String zonestring)
	{
		//Zone names must be 1-60 alphanumeric characters, hyphen, period, and underscore.
		String group = Utils.safetrim(zonestring);

		if (group.length() == 0)
			return false;

		if (group.length() > ZDefs.MAX_ZONE_NAME_LENGTH)
			return false;

		String validchars = "abcdefghijklmnopqrstuvwxyz01234567890-_.";

		group = group.toLowerCase(Locale.US);

		for (int a = 0; a < group.length(); a++)
		{
			String s = group.substring(a, a+1);
			int i = validchars.indexOf(s);
			if (i == -1)
				return false;
		}

		return true;
	}
	
	/**
	 * Joins the strings with ZDefs.delim after escaping each one with escapepipe and then trimming
	 * it; an empty list gives an empty string.
	 */
	public static String serializestring(ArrayList<String> localzones) 
	{
		String result = "";
		
		for (String s : localzones)
		{
			if (result.length() > 0)
				result += ZDefs.delim; 
			
			result += Utils.safetrim(Utils.escapepipe(s));
		}
		
		return result;
	}
	
	/**
	 * String.split takes a regular expression, and the delimiter goes through Utils.regexify
	 * first. Pieces that are blank after trimming are skipped, but the value kept is the unescaped
	 * untrimmed piece; split also drops trailing empty pieces. Order is kept.
	 */
	public static ArrayList<String> unserializestring(String toparse)
	{
		String[] split = toparse.split(Utils.regexify(ZDefs.delim));
		
		ArrayList<String> res = new ArrayList<String>(split.length);
		
		for (int a = 0; a < split.length; a++)
		{
			String s = Utils.safetrim(split[a]);
			
			if (s.length() == 0)
				continue;
			
			s = Utils.unescapepipe(split[a]);
			
			res.add(s);
		}
		
		return res;
	}
	
	/**
	 * Same format as serializestring; HashSet iteration order is unspecified, so two calls on
	 * equal sets may list the items in different orders.
	 */
	public static String serializehashset(HashSet<String> localzones) 
	{
		String result = "";
		
		for (String s : localzones)
		{
			if (result.length() > 0)
				result += ZDefs.delim; 
			
			result += Utils.safetrim(Utils.escapepipe(s));
		}
		
		return result;
	}
	
	/**
	 * Unlike unserializestring it keeps blank pieces: an empty input splits into one empty piece,
	 * which is unescaped and added. Null input gives an empty set.
	 */
	public static HashSet<String> unserializehashset(String toparse)
	{
		if (toparse == null)
			return new HashSet<String>();
		
		String[] split = toparse.split(Utils.regexify(ZDefs.delim));
		
		HashSet<String> res = new HashSet<String>();
		
		for (int a = 0; a < split.length; a++)
		{
			String s = Utils.unescapepipe(split[a]);
			
			res.add(s);
		}
		
		return res;
	}
	
	/**
	 * True as soon as one zone of pc1 is in pc2's zones; names are compared exactly, case
	 * included.
	 */
	public static boolean sharezones(peerconnection pc1, peerconnection pc2)
	{
		for (String s : pc1.zones)
		{
			if (pc2.zones.contains(s))
				return true;
		}
		
		return false;
	}

	public static String world_unique_id()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Request ids pair a reply with its request: callers send the id under ari and wait in
	 * findpacket for the reply carrying it. A new Random is created on each call.
	 */
	public static long randomrequestid()
	{
		return Math.abs(new Random().nextLong()) + 10;
	}
	
	/**
	 * Serializes loadproperties callers inside this process; the file lock in loadpropertiesrunner
	 * is what covers other processes.
	 */
	private static Object propertieslock = new Object();
	
	/**
	 * Retries loadpropertiesrunner until it succeeds or 2 seconds have passed, returning null or
	 * the last error. Each failed attempt sleeps 200 ms, so about ten attempts fit in the window.
	 * Properties.load adds to p without clearing it, so entries from a failed attempt can remain.
	 */
	public static Ret loadproperties(IOLogger xlog, Properties p, File propfile)
	{
		synchronized (zutils.propertieslock)
		{
			Ret r = null;
			
			GregorianCalendar g = new GregorianCalendar();
			
			while (true) //Retry for up to 2 seconds, returning the last error.
			{
				if (zutils.timedout(g, 2))
				{
					//We've timed out.
					return r;
				}	
				
				r = loadpropertiesrunner(xlog, p, propfile);
				
				if (r == null)
					return null; //SUCCESS.
			}
		}
	}
	
	/**
	 * Reads propfile while holding an exclusive lock on it, the same lock saveproperties takes
	 * before truncating. Opening in rw mode creates the file if it is missing, so a missing file
	 * loads as empty. On failure it sleeps 200 ms before returning the error, which paces the
	 * retries in loadproperties.
	 */
	public static Ret loadpropertiesrunner(IOLogger xlog, Properties p, File propfile)
	{
		FileLock lock = null;
		FileInputStream fis = null;
		RandomAccessFile raf = null;

		try 
		{
			raf = new RandomAccessFile(propfile, "rw");
			lock = raf.getChannel().lock();
			// The stream shares the RandomAccessFile's descriptor, which is at position 0, so it
			// reads the locked file from the start.
			fis = new FileInputStream(raf.getFD());
			p.load(fis);
			
			return null;   
		}
		catch (Throwable t) 
		{
			Ret ret = Ret.r(xlog, "Exception while loading properties from: " + propfile + ": " + Utils.getcause(t) + " " + t.getMessage() + " " + Utils.getstacktrace(t));
			
			try {Thread.sleep(200);} catch (Throwable erf){}
			
			return ret;
		}
		finally 
		{
			// The streams are closed before the lock is released; an exception from any of these
			// steps is ignored.
			if (fis != null)
			{
				try {fis.close();} catch (IOException e1) {}
			}
			
			if (raf != null)
			{
				try {raf.close();} catch (IOException e1) {}
			}
			
			if (lock != null)
			{
				try {lock.release();} catch (IOException e) {}
			}
		}
	}

	/**
	 * Rewrites propfile under the same exclusive lock loadpropertiesrunner takes. The file is
	 * truncated only after the lock is held, so the emptying cannot happen while a locked reader
	 * is loading it; Properties.store then writes every entry after a timestamp comment line.
	 */
	public static Ret saveproperties(IOLogger xlog, Properties props, File propfile)
	{
		FileLock lock = null;
		FileOutputStream fos = null;
		RandomAccessFile raf = null;
		
		try 
		{
			raf = new RandomAccessFile(propfile, "rw");
			lock = raf.getChannel().lock();
			raf.setLength(0);
			fos = new FileOutputStream(raf.getFD());
			
			props.store(fos, null);
		} 
		catch (Exception e) 
		{
			return Ret.r(xlog, "Unable to save properties: " + e.getMessage());
		} 
		finally
		{
			if (fos != null)
			{
				try {fos.close();} catch (IOException e1) {}
			}
			
			if (raf != null)
			{
				try {raf.close();} catch (IOException e1) {}
			}
			
			if (lock != null)
			{
				try {lock.release();} catch (IOException e) {}
			}
		}
		
		return null;
	}

	//Prepends this connection's route id to the packet's route and returns the new route.
	public static String addrouteback(IOLogger xlog, peerconnection pc, apppacket ap)
	{
		// An empty RB gives just pc.routeid; otherwise ids stack front to back, so routeid r2 over
		// an existing RB of r1 gives r2, the delimiter, then r1.
		String route = "";
		
		String p = ap.getstringn("RB");
		
		if (p.length() == 0)
		{
			route = pc.routeid;
		}
		else
		{
			route = pc.routeid + ZDefs.delim + p;
		}
		
		ap.add("RB", route);
		
		return route;
	}

	//Return true if timed out.
	public static boolean timedout(GregorianCalendar starttime, int timeoutseconds) 
	{
		// A null start counts as timed out. The test moves now back by timeoutseconds and asks
		// whether that instant is after the start, so it is true only once more than
		// timeoutseconds have passed: with 5 seconds, a start at t and now at t + 6 s give t + 1
		// s, after the start, so true; at exactly t + 5 s the two are equal and the result is
		// false.
		if (starttime == null)
			return true;
		
		GregorianCalendar higher = new GregorianCalendar();
		higher.add(Calendar.SECOND, -timeoutseconds);

		if (higher.after(starttime))
			return true;

		return false;
	}

	//Return true if timed out.
	public static boolean timedoutdays(GregorianCalendar starttime, int timeoutdays) 
	{
		// Same test in calendar days; Calendar.add on DAY_OF_MONTH rolls over month and year
		// boundaries.
		if (starttime == null)
			return true;
		
		GregorianCalendar higher = new GregorianCalendar();
		higher.add(Calendar.DAY_OF_MONTH, -timeoutdays);

		if (higher.after(starttime))
			return true;

		return false;
	}
	
	//Return true if timed out.
	public static boolean timedouthours(GregorianCalendar starttime, int timeouthours) 
	{
		// Same test in hours, using HOUR_OF_DAY.
		if (starttime == null)
			return true;
		
		GregorianCalendar higher = new GregorianCalendar();
		higher.add(Calendar.HOUR_OF_DAY, -timeouthours);

		if (higher.after(starttime))
			return true;

		return false;
	}
	
	//Returns the wait length as a readable number of seconds.
	private static String timeoutremaining(GregorianCalendar starttime, int timeoutseconds) 
	{
		// Remaining time is start plus timeoutseconds minus now in whole seconds, truncated toward
		// zero, and it turns negative once the timeout has passed: start t, timeout 30 and now t +
		// 12.5 s give 17 seconds. starttime is cloned so the caller's calendar does not move.
		if (starttime == null)
		{
			return "0 seconds";
		}
		
		GregorianCalendar now = new GregorianCalendar();
		
		GregorianCalendar higher = (GregorianCalendar)starttime.clone();
		
		higher.add(Calendar.SECOND, timeoutseconds);

		long secondsleft = (higher.getTimeInMillis() - now.getTimeInMillis())/1000;
		
		return "" + secondsleft + " seconds";
	}
	
	/**
	 * A SocketException yields an empty enumeration rather than an error, so callers simply see no
	 * interfaces.
	 */
	public static Enumeration<NetworkInterface> getnetworkinterfaces()
	{
		try 
		{
			return NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e) 
		{
			//Don't have permission for this, oh well.
			
			ArrayList<NetworkInterface> nointerfaces = new ArrayList<NetworkInterface>();
			
			return Collections.enumeration(nointerfaces);
		}
	}
	
	//Makes sure the zone list, the blacklisted IP file and the preferences exist.
	public static void initialzenconfigsetup(Platform p, IOLogger xlog)
	{
		checkzonesfile(p, xlog);
		
		checkblacklistedip(p, xlog);
		
		checkprefs(p, xlog);
	}
	
	/**
	 * Defaults are applied only when the platform reports no existing configuration, so settings
	 * already saved are left as they are.
	 */
	private static void checkprefs(Platform p, IOLogger xlog)
	{
		if (p.configexist())
			return;
		
		setplatformdefaults(p);
	}
	
	/**
	 * Fills result with the eight default settings under the keys setplatformdefaults reads.
	 * Display name and email share one random number from 0 to 1,000,000,000 and the local host
	 * name: number 123 and host box give 123box and user123@box.
	 */
	public static void getplatformdefaultvalues(HashMap<String, Object> result)
	{
		long rnd = Math.round(Math.random() * 1000000000);
		String hn = Utils.getlocalhostname();
		
		String defaultdisplayname = "" + rnd + "" + hn;
		
		String defaultemailaddress = "user" + rnd + "@" + hn;
		
		int listenport = ZDefs.DEFAULT_LISTEN_PORT;
		int minpeersperzone = ZDefs.DEFAULT_MIN_CONNECTIONS;
		int maxpeersperzone = ZDefs.DEFAULT_MAX_CONNECTIONS;
		boolean iamzendemic = false;
		int consoleport = ZDefs.CONSOLE_PORT;
		int oldpeercutoffdays = ZDefs.DEFAULT_OLD_PEER_CUTOFF_DAYS;
		
		result.clear();
		
		result.put("displayname", defaultdisplayname);
		result.put("emailaddress", defaultemailaddress);
		result.put("listenport", listenport);
		result.put("minconnections", minpeersperzone);
		result.put("maxconnections", maxpeersperzone);
		result.put("iamzendemic", iamzendemic);
		result.put("consoleport", consoleport);
		result.put("oldpeercutoffdays", oldpeercutoffdays);
	}
	
	/**
	 * The casts and unboxing need exactly the keys and types getplatformdefaultvalues puts; a
	 * missing key would throw NullPointerException when unboxed.
	 */
	public static void setplatformdefaults(Platform p)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		getplatformdefaultvalues(result);
		
		String defaultdisplayname = (String) result.get("displayname");
		String defaultemailaddress = (String) result.get("emailaddress");
		int listenport = (Integer) result.get("listenport");
		int minpeersperzone = (Integer) result.get("minconnections");
		int maxpeersperzone = (Integer) result.get("maxconnections");
		boolean iamzendemic = (Boolean) result.get("iamzendemic");
		int consoleport = (Integer) result.get("consoleport");
		int oldpeercutoffdays = (Integer) result.get("oldpeercutoffdays");
		
		p.setdisplayname(defaultdisplayname);
		p.setemail(defaultemailaddress);
		p.setport(listenport);
		p.setminpeersperzone(minpeersperzone);
		p.setmaxpeers(maxpeersperzone);
		p.setiamzendemic(iamzendemic);
		p.setconsoleport(consoleport);
		p.setoldpeercutoffdays(oldpeercutoffdays);
	}
	
	/**
	 * Being static synchronized, it shares the class lock with senddatablock. Once the blacklist
	 * file exists nothing is done; otherwise the platform's blacklist is loaded and then saved
	 * through the platform.
	 */
	private synchronized static void checkblacklistedip(Platform p, IOLogger xlog)
	{
		File blacklist = p.getfile("galnevan.blacklistedip");
		
		if (Utils.exists(blacklist))
			return;
		
		p.getblacklist(xlog);
		
		p.saveblacklist(xlog);
	}
	
	/**
	 * Reads the zone list and saves it back on every call, whether or not the file already
	 * existed.
	 */
	private static void checkzonesfile(Platform p, IOLogger xlog)
	{
		HashSet<String> zones = p.getzonelist(xlog);
		
		p.savezonelist(xlog, zones);
	}
	
	//Galnevan server must be running to call this method.
	//It returns a human readable list representing the zen status.
	public static Ret getzenstatusaslist(Platform p, IOLogger xlog, ArrayList<String> result)
	{
		// The connection goes to the local listen port with the platform UID passed as its secret.
		int port = p.getlistenport();
		
		String secret = p.getUID(xlog);
		
		AppConnection actmp = new AppConnection(xlog, port, secret, "zeninfo", ZDefs.APPNAME_ZEN_INFO, "", 3);
	
		// connect runs before the try but its result is checked inside it, so finally shuts the
		// connection down even when connect failed.
		Ret r = actmp.connect(false);
		
		try
		{
			if (r != null)
				return r;
			
			apppacket ap = new apppacket(xlog, null);
			
			ap.function = "zenextendedinfo";

			long requestid = zutils.randomrequestid();

			ap.add("ari", requestid);

			xlog.debug("--- send zen info request packet from servlet start. ID: " + requestid);

			r = actmp.sendpacket(ap);

			if (r != null)
				return r;

			ArrayList<apppacket> packetresult = new ArrayList<apppacket>();

			xlog.debug("--- zen info findpacket. servlet waiting 5 seconds for zeninfo response start. ID: " + requestid);
			
			// Waits up to 5 seconds for the reply matching requestid.
			r = actmp.findpacket(requestid, packetresult, 5);

			if (r != null)
			{
				xlog.debug("--- zen info findpacket returned error: " + r.geterrmsg());
				
				return r;
			}
			
			ap = packetresult.get(0);

			if (ap.function.equals("zenextendedinfo") == false)
				return Ret.r(xlog, "Invalid packet response from extended info.");

			result.clear();

			// Zones are numbered from 1 under zeiz-N and their peers from 1 under zeizpd-N-M,
			// zeizpe-N-M and zeizpci-N-M; each loop stops at the first missing number. Zone home
			// with peer ann, email a@b and zeizpci true gives the line "home <- ann (a@b) "; a
			// false or missing flag gives -> instead.
			for (int a = 1; true; a++)
			{
				String zone = ap.getstring("zeiz-" + a);
				
				if (zone == null)
					break;
				
				for (int b = 1; true; b++)
				{
					String displayname = ap.getstring("zeizpd-" + a + "-" + b);
					
					String email = ap.getstring("zeizpe-" + a + "-" + b);
					
					Boolean incoming = ap.getboolean("zeizpci-" + a + "-" + b);
					
					if (displayname == null)
						break;
					
					String arrows = " -> ";
					
					if (incoming != null && incoming)
						arrows = " <- ";
					
					result.add(zone + arrows + displayname + " (" + email + ") ");
				}
				
				
			}
		}
		finally
		{
			xlog.debug("Disconnecting from local galnevan server.");
			actmp.shutdown();
		}

		return null;
	}
	
	/**
	 * Client half of a group password change: sends a fresh password under CMD_CLIENT_NEW_KEY in a
	 * packet built with zenpackpw, then expects RESP_SERVER_NEW_KEY_ACK built with the new
	 * password; serveracceptanewsecret is the matching server half. result receives the new
	 * password as soon as the send succeeds, before the ack arrives.
	 */
	public static Ret clientpickanewsecret(IOLogger xlog, AppConnection ac, node n, String groupname, String zenpackpw, ArrayList<String> result)
	{
		xlog.debug("client pick a new secret to communicate with: " + n.displayname);
		
		SecureRandom random = new SecureRandom();
		
		// Each 80-bit random number has at most 16 base-32 digits (80 / 5), so the two parts
		// together are at most 32 characters, the AESKEYBYTES length; leading zero bits give fewer
		// digits.
		String passwordparttwo = new BigInteger(80, random).toString(32);
		String passwordpartthree = new BigInteger(80, random).toString(32);
		
		String grouppassword = passwordparttwo + passwordpartthree;
		if (grouppassword.length() > AESKEYBYTES)
			grouppassword = grouppassword.substring(0, AESKEYBYTES);
		
		apppacket apnewsec = new apppacket(xlog, zenpackpw);
		
		apnewsec.function = ZDefs.CMD_CLIENT_NEW_KEY;
		
		apnewsec.add("groupname", groupname);
		
		apnewsec.add("grouppassword", grouppassword);
		
		Ret r = n.send(ac, apnewsec, null);
		if (r != null)
			return r;
		
		result.clear();
		
		result.add(grouppassword);
		
		ArrayList<apppacket> p = new ArrayList<apppacket>();
		ArrayList<apppacket> np = new ArrayList<apppacket>();
		// The ack is read with the new password because serveracceptanewsecret builds its ack with
		// the password it has just received.
		r = n.receive(ac, p, np, grouppassword);
		if (r != null)
		{
			// On a password-mismatch error, handleclientsidegrouppwmismatch tests whether the
			// reply is the server's mismatch notice and logs what it finds; r is returned on
			// either outcome.
			if (r.geterrmsg().startsWith("EZENGRPPWMISMATCH"))
			{
				Ret ret2 = handleclientsidegrouppwmismatch(xlog, r, p);
				if (ret2 == null)
					return r;
			}
			
			return r;
		}
		
		apppacket ap = p.get(0);
		r = ap.expectfunction(ZDefs.RESP_SERVER_NEW_KEY_ACK);
		if (r != null)
			return r;
		
		//We're good.
		return null;
	}

	/**
	 * Returns null only when the received packet decodes with the fixed literal password and
	 * carries RESP_SERVER_GROUP_PW_MISMATCH, and r otherwise. handleserversidegrouppwmismatch
	 * builds that notice with the same literal, so a packet that failed under the new group
	 * password can still be read this way.
	 */
	private static Ret handleclientsidegrouppwmismatch(IOLogger xlog, Ret r, ArrayList<apppacket> p) 
	{
		xlog.debug("Handle clientside group pw mismatch.");
		
		if (p.size() == 0)
		{
			xlog.debug("Didn't get an appacket back to check for group pw mismatch error.");
			return r;
		}
		
		apppacket ap = p.get(0);
		
		//Look for group password mismatch response encrypted with the zen packet pw.
		ap.setgrouppw("nomoreta");
		
		if (ap.unserialize() != null)
		{
			xlog.debug("Couldn't decrypt packet with zen packet pw either. not a group pw mismatch response.");
			return r;
		}
		
		if (ap.expectfunction(ZDefs.RESP_SERVER_GROUP_PW_MISMATCH) == null)
		{
			xlog.debug("Redecrypted packet response was group pw mismatch response.");
			return null;
		}
		
		return r;
	}

	/**
	 * Server half of the password change: waits for CMD_CLIENT_NEW_KEY read with zenpackpw, stores
	 * the new password in result and acks with RESP_SERVER_NEW_KEY_ACK built with that new
	 * password. If the first packet fails with the mismatch prefix, a mismatch notice is sent back
	 * and the receive error is returned.
	 */
	public static Ret serveracceptanewsecret(IOLogger xlog, AppConnection ac, node n, String groupname, String zenpackpw, ArrayList<String> result)
	{
		xlog.debug("Awaiting first packet from client for pw change.");
		
		ArrayList<apppacket> p = new ArrayList<apppacket>();
		ArrayList<apppacket> n2 = new ArrayList<apppacket>();
		
		Ret r = n.receive(ac, p, n2, zenpackpw);
		if (r != null)
		{
			if (r.geterrmsg().startsWith("EZENGRPPWMISMATCH"))
				return handleserversidegrouppwmismatch(xlog, r, ac, n, zenpackpw);
			
			return r;
		}
		
		apppacket ap = p.get(0);
		
		r = ap.expectfunction(ZDefs.CMD_CLIENT_NEW_KEY);
		if (r != null)
			return r;
		
		String newgrouppw = ap.getstring("grouppassword");
		if (newgrouppw == null)
		{
			return Ret.r(xlog, "Didn't find new group password key in new key packet.");
		}
		
		result.clear();
		result.add(newgrouppw);
		
		xlog.debug("Sending got new key ack.");
		
		apppacket gotnewgrouppwkeyack = new apppacket(xlog, newgrouppw);
		
		gotnewgrouppwkeyack.function = ZDefs.RESP_SERVER_NEW_KEY_ACK;
		
		gotnewgrouppwkeyack.add("groupname", groupname);
		
		r = n.send(ac, gotnewgrouppwkeyack, null);
		if (r != null)
			return r;
		
		return null;
	}

	/**
	 * The result of the send is ignored; the caller still gets r unchanged.
	 */
	private static Ret handleserversidegrouppwmismatch(IOLogger xlog, Ret r, AppConnection ac, node n, String zenpackpw) 
	{
		xlog.debug("handle serverside group pw mismatch. Sending back pw mismatch response encrypted with zen packet pw.");
		
		apppacket ap = new apppacket(xlog, "nomoreta");
		ap.function = ZDefs.RESP_SERVER_GROUP_PW_MISMATCH;
		
		n.send(ac, ap, null);
		
		return r;
	}
	
	/**
	 * Opens its own AppConnection, builds the target node from routeback and sends the start
	 * response through the other overload, shutting the connection down afterwards. requestid is
	 * parsed with Utils.lval using -1 as the default, and -1 is rejected.
	 */
	public static Ret serverreturnstartresponse(IOLogger xlog, int port, String secret, String appname, String displayname, String email, String zenuid, String execute, String executeparams, String routeback, String groupname, String requestid, String function, String errmsg) 
	{
		long id = Utils.lval(requestid, -1);
		
		if (id == -1)
			return Ret.r(xlog, "handlebusy can't respond to start app request because of invalid request_id: " + requestid);
		
		AppConnection ac = new AppConnection(xlog, port, secret, appname, execute, executeparams, 3);
		ac.setgroupname(groupname);
		
		Ret ret = ac.connect(false);
		if (ret != null)
			return ret;
		
		try
		{
			node nt = new node(xlog, displayname, email, zenuid, 300);
			nt.setrouteandapphop(routeback);
			
			return serverreturnstartresponse(xlog, ac, nt, groupname, id, function, errmsg, null);
		}
		finally
		{
			xlog.debug("handlebusy disconnecting from local galnevan server.");
			ac.shutdown();
		}
	}
	
	/**
	 * Builds the reply with the request id under ard and the trimmed group name under gn, adds em
	 * and RB only when they are non-null, then sends it to nt.
	 */
	public static Ret serverreturnstartresponse(IOLogger xlog, AppConnection ac, node nt, String groupname, long requestid, String function, String errmsg, String apphop) 
	{
		apppacket ap = new apppacket(xlog, null);
		
		ap.function = function;

		ap.add("ard", requestid);

		ap.add("gn", Utils.safetrim(groupname));
		
		if (errmsg != null)
			ap.add("em", errmsg);
		
		if (apphop != null)
			ap.add("RB", apphop);
		
		return ac.sendpacket(ap, nt);
	}
	
	/**
	 * Closes the channel, lingering first when timeout is positive. SO_LINGER is set to timeout *
	 * 60 seconds, so timeout 2 lingers up to 120 seconds; a failure to set it is logged at debug
	 * level and the close still happens. A failing close is logged at info level and not thrown.
	 */
	public static void closedrop(IOLogger xlog, SocketChannel client, int timeout)
	{
		String whatwearedoing = "";
		
		try 
		{
			if (timeout > 0)
			{
				//Linger on close so pending data gets a chance to go out.
				try
				{
					whatwearedoing = "" + timeout + " seconds";
					client.socket().setSoLinger(true, timeout * 60);
				}
				catch (Exception e)
				{
					xlog.debug("unable to " + whatwearedoing + ", while closedropping: " + e.getMessage());
				}
			}

			whatwearedoing = "";
			client.close();
		}
		catch (Exception e)
		{
			xlog.info("unable to " + whatwearedoing + ", we're closedropping: " + e.getMessage());
		}
	}
	
	//Peerlist operations
	
	public static void storepeerinfo(peerconnection ref, apppacket result)
	{
		// Reads the fields addpeerinfo writes and fills in placeholders for blanks: an empty
		// email, UID or display name becomes a descriptive text, and a port equal to
		// Utils.badstring falls back to ZDefs.DEFAULT_LISTEN_PORT.
		ref.email = result.getstringn("em");
		ref.zenuid = result.getstringn("ZU");
		ref.displayname = result.getstringn("dn");
		ref.port = Utils.safeint(result.getint4("lp"));
		ref.zones = zutils.unserializehashset(result.getstringn("zl"));
		
		if (ref.email.length() == 0)
			ref.email = "sender didn't include email";
		
		if (ref.zenuid.length() == 0)
			ref.zenuid = "sender didn't include UID";
		
		if (ref.displayname.length() == 0)
			ref.displayname = "sender didn't include display name";
		
		if (ref.port == Utils.badstring)
			ref.port = ZDefs.DEFAULT_LISTEN_PORT;
	}
	
	/**
	 * True if peer has this node's zenuid or already appears, by zenuid, in any zone's live list.
	 * In the second case the first matching live connection goes into matches, so matches holds at
	 * most one entry. Each zone is scanned on a snapshot taken under the map lock, so the scan
	 * holds no lock and can miss changes made meanwhile.
	 */
	public static boolean badpeer(IOLogger xlog, peerconnection me, peerconnection peer, ArrayList<peerconnection> matches)
	{
		//Not ourself, and not somebody we're already connected to in any zone.
		
		if (matches != null)
			matches.clear();
		
		if (peer.zenuid.equals(me.zenuid))
		{
			xlog.info("Looking at a peer, I found myself."); 
			return true;
		}
		
		HashSet<String> liveconcopy = getlivezonelistcopy();
		
		for (String z : liveconcopy)
		{
			ArrayList<peerconnection> livelist = getliveconnectionscopy(z);
			
			for (int b = 0; b < livelist.size(); b++)
			{
				peerconnection newpc = livelist.get(b);
				
				if (newpc.zenuid.equals(peer.zenuid))
				{
					xlog.info("Looking at a peer, I found somebody I'm already connected to: " + peer.getdisplaystring());
					
					if (matches != null)
						matches.add(newpc);
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Snapshot of the zone keys of FindPeers.liveconnections, taken under the map's own lock so
	 * callers can iterate without holding it.
	 */
	static HashSet<String> getlivezonelistcopy() 
	{
		HashSet<String> liveconcopy;
		
		synchronized (FindPeers.liveconnections)
		{
			liveconcopy = new HashSet<String>(FindPeers.liveconnections.keySet());
		}
		return liveconcopy;
	}

	/**
	 * Shallow copy of one zone's live list, or an empty list for an unknown zone; the
	 * peerconnection objects themselves are shared with the map.
	 */
	static ArrayList<peerconnection> getliveconnectionscopy(String z)
	{
		synchronized (FindPeers.liveconnections)
		{
			ArrayList<peerconnection> livelist = FindPeers.liveconnections.get(z);
			
			if (livelist == null)
				livelist = new ArrayList<peerconnection>();
			else
			{
				livelist = new ArrayList<peerconnection> (livelist);
			}
			
			return livelist;
		}
	}

	/**
	 * Zone keys in FindPeers.peerlist are lowercased, as addpeerlist stores them. ArrayList.remove
	 * compares with equals and drops only the first equal entry; an unknown zone is a no-op.
	 */
	public static void removepeerlist(String z, ArrayList<peerdefinition> toremove) 
	{
		synchronized (FindPeers.peerlist)
		{
			String lc = z.toLowerCase(Locale.US);
			
			ArrayList<peerdefinition> zonepeerlist = FindPeers.peerlist.get(lc);
			if (zonepeerlist == null)
			{
				//Nothing to do.
				return;
			}
			
			for (int b = 0; b < toremove.size(); b++)
			{
				peerdefinition pd = toremove.get(b);
				
				zonepeerlist.remove(pd);
			}
		}
	}

	/**
	 * When the platform forces a connection, that single definition is returned for every zone and
	 * the map is not read. Otherwise each entry is cloned under the map lock and the copy is
	 * sorted with peerdefinition's comparator after the lock is released; an unknown zone gives an
	 * empty list.
	 */
	public static ArrayList<peerdefinition> getpeerlistcopy(Platform p, String zone) 
	{
		peerdefinition hardcoded = p.forceconnect();
		if (hardcoded != null)
		{
			ArrayList<peerdefinition> result = new ArrayList<peerdefinition>();
			result.add(hardcoded);
			return result;
		}
		
		ArrayList<peerdefinition> result = new ArrayList<peerdefinition>();
		
		synchronized (FindPeers.peerlist) 
		{
			String lc = zone.toLowerCase(Locale.US);
			
			ArrayList<peerdefinition> zonepeerlist = FindPeers.peerlist.get(lc);
			
			if (zonepeerlist == null)
			{
				return new ArrayList<peerdefinition>();
			}
			
			for (peerdefinition pd : zonepeerlist)
			{
				result.add(pd.clone());
			}
		}
		
		Collections.sort(result, new peerdefinition.peerdefinitioncomparitor());
		
		return result;
	}

	/**
	 * Tears down every connection in removes, matched by object identity: drops it from
	 * FindPeers.liveapplications, from each zone list in liveconnections and, by the collected
	 * route ids, from liveconnectionsbyid, then closes its socket and stops its queue runner. The
	 * three maps are locked one after another, never nested, and the caller's removes list is
	 * emptied at the end. The peer_disconnected notification goes out only if something left a
	 * zone list.
	 */
	public static void removeliveconn(IOLogger xlog, Platform p, ArrayList<peerconnection> removes)
	{
		ArrayList<String> routeids = new ArrayList<String>();
		
		synchronized (FindPeers.liveapplications) 
		{
			for (int b = 0; b < removes.size(); b++)
			{
				boolean removed = false;
				peerconnection toremove = removes.get(b);
				xlog.debug("Connection in remove list #" + b + ". " + toremove.getdisplaystring());
				
				for (Iterator<peerconnection> lai = FindPeers.liveapplications.keySet().iterator(); lai .hasNext(); ) 
				{
					peerconnection existing = lai.next();
					
					if (existing == toremove)
					{
						removed = true;
						
						xlog.debug("Found connection to remove: " + toremove.getdisplaystring());
						
						String routeid = existing.routeid;
						
						lai.remove();
						
						if (routeids.contains(routeid))
							xlog.debug("Removing peerconnection from liveapplication list.");
						
						routeids.add(routeid);
					}
				}
				
				if (removed == false)
				{
					xlog.error("Looking through live application list, we didn't find peerconnection: " + toremove.getdisplaystring());
				}
			}
		}
		
		boolean anyremoved = false;
		synchronized (FindPeers.liveconnections) 
		{
			HashSet<String> liveconcopy = getlivezonelistcopy();
			
			for (String z : liveconcopy)
			{
				ArrayList<peerconnection> livelist = FindPeers.liveconnections.get(z);
				
				if (livelist == null)
					continue;
				
				for (int b = 0; b < removes.size(); b++)
				{
					boolean removed = false;
					peerconnection toremove = removes.get(b);
					xlog.debug("Connection in remove list #" + b + ". list size: " + livelist.size() + " " + toremove.getdisplaystring());
					
					// Walking from the end lets remove(a) run without skipping the entry that
					// slides into the freed slot.
					for (int a = livelist.size() - 1; a >= 0; a--)
					{
						peerconnection existing = livelist.get(a);
						
						if (existing == toremove)
						{
							removed = true;
							anyremoved = true;
							
							String routeid = existing.routeid;
							
							livelist.remove(a);
							
							if (routeids.contains(routeid))
								xlog.debug("Removing peerconnection from liveconnection list in zone: " + z);
							
							routeids.add(routeid);
						}
					}
					
					if (removed == false)
					{
						if (toremove.hostname.equals(peerdefinition.getmothershiphost()))
						{
							xlog.info("Looking through live connection list, we didn't find peerconnection, but it's mothership, so we're not leaking.");
						}
						else
						{
							xlog.error("Looking through live connection list, we didn't find peerconnection, leaking a thread: " + toremove.getdisplaystring());
						}
					}
				}
			}
		}
		
		synchronized (FindPeers.liveconnectionsbyid)
		{
			for (String routeid : routeids)
			{
				FindPeers.liveconnectionsbyid.remove(routeid);
			}
		}
		
		for (int a = 0; a < removes.size(); a++)
		{
			peerconnection pc = removes.get(a);
			
			xlog.debug("Freeing resources for peer connection " + pc.getdisplaystring());
			
			xlog.debug("closing socket to peerconnection.");
			
			// The socket is closed and set to null under the connection's own lock, so a later
			// removal of the same connection finds null and skips closedrop.
			synchronized (pc)
			{
				if (pc.s == null)
				{
					Ret.r(xlog, "removeliveconn found socket already closed, not calling closedrop.");
				}
				else
				{
					closedrop(xlog, pc.s, 0);
					pc.s = null;
				}
			}
			
			xlog.debug("Setting flag to end thread... ");
			
			endpcthread(pc);
		}
		
		removes.clear();
		
		if (anyremoved)
		{
			xlog.info("* * * * Sending peer connected system notification.");
			p.sendsystemnotification("net.galnevan.intent.peer_disconnected", null);
		}
	}
	
	/**
	 * Calls exitnow on the queue runner and drops the references to it and its thread; a
	 * connection without a runner is left as it is.
	 */
	private static void endpcthread(peerconnection pc)
	{
		if (pc.queuerunner == null)
			return;
		
		pc.queuerunner.exitnow();
		pc.queuerunner = null;
		pc.queuerunnerthread = null;
	}
	
	/**
	 * Holds the liveconnections lock across the whole sum so all per-zone counts come from one
	 * state; getpeercount reenters the same lock. A connection listed in two zones counts twice.
	 */
	public static int gettotalpeercount()
	{
		synchronized (FindPeers.liveconnections)
		{
			int peercount = 0;
			
			HashSet<String> pll = getlivezonelistcopy();
			
			for (String z : pll)
			{
				peercount += getpeercount(z);
			}
			
			return peercount;
		}
	}
	
	public static int getpeercount(String z)
	{
		synchronized (FindPeers.liveconnections)
		{
			ArrayList<peerconnection> livelist = FindPeers.liveconnections.get(z);
			
			if (livelist == null)
				return 0;
			
			return livelist.size();
		}
	}

	//Localpeer is this peer, whom we are telling about.
	//Also includes the provided UID.
	public static Ret sendpeerinfo(IOLogger xlog, peerconnection localpeer, peerconnection peer, apppacket requestpacket)
	{
		xlog.info("Sending peer info: " + localpeer.email + " " + localpeer.displayname);
		
		// The reply echoes the request's zri id under zrd, using 0 when the request carried none.
		Long requestid = requestpacket.getlong8("zri");
		if (requestid == null)
			requestid = (long) 0;
		
		apppacket sendpeerinfo = new apppacket(xlog, null);

		sendpeerinfo.function = "getpeerinforesponse";

		addpeerinfo(localpeer, sendpeerinfo);
		sendpeerinfo.add("zrd", requestid);

		Comm c = new Comm(xlog);
		
		return c.sendpacket(peer, sendpeerinfo);
	}
	
	//The peer info fields that storepeerinfo reads.
	public static void addpeerinfo(peerconnection localpeer, apppacket p)
	{
		p.add("em", localpeer.email); 
		p.add("ZU", localpeer.zenuid); 
		p.add("dn", localpeer.displayname);
		p.add("lp", localpeer.port);
		// The zones go out as one string from serializehashset, which storepeerinfo turns back
		// into a set with unserializehashset.
		p.add("zl", zutils.serializehashset(localpeer.zones));
	}
	
	//Adds the peer we're talking to as a live connection in every zone we share with it.
	public static void addliveconntoallmatchingzones(IOLogger xlog, Platform p, peerconnection talkingto)
	{
		xlog.debug("Adding live connection to matching zones.");
		
		HashSet<String> their_zones = talkingto.zones;
		
		// Our zones come from the platform's zone list, not the peer-list keys; matching is exact
		// string equality through HashSet.contains.
		HashSet<String> defzonelist = p.getzonelist(xlog);
		
		boolean founditgood = false;
		
		for (String z : defzonelist)
		{
			xlog.debug("Checking zone: " + z);
			
			if (their_zones.contains(z))
			{
				founditgood = true;
				
				xlog.debug("We found a matching zone to add to live connection list: " + z);
				
				zutils.addliveconn(z, talkingto);
			}
		}
		
		if (!founditgood)
		{
			xlog.error("Did not find any matching zones to add liveconnection to, we will leak this peer connection's pcqueueaccept thread.");
		}
	}

	/**
	 * Appends conn to the zone's live list, creating the list on first use, then indexes it by
	 * route id. The zone list has no duplicate check, while liveconnectionsbyid keeps only the
	 * last connection per route id. The two maps are locked in turn, not together.
	 */
	public static void addliveconn(String z, peerconnection conn) 
	{
		synchronized (FindPeers.liveconnections)
		{
			ArrayList<peerconnection> list = FindPeers.liveconnections.get(z);
			
			if (list == null)
			{
				list = new ArrayList<peerconnection>();
				FindPeers.liveconnections.put(z, list);
			}
			
			list.add(conn);
		}
		
		synchronized (FindPeers.liveconnectionsbyid)
		{
			String routeid = conn.routeid;
			
			FindPeers.liveconnectionsbyid.put(routeid, conn);
		}
	}
	
	/**
	 * For each zone that already has a peer-list entry and that c also lists, adds pd and rewrites
	 * that zone's peer file; zones absent from the peer-list keys are not considered. Logs an
	 * error when nothing matches.
	 */
	public static void addpeerlisttoallmatchingzones(IOLogger xlog, Platform p, String peerfilename, peerconnection c, peerdefinition pd) 
	{
		HashSet<String> their_zones = c.zones;
		
		HashSet<String> my_zones = getpeerzonelistcopy();
		
		boolean want_this = false;
		
		for (String z : my_zones)
		{
			boolean shouldaddit = their_zones.contains(z);
			
			if (shouldaddit)
			{
				want_this = true;
				
				addpeerlist(z, pd);
				
				savepeerlist(xlog, p, peerfilename, z);
			}
		}
		
		if (!want_this)
			xlog.error("Add peerconnection to all matching zones, didn't find any matching zones.");
	}

	/**
	 * Adds pd under the lowercased zone unless an equal definition is already there, creating the
	 * list on first use.
	 */
	public static void addpeerlist(String z, peerdefinition pd) 
	{
		synchronized (FindPeers.peerlist)
		{
			String lc = z.toLowerCase(Locale.US);
			
			ArrayList<peerdefinition> list = FindPeers.peerlist.get(lc);
			
			if (list == null)
			{
				list = new ArrayList<peerdefinition>();
				FindPeers.peerlist.put(lc, list); 
			}
			
			for (peerdefinition exist : list)
			{
				if (exist.equals(pd))
					return;
			}
			
			list.add(pd);
		}
	}
	
	public static HashSet<String> getpeerzonelistcopy()
	{
		synchronized (FindPeers.peerlist)
		{
			return new HashSet<String>(FindPeers.peerlist.keySet());
		}
	}
	
	/**
	 * Writes one zone's peer list to the base file name with -zone.txt appended, prefixed by
	 * peerfilename when that is non-null: prefix data/, base peers and zone home give
	 * data/peers-home.txt. Stale entries are thinned first, then the file is overwritten with one
	 * CRLF-terminated line per entry, skipping hosts listed in FindPeers.donotsave.
	 */
	public static Ret savepeerlist(IOLogger xlog, Platform p, String peerfilename, String z)
	{
		String fn = p.getpeerbasefile();
		
		if (peerfilename != null)
		{
			fn = peerfilename + fn;
		}
		
		fn = fn + "-" + z + ".txt";
		
		xlog.debug("saving peer list for zone: " + z + "" + fn);
		
		BufferedWriter out = null;
		
		thinpeerlist(p, xlog, z);
		
		File outfile = new File(fn);
		
		try 
		{
			ArrayList<peerdefinition> pl = getpeerlistcopy(p, z);
			
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile)));
			
			for (int a = 0; a < pl.size(); a++)
			{
				peerdefinition pd = pl.get(a);
				
				String host1 = pd.hostname;
				
				// hostname already holds host:port, so each line has the five fields
				// unserializepeerlist expects; safedisplayname and safeemail turn colons into
				// hyphens so the names cannot add fields.
				String combinedstring = pd.hostname + ":" + pd.lastseen + ":" + safedisplayname(pd.displayname) + ":" + safeemail(pd.email);
				
				//Mothership entries are not saved.
				if (peerdefinition.ismothership(pd))
					continue;
				
				synchronized (FindPeers.donotsave)
				{
					if (FindPeers.donotsave.contains(host1))
					{
						continue;
					}
				}
				
				out.write(combinedstring + Utils.CRLF);
			}
		} 
		catch (FileNotFoundException e) 
		{
			return Ret.r(xlog, "Unable to open peer file: " + fn + ". Error: " + e.getMessage());
		}
		catch (IOException e) 
		{
			return Ret.r(xlog, "Unable to write peer file: " + fn + ". Error: " + e.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try {out.close();} catch (IOException e) {}
			}
		}
		
		return null;
	}

	/**
	 * Removes the zone's entries whose lastseen, in epoch milliseconds, is older than now minus
	 * getoldpeercutoffdays days: with 30 days, a peer last seen 31 days ago is dropped and one
	 * seen 29 days ago stays. Iterating from the end keeps removals from skipping entries.
	 */
	private static void thinpeerlist(Platform p, IOLogger xlog, String z) 
	{
		int olddays = p.getoldpeercutoffdays();
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_MONTH, -olddays);
		
		long stale_time = cal.getTime().getTime();
		
		synchronized (FindPeers.peerlist)
		{
			String lc = z.toLowerCase(Locale.US);
			
			ArrayList<peerdefinition> list = FindPeers.peerlist.get(lc);
			
			if (list == null)
				return;
			
			for (int a = list.size() - 1; a >= 0; a--)
			{
				peerdefinition pd = list.get(a);
				
				if (pd.lastseen < stale_time)
				{
					//Remove. It'll come up again if it's current.
					xlog.debug("Removing peer from peerlist because it's older than " + olddays + " days: " + pd.hostname);
					list.remove(a);
				}
			}
		}
	}

	/**
	 * Sends the peer every peer-list zone both sides hold, each with its serialized list, in a
	 * sharepeerlist request that expects sharepeerlistresponse. Every one of our zones is thinned
	 * here, whether it is shared or not.
	 */
	public static Ret sharepeerlist(IOLogger xlog, Platform p, peerconnection peer) 
	{
		xlog.info("Sending peer list for matching zones.");
		
		apppacket acceptpeerlist = new apppacket(xlog, null);
		
		HashSet<String> their_zones = peer.zones;
		
		HashSet<String> my_zones = getpeerzonelistcopy();
		
		String accumulator = "";
		
		for (String z : my_zones)
		{
			//Drop stale peers before sharing.
			thinpeerlist(p, xlog, z);
			
			//Format: zone<delim>peerlist<delim>zone<delim>peerlist...
			
			boolean shouldaddit = their_zones.contains(z);
			
			if (shouldaddit)
			{
				// The serialized list, whose entries were already escaped one by one, passes
				// through escapepipe again as a whole before being joined with the zone name.
				String serializedpeerlist = Utils.escapepipe(serializepeerlist(p, z))	;
				
				if (accumulator.length() > 0)
					accumulator += FindPeers.delim;
				
				accumulator = accumulator + z + FindPeers.delim + serializedpeerlist;
			}
		}
		
		acceptpeerlist.add("pl", accumulator);

		Comm c = new Comm(xlog);
		
		ArrayList<apppacket> isthisok = new ArrayList<apppacket>();
		
		return c.requestresponse(peer, acceptpeerlist, "sharepeerlist", "sharepeerlistresponse", isthisok);
	}

	/**
	 * Joins escaped host:lastseen:displayname:email entries with FindPeers.delim. An entry is
	 * skipped when p.iamzendemic() is true and its host resolves to a site-local address, or when
	 * its host:port is in FindPeers.donotshare; skipped entries do not count toward the cap.
	 */
	private static String serializepeerlist(Platform p, String z) 
	{
		String result = "";
		
		ArrayList<peerdefinition> pl = getpeerlistcopy(p, z);

		int num = 0;
		
		for (peerdefinition pd : pl)
		{
			String host1 = pd.hostname;
			
			Utils.serverport sp = Utils.serverportsplit(host1, ZDefs.DEFAULT_LISTEN_PORT);
			
			//A galnevan server doesn't share private network addresses.
			
			if (p.iamzendemic() && privateaddress(sp))
				continue;
			
			synchronized (FindPeers.donotshare)
			{
				if (FindPeers.donotshare.contains(sp.toString()))
				{
					continue;
				}
			}
			
			if (result.length() > 0)
				result += FindPeers.delim;
			
			String combinedstring = pd.hostname + ":" + pd.lastseen + ":" + safedisplayname(pd.displayname) + ":" + safeemail(pd.email);
			
			result += Utils.escapepipe(combinedstring);
			
			// num is tested before it is incremented, so the loop breaks right after adding the
			// entry seen with num 101: at most 102 entries are included.
			if (num++ > 100)
			{
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Parses the entries serializepeerlist and savepeerlist produce. Blank entries and entries
	 * without a dot are skipped, as are entries with fewer than five colon-separated parts, such
	 * as one without a port; fields after the fifth are ignored. An unparsable lastseen becomes
	 * the current time.
	 */
	public static ArrayList<peerdefinition> unserializepeerlist(String serialized)
	{
		String[] entries = serialized.split(Utils.regexify(FindPeers.delim));
		
		int len = entries.length;
		
		ArrayList<peerdefinition> peerlist = new ArrayList<peerdefinition>();
		
		for (int b = 0; b < len; b++)
		{
			String entry = Utils.unescapepipe(Utils.safetrim(entries[b]));
			
			if (entry.length() == 0)
				continue;
			
			if (entry.indexOf('.') == -1)
				continue;
			
			//string format: <name>:port:lastseen:displayname:emailaddress
			
			String[] parts = entry.split(":");
			
			peerdefinition pd = new peerdefinition();
			
			if (parts.length > 4)
			{
				pd.hostname = parts[0] + ":" + parts[1];
				pd.lastseen = Utils.lval(parts[2]);
				
				if (pd.lastseen == Utils.badstring)
					pd.lastseen = new Date().getTime();
				
				pd.displayname = safedisplayname(parts[3]);
				
				pd.email = safeemail(parts[4]);
				
				peerlist.add(pd);
			}
		}
		
		return peerlist;
	}
	
	/**
	 * Resolves sp.server, which may need a name lookup, and tests the raw address for site-local
	 * ranges, in IPv4 10/8, 172.16/12 and 192.168/16. Any failure, including a name that does not
	 * resolve, counts as not private.
	 */
	private static boolean privateaddress(Utils.serverport sp) 
	{
		try 
		{
			InetAddress inet = InetAddress.getByName(sp.server);
			
			byte[] serverip = inet.getAddress();
			
			inet = InetAddress.getByAddress(serverip);
			
			return inet.isSiteLocalAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	//Needs a request id in app packet.
	public static Ret registerapp(IOLogger xlog, Platform p, peerconnection forresponse, apppacket ap)
	{
		// The reply goes out with the id under ard and em empty on success or holding the error;
		// the send's result is ignored and the registration result is returned.
		Long requestid = ap.getlong8("ari");
		if (requestid == null)
			return Ret.r(xlog, "register app request with no request_id. not responding.");
		
		apppacket response = new apppacket(xlog, null);
		
		response.add("ard", requestid);
		
		response.function = "registerappresponse";
		
		ArrayList<liveapplication> newapplist = new ArrayList<liveapplication>();
		
		Ret r2 = zutils.goregisterthisapp(xlog, p, ap, newapplist);
		
		if (r2 == null)
		{
			response.add("em", ""); 
		}
		else
		{
			response.add("em", r2.geterrmsg());  
		}
		
		Comm c = new Comm(xlog);
		
		c.sendpacket(forresponse, response);
		return r2;
	}
	
	/**
	 * Builds a liveapplication from an, gn, ae and ap and registers it; an and ae are required, gn
	 * may be missing. ae is split on single spaces, so "java -jar app.jar" gives three elements
	 * and a double space gives an empty one. r is appended to newapplist only on success.
	 */
	public static Ret goregisterthisapp(IOLogger xlog, Platform p, apppacket ap, ArrayList<liveapplication> newapplist)
	{
		String appname = ap.getstringn("an");
		if (appname.length() == 0)
			return Ret.r(xlog, "goregisterthisapp: app name missing from app packet.");
		
		String groupname = ap.getstring("gn");
		
		String temp = ap.getstringn("ae");
		if (temp.length() == 0)
			return Ret.r(xlog, "goregisterthisapp: app execution string missing from app packet.");
		
		String execution[] = temp.split(" ");
		
		String executionparams = ap.getstringn("ap");
		
		liveapplication r = new liveapplication();
		r.appname = appname;
		r.groupname = groupname;
		r.execute = execution;
		r.executeparams = executionparams;
		
		appregistration areg = new appregistration(xlog, p);
		Ret r2 = areg.registerapplication(r);
		if (r2 != null)
			return r2;
		
		newapplist.add(r);

		return null;
	}

	/**
	 * Broadcasts for members of the connection's group, then hands responders to callback one at a
	 * time until the callback asks to stop, or until the map is empty once timeoutseconds have
	 * passed. With timeoutresetondiscovery the timer restarts at each responder, so the search
	 * ends only after a quiet spell of timeoutseconds. Callback errors and exceptions are logged
	 * and the loop carries on. Returns an error if nobody answered the first find or the wait is
	 * interrupted.
	 */
	public static Ret findgroupnodes(IOLogger xlog, AppConnection ac, findnodecallback<Ret> callback, int timeoutseconds, boolean timeoutresetondiscovery)
	{
		FindNode fn = new FindNode(xlog, ac);
		
		HashMap<String, node> foundnodes = new HashMap<String, node>();
		
		Ret ret = fn.findgroupmembers(foundnodes, timeoutseconds);
		if (ret != null)
			return ret;
		
		synchronized (foundnodes)
		{
			if (foundnodes.isEmpty())
			{
				return Ret.r(xlog, "No members of the group " + ac.getgroupname() + " responded to our find group nodes request.");
			}
		}
		
		GregorianCalendar g = new GregorianCalendar();
		
		boolean done = false;
		
		while (true)
		{
			boolean isempty = true;
			
			synchronized (foundnodes)
			{
				isempty = foundnodes.isEmpty();
			}
			
			if (isempty == false)
			{
				//Do the callback work.
				
				node groupmember = null;
				
				// Every access to foundnodes is synchronized on the map; the entry is removed
				// before the callback runs, so the callback works on a node no longer in the map.
				synchronized (foundnodes)
				{
					Collection<node> col = foundnodes.values();

					Iterator<node> it = col.iterator();

					//Take one responder out of the map.
					groupmember = it.next();
					
					it.remove();
				}
				
				xlog.info("We found a group member. Calling process callback with " + groupmember.toString());
				
				try 
				{
					if (timeoutresetondiscovery)
					{
						xlog.debug("Found node response, resetting findnoderesponse timer to now.");
						g = new GregorianCalendar();
					}
					else
					{
						xlog.debug("Found node response, " + zutils.timeoutremaining(g, timeoutseconds) + " remaining to wait.");
					}
					
					callback.setgroupmember(groupmember);
					
					Ret r = callback.call();
					if (r != null)
					{
						xlog.error("Error from callback handler: " + r.geterrmsg());
					}
					
					if (callback.shouldwestopsearching())
					{
						xlog.info("Callback has notified us that we don't need to wait for any more responses, ending findgroupnodes.");
						return null;
					}
					
				}
				catch (Throwable t3)
				{
					xlog.error("Caught exception while processing callback for " + groupmember.displayname + "Error: " + t3.getMessage() + " cause: " + Utils.getcause(t3) + " Stacktrace: " + Utils.getstacktrace(t3));
				}
				
				if (zutils.timedout(g, timeoutseconds))
					done = true;
				
				boolean isempty2 = true;
				synchronized (foundnodes)
				{
					isempty2 = foundnodes.isEmpty();
				}
				
				if (isempty2 == false)
				{
					xlog.debug("Going to connect to another group peer that already responded.");
					continue;
				}
				else
				{
					// Even after the time is up, responders already waiting are still drained;
					// only an empty map with done set ends the loop.
					if (done == false)
					{
						xlog.info("Waiting " + zutils.timeoutremaining(g, timeoutseconds) + " for any other peers to respond to our broadcast request.");
						
						continue;
					}
					else if (done)
					{
						xlog.info("Out of group member responses, and out of time waiting for new ones, we're done.");
						continue;
					}
				}
			}
			else
			{
				//Everything is empty, it's time to sleep or time out.
				if (done == true)
				{
					xlog.info("No more group members responded in wait period: " + timeoutseconds + " seconds.");
					return null;
				}
				
				try 
				{
					
					// While nothing is waiting, the loop polls once a second until the timeout
					// sets done.
					Thread.sleep(1000);
				} 
				catch (InterruptedException e1) 
				{
					return Ret.r(xlog, "Caught interruptedexception in findgroupnodes waiting for groupmembers, returning early.");
				}
				
				if (zutils.timedout(g, timeoutseconds))
					done = true;
				
				continue;
			}
		}
	}
	
	/**
	 * Asks node n to start our app for groupname and waits up to ZDefs.START_APP_TIMEOUT_SECONDS
	 * for the reply carrying the same random id. startapperr and startappbusy become errors,
	 * startappok stores the app hop in n through setapphop, and any other function is rejected.
	 */
	public static Ret startpeerserver(IOLogger xlog, Platform p, AppConnection ac, String groupname, node n, String displayname, String email, String clientzenuid) 
	{
		apppacket apstartapp = new apppacket(xlog, null);
		
		apstartapp.function = "startapp";
		apstartapp.add("an", ac.getappname());
		apstartapp.add("gn", groupname);
		
		apstartapp.add("dn", displayname);
		apstartapp.add("em", email);
		apstartapp.add("czu", clientzenuid);
		
		long rid = zutils.randomrequestid();
		
		apstartapp.add("ari", rid);
		
		apstartapp.add("ZU", n.zenuid);
		
		Ret ret = ac.sendpacket(apstartapp,  n);
		
		if (ret != null)
			return ret;
		
		ArrayList<apppacket> result = new ArrayList<apppacket>();
		
		ret = ac.findpacket(rid, result, ZDefs.START_APP_TIMEOUT_SECONDS);
		
		if (ret != null)
			return ret;
		
		apppacket respap = result.get(0);
		
		if (respap.function.equals("startapperr"))
		{
			String errmsg = respap.getstringn("em");
			return Ret.r(xlog, "Server error, they were unable to start the server app on their end. Error: " + errmsg);
		}
		
		if (respap.function.equals("startappbusy"))
		{
			return Ret.r(xlog, "Server is there but they responded that they're busy.");
		}
		
		if (respap.function.equals("startappok") == false)
		{
			String errmsg = respap.getstringn("em");
			return Ret.r(xlog, "Invalid response from app start request: " + respap.function + " Error: " + errmsg);
		}
		
		ret = n.setapphop(respap);
		if (ret != null)
			return ret;

		return null;
	}
	
	/**
	 * Server side of the start handshake: builds the client's node from routeback, puts it in
	 * result and answers startappok through serverreturnstartresponse. result already holds the
	 * node if the send fails.
	 */
	public static Ret completeserverconnection(IOLogger xlog, AppConnection ac, String groupname, String routeback, String requestid, String displayname, String email, String zenuid, ArrayList<node> result)
	{
		long id = Utils.lval(requestid, -1);
		
		if (id == -1)
			return Ret.r(xlog, "Can't respond to start app request because of invalid request_id: " + requestid);
		
		node nt = new node(xlog, displayname, email, zenuid, 300);
		nt.setrouteandapphop(routeback);
		
		result.clear();
		result.add(nt);
		
		xlog.debug("Sending start_app_ok response with full route to client app.");
		
		Ret ret = zutils.serverreturnstartresponse(xlog, ac, nt, groupname, id, "startappok", null, null);
		
		if (ret != null)
			return ret;
		
		return null;
	}
	
	/**
	 * Same rules as isvalidzone, with ZDefs.MAX_GROUP_NAME_LENGTH as the limit.
	 */
	public static boolean isvalidgroup(String groupname)
	{
		//Group names are 1-50 alphanumeric characters, hyphen, period, and underscore.
		String group = Utils.safetrim(groupname);

		if (group.length() == 0)
			return false;

		if (group.length() > ZDefs.MAX_GROUP_NAME_LENGTH)
			return false;

		String validchars = "abcdefghijklmnopqrstuvwxyz01234567890-_.";

		group = group.toLowerCase(Locale.US);

		for (int a = 0; a < group.length(); a++)
		{
			String s = group.substring(a, a+1);
			int i = validchars.indexOf(s);
			if (i == -1)
				return false;
		}

		return true;
	}
	
	//Returns the digest as a lowercase hex string.
	public static String getmd5hash(MessageDigest md5)
	{
		// digest() completes the MessageDigest and resets it, so the caller's instance starts over
		// after this call.
		byte[] md5hash = md5.digest();
		StringBuffer hexhash = new StringBuffer();
		for (int i=0; i<md5hash.length; i++) 
		{
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping
			// any leading zero: byte 0x0a becomes 266, then "10a", then "0a".
			String hx = Integer.toString( ( md5hash[i] & 0xff ) + 0x100, 16).substring( 1 );
			hexhash.append( hx );
		}
		
		return hexhash.toString();
	}
	
	/**
	 * lastseen is set to the current time in milliseconds, and the names are made colon-free for
	 * the peer entry format.
	 */
	public static peerdefinition makepeerdefinition(String access_point, String displayname, String email)
	{
		peerdefinition p = new peerdefinition();
		p.hostname = access_point;
		p.lastseen = new Date().getTime();
		p.displayname = safedisplayname(displayname);
		p.email = safeemail(email);
		
		return p;
	}
	
	/**
	 * Peer entries are colon-separated, so colons become hyphens; null becomes an empty string.
	 */
	public static String safedisplayname(String displayname)
	{
		if (displayname == null)
			return "";

		return displayname.replaceAll(":", "-");
	}

	public static String safeemail(String email)
	{
		if (email == null)
			return "";

		return email.replaceAll(":", "-");
	}
	
	public static Ret getapproute(IOLogger xlog, Platform p, AppConnection ac, String groupname, node n, String displayname, String email, String clientzenuid) 
	{
		apppacket ap = new apppacket(xlog, null);
		
		ap.function = "getapproute";
		ap.add("an", ac.getappname());
		ap.add("gn", groupname);
		
		ap.add("dn", displayname);
		ap.add("em", email);
		ap.add("czu", clientzenuid);
		
		long rid = zutils.randomrequestid();
		
		ap.add("ari", rid);
		
		ap.add("ZU", n.zenuid);
		
		Ret ret = ac.sendpacket(ap,  n);
		
		if (ret != null)
			return ret;
		
		ArrayList<apppacket> result = new ArrayList<apppacket>();
		
		ret = ac.findpacket(rid, result, 45);
		
		if (ret != null)
			return ret;
		
		apppacket respap = result.get(0);
		
		if (respap.function.equals("getapprouteerr"))
		{
			String errmsg = respap.getstringn("em");
			return Ret.r(xlog, "Server error, " + displayname + " " + email + " was unable to return us the route for the  " + ac.getappname() + " app on their end. Error: " + errmsg);
		}
		
		if (respap.function.equals("getapprouteok") == false)
		{
			String errmsg = respap.getstringn("em");
			return Ret.r(xlog, "Invalid response from get app route request: " + respap.function + " Error: " + errmsg);
		}
		
		ret = n.setapphop(respap);
		if (ret != null)
			return ret;

		return null;
	}
	
	/**
	 * Command-line reader where an option is a dash plus one letter; only the character after the
	 * dash is examined, so -foo counts as f. As a non-static inner class it needs a zutils
	 * instance to be created.
	 */
	public class paramparser
	{
		private String[] args;
		private String haveparams;

		public paramparser(String args[], String haveparams)
		{
			this.args = args;
			this.haveparams = haveparams;
		}
		
		/**
		 * Returns the ordinal-th positional argument counting from 1, or null. Options whose
		 * letter is in haveparams consume the next argument as their value: with args -f x in out
		 * and haveparams f, ordinal 1 is in and ordinal 2 is out, while x is skipped. A lone dash
		 * is skipped without being counted.
		 */
		public String getparam(int ordinal)
		{
			int aoffset = 0;
			int ordcount = 1;

			while (aoffset < args.length)
			{
				String arg = args[aoffset];
				aoffset++;

				if (arg.startsWith("-"))
				{
					if (arg.length() < 2)
						continue;

					String indetifier = arg.substring(1, 2);

					if (haveparams.contains(indetifier))
						aoffset++;
				}
				else
				{
					if (ordinal == ordcount)
						return arg;

					ordcount++;
				}
			}

			return null;
		}

		/**
		 * True if any argument is a dash followed by checkfor as its first letter.
		 */
		public boolean hasparam(String checkfor)
		{
			for (int a = 0; a < args.length; a++)
			{
				String s = args[a];

				if (s.startsWith("-"))
				{
					if (s.length() < 2)
						continue;

					String stripped = s.substring(1, 2);

					if (stripped.equals(checkfor))
						return true;
				}
			}

			return false;
		}

		/**
		 * Returns the argument after the matching option, or null. The loop stops one short of the
		 * end, so an option in last place has no value and gives null; -p 8080 with settingname p
		 * gives 8080.
		 */
		public String getparamsetting(String settingname)
		{
			for (int a = 0; a < args.length - 1; a++)
			{
				String s = args[a];

				if (s.startsWith("-"))
				{
					if (s.length() < 2)
						continue;

					String stripped = s.substring(1, 2);

					if (stripped.equals(settingname))
						return args[a + 1];
				}
			}

			return null;
		}
	}
	/**
	 * Writes each char as hex: OR-ing with 0x100 and dropping the first digit gives two digits for
	 * chars up to 0xFF, so A (0x41) becomes 141 and then 41. Chars above 0xFF give more than two
	 * digits.
	 */
	public static String convertStringToHex(String str){

	    char[] chars = str.toCharArray();

	    StringBuffer hex = new StringBuffer();
	    for(int i = 0; i < chars.length; i++){
	        hex.append(Integer.toHexString(0x0100 | chars[i]).substring(1));
	    }

	    return hex.toString();
	  }
	
	 /**
	  * Reverses convertStringToHex two digits at a time; an odd final digit is ignored, so 41420
	  * gives AB, and a non-hex pair throws NumberFormatException.
	  */
	 public static String convertHexToString(String hex){
		    StringBuilder sb = new StringBuilder();

		    //split into two characters 49, 20, 4c...
		    for( int i=0; i<hex.length()-1; i+=2 ){
		        //grab the hex in pairs
		        String output = hex.substring(i, (i + 2));
		        //convert hex to decimal
		        int decimal = Integer.parseInt(output, 16);
		        //convert the decimal to character
		        sb.append((char)decimal);
		    }
		    return sb.toString();
		 }
	
	 /**
	  * XORs datain with key through funnyhash3 and hex-encodes the result. funnyhash2 with the
	  * same key reverses it, since XOR with the same key undoes itself, as long as every XOR
	  * result is at most 0xFF and so survives the two-digit hex form.
	  */
	 public static String funnyhash(String datain, String key)
	 {
		 return convertStringToHex(funnyhash3(datain, key));
	 }
	 
	 public static String funnyhash2(String datain, String key)
	 {
		 String tmp = convertHexToString(datain);
		 return funnyhash3(tmp, key);
	 }
	 
	 /**
	  * XORs each char with the key char at the same position modulo the key length; keyPosition
	  * wraps to 0 once it reaches key.length(), so key ab over xyz uses a, b, a. An empty key
	  * throws on the first char, and empty data returns an empty string.
	  */
	 public static String funnyhash3(String datain, String key) 
	 {
	        String modifiedString = "";
	        int keyPosition = 0;

	        for (int cntr = 0; cntr < datain.length(); cntr++) {
	            char c = datain.charAt(cntr);

	            //XOR with char from key
	            Character cc = (char) (c ^ key.charAt(keyPosition));
	            
	            modifiedString += "" + cc;
	            keyPosition++;

	            //If at end of key, roll over
	            if ((keyPosition + 1) > key.length()) {
	                keyPosition = 0;
	            }
	        }
	        return modifiedString;
	    }
}//zutils.java
