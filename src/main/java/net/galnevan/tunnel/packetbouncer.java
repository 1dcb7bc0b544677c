package net.galnevan.tunnel;

import io.utils.IOLogger;
import io.utils.Ret;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.galnevan.AppConnection;
import net.galnevan.C;
import net.galnevan.apppacket;
import net.galnevan.node;
import net.galnevan.zutils;

/**
 * Moves the bytes of one tunnelled TCP connection: what the local socket sends goes to the other
 * side as "td" packets, and the "td" packets TunnelRun puts on this connection's queue are written
 * to the local socket. Either side ends it with "cc".
 */
public class packetbouncer implements Runnable
{
	private IOLogger log;
	private AppConnection ac;
	private node remotenode;
	private HashMap<Long, LinkedBlockingQueue<apppacket>> connidtoqueue;
	private HashMap<Long, Thread> connidtothread;
	private SocketChannel sc;
	private String hostpw;
	private Long cid;
	private int remoteport;		// client side: the port the server side connects to, 0 on the server side
	private LinkedBlockingQueue<apppacket> queue = new LinkedBlockingQueue<apppacket>();
	// Set once either side has closed the connection, so "cc" is sent at most once.
	private volatile boolean closed = false;

	// Client side: a local connection was accepted, the other side still has to connect.
	public packetbouncer(IOLogger log, AppConnection ac, node remotenode, HashMap<Long, LinkedBlockingQueue<apppacket>> connidtoqueue, HashMap<Long, Thread> connidtothread, int remoteport, SocketChannel sc, String hostpw)
	{
		this(log, ac, remotenode, connidtoqueue, connidtothread, sc, hostpw, sc.socket().getLocalPort(), zutils.randomrequestid());
		this.remoteport = remoteport;
	}

	// Server side: connected to the allowed local port, "mko" already sent.
	public packetbouncer(IOLogger log, AppConnection ac, node remotenode, HashMap<Long, LinkedBlockingQueue<apppacket>> connidtoqueue, HashMap<Long, Thread> connidtothread, SocketChannel sc, String hostpw, int localport, Long cid)
	{
		this.log = log;
		this.ac = ac;
		this.remotenode = remotenode;
		this.connidtoqueue = connidtoqueue;
		this.connidtothread = connidtothread;
		this.sc = sc;
		this.hostpw = hostpw;
		this.cid = cid;
		log.debug("Conn id " + cid + " relays local port " + localport);
		// Registered before the thread starts, so no packet for this connection finds no queue.
		synchronized (connidtoqueue)
		{
			connidtoqueue.put(cid, queue);
		}
	}

	@Override
	public void run()
	{
		synchronized (connidtoqueue)
		{
			connidtothread.put(cid, Thread.currentThread());
		}
		try
		{
			if (remoteport != 0 && makeconnection() != null) return;
			Thread reader = new Thread(new Runnable()
			{
				public void run()
				{
					readlocal();
				}
			});
			reader.setName("packetbouncerread");
			reader.start();
			writelocal(reader);
		}
		finally
		{
			zutils.closedrop(log, sc, 0);
			synchronized (connidtoqueue)
			{
				connidtoqueue.remove(cid);
				connidtothread.remove(cid);
			}
		}
	}

	// Client side: asks the other side to connect to the remote port, waits for "mko".
	private Ret makeconnection()
	{
		apppacket mc = newpacket(TunnelDefs.CMD_MAKE_CONNECTION);
		mc.add(TunnelDefs.PARAM_MAKE_CONNECTION_PORT, remoteport);
		Ret ret = remotenode.send(ac, mc, null);
		if (ret != null) return ret;
		try
		{
			apppacket answer = queue.poll(TunnelDefs.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (answer == null) return Ret.r(log, "No answer to connect remote port " + remoteport + " for conn id " + cid);
			return answer.expectfunction(TunnelDefs.RESP_MAKE_CONNECTION_OK);
		}
		catch (InterruptedException e)
		{
			return Ret.r(log, "Interrupted waiting for remote port " + remoteport + " to connect, conn id " + cid);
		}
	}

	// Writes the other side's data to the local socket until "cc", an error or an interrupt.
	private void writelocal(Thread reader)
	{
		try
		{
			while (true)
			{
				apppacket p = queue.take();
				if (p.function.equals(TunnelDefs.CMD_CLOSE_CONNECTION))
				{
					log.debug("Other side closed conn id " + cid);
					closed = true;
					return;
				}
				if (p.function.equals(TunnelDefs.CMD_TRANSFER_DATA) && p.blob != null)
				{
					ByteBuffer bb = ByteBuffer.wrap(p.blob);
					while (bb.hasRemaining()) sc.write(bb);
				}
			}
		}
		catch (Throwable t)
		{
			log.debug("Conn id " + cid + " ends writing: " + t.getMessage());
			sendclose();
		}
		finally
		{
			reader.interrupt();
		}
	}

	// Sends what the local socket gives as "td" packets, then "cc" at its end.
	private void readlocal()
	{
		byte[] buf = new byte[C.getint(C.MAX_TRANSFER_BUFFER_SIZE)];
		int size = C.getint(C.INITIAL_TRANSFER_BUFFER_SIZE);
		try
		{
			while (true)
			{
				int n = sc.read(ByteBuffer.wrap(buf, 0, size));
				if (n < 0) break;
				apppacket td = newpacket(TunnelDefs.CMD_TRANSFER_DATA);
				td.blob = Arrays.copyOf(buf, n);
				if (remotenode.send(ac, td, null) != null) break;
				// full reads grow the chunk, small ones shrink it
				if (n == size) size = Math.min(size * 2, buf.length);
				else if (n < size / 4) size = Math.max(size / 2, C.getint(C.MIN_TRANSFER_BUFFER_SIZE));
			}
		}
		catch (Throwable t)
		{
			log.debug("Conn id " + cid + " ends reading: " + t.getMessage());
		}
		sendclose();
		zutils.closedrop(log, sc, 0);
		synchronized (connidtoqueue)
		{
			Thread writer = connidtothread.get(cid);
			if (writer != null) writer.interrupt();
		}
	}

	private void sendclose()
	{
		if (closed) return;
		closed = true;
		remotenode.send(ac, newpacket(TunnelDefs.CMD_CLOSE_CONNECTION), null);
	}

	private apppacket newpacket(String function)
	{
		apppacket p = new apppacket(log, hostpw);
		p.function = function;
		p.add(TunnelDefs.PARAM_CONNECTION_ID, cid);
		return p;
	}
}
