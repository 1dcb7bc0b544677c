/*
 * Named integer settings kept in a static map that setall fills the first time a getter runs. Each
 * getter looks the name up and throws a RuntimeException naming the key when it is absent. Callers
 * pass the public name constants, as AppConnection does for the socket poll interval.
 */
package net.galnevan;

import java.util.HashMap;

public abstract class C
{
	/**
	 * Maps each setting name to its boxed value. setall stores Integers only.
	 */
	protected static HashMap<String, Object> c=new HashMap<String, Object>();
	/**
	 * Becomes true once setall has filled the map, so later getter calls skip it.
	 */
	private static boolean init=false;
	
	
	public static final String CONSOLE_PORT="CONSOLE_PORT"; 
	public static final int CONSOLE_PORT_VALUE=1122;
	
	public static final String SLEEP_BETWEEN_QUEUE_POLL_SECONDS="SLEEP_BETWEEN_QUEUE_POLL_SECONDS";
	public static final int SLEEP_BETWEEN_QUEUE_POLL_SECONDS_VALUE=1;
	
	public static final String SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS="SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS";
	public static final int SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS_VALUE=30;
	
	/**
	 * handleincoming in AppConnection uses this as the longest wait for each socket read.
	 */
	public static final String SLEEP_BETWEEN_SOCKET_POLL_SECONDS="SLEEP_BETWEEN_SOCKET_POLL_SECONDS";
	public static final int SLEEP_BETWEEN_SOCKET_POLL_SECONDS_VALUE=5;
	
	public static final String INCOMING_QUEUE_TIMEOUT_SECONDS="INCOMING_QUEUE_TIMEOUT_SECONDS";
	public static final int INCOMING_QUEUE_TIMEOUT_SECONDS_VALUE=300;
	
	public static final String TRANSFER_BUFFER_SIZE="TRANSFER_BUFFER_SIZE";
	/**
	 * 1048576 bytes is 1 MiB. The other buffer values work out to 16 KiB initial, 4 KiB minimum
	 * and 512 KiB maximum.
	 */
	public static final int TRANSFER_BUFFER_SIZE_VALUE=1048576;
	
	public static final String INITIAL_TRANSFER_BUFFER_SIZE="INITIAL_TRANSFER_BUFFER_SIZE";
	public static final int INITIAL_TRANSFER_BUFFER_SIZE_VALUE=16384;
	
	public static final String MIN_TRANSFER_BUFFER_SIZE="MIN_TRANSFER_BUFFER_SIZE";
	public static final int MIN_TRANSFER_BUFFER_SIZE_VALUE=4096;
	
	public static final String MAX_TRANSFER_BUFFER_SIZE="MAX_TRANSFER_BUFFER_SIZE";
	public static final int MAX_TRANSFER_BUFFER_SIZE_VALUE=524288;
	
		
	//pass in string constants via name
	protected static void setall()
	{
		c.put(CONSOLE_PORT, CONSOLE_PORT_VALUE);
		c.put(SLEEP_BETWEEN_QUEUE_POLL_SECONDS, SLEEP_BETWEEN_QUEUE_POLL_SECONDS_VALUE);
		c.put(SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS, SLEEP_BETWEEN_QUEUE_LONG_POLL_SECONDS_VALUE);
		c.put(SLEEP_BETWEEN_SOCKET_POLL_SECONDS, SLEEP_BETWEEN_SOCKET_POLL_SECONDS_VALUE);
		c.put(INCOMING_QUEUE_TIMEOUT_SECONDS, INCOMING_QUEUE_TIMEOUT_SECONDS_VALUE);
		c.put(TRANSFER_BUFFER_SIZE, TRANSFER_BUFFER_SIZE_VALUE);
		c.put(INITIAL_TRANSFER_BUFFER_SIZE, INITIAL_TRANSFER_BUFFER_SIZE_VALUE);
		c.put(MIN_TRANSFER_BUFFER_SIZE, MIN_TRANSFER_BUFFER_SIZE_VALUE);
		c.put(MAX_TRANSFER_BUFFER_SIZE, MAX_TRANSFER_BUFFER_SIZE_VALUE);

		init=true;
	}
		
	/**
	 * The stored object is cast to Integer and unboxed.
	 */
	public static int getint(String p_name)
	{
		if (!init) setall();
		Integer i=(Integer) c.get(p_name);
		if (i==null)
			throw new RuntimeException("No constant found for: "+p_name);
		return i;
	}
	
	public static long getlong(String p_name)
	{
		if (!init) setall();
		
		Long i=(Long) c.get(p_name);
		if (i==null)
			throw new RuntimeException("No constant found for: "+p_name);
		return i;
	}
	
	/**
	 * Same lookup as getint, with the stored object cast to String.
	 */
	public static String getstring(String p_name)
	{
		if (!init) setall();
		
		String i=(String) c.get(p_name);
		if (i==null)
			throw new RuntimeException("No constant found for: "+p_name);
		return i;
	}
	
}
