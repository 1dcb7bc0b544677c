package io.utils;

/**
 * The error return used everywhere: a method returns null on success and a Ret on failure.
 * Creating one logs its message, so callers may make one only for its log line. The display text
 * is for a user interface, which this program doesn't have.
 */
public class Ret
{
	private int errcode;
	private String errmsg;

	public Ret(IOLogger log, int errcode, String displaymsg, String errmsg)
	{
		this.errcode = errcode;
		this.errmsg = errmsg;
		if (log != null) log.error(errmsg);
	}

	public static Ret r(IOLogger log, String msg)
	{
		return new Ret(log, 1, msg, msg);
	}

	public static Ret r(IOLogger log, int errcode, String msg)
	{
		return new Ret(log, errcode, msg, msg);
	}

	public static Ret r(IOLogger log, int errcode, String displaymsg, String errmsg)
	{
		return new Ret(log, errcode, displaymsg, errmsg);
	}

	public String geterrmsg()
	{
		return errmsg;
	}

	public int geterrcode()
	{
		return errcode;
	}
}
