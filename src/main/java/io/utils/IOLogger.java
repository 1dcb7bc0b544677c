package io.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Writes each line with its time, level and the logger's name, to a file or, for the path
 * "stdout", to the console. Lines below minlevel (0 debug, 1 info, 2 error) are left out. A log
 * file last written on an earlier day is rolled to "<path>.<yyyymmdd>" when the logger opens it.
 */
public class IOLogger
{
	private PrintStream out;
	private String path;
	private int minlevel;
	private String name;

	public IOLogger(String path, int minlevel, String name)
	{
		this.path = path;
		this.minlevel = minlevel;
		this.name = name;
		if (path.equals("stdout"))
		{
			out = System.out;
			return;
		}
		try
		{
			File f = new File(path);
			String writtenday = Utils.createstringoftime(Utils.lastmodified(f)).substring(0, 8);
			if (Utils.exists(f) && writtenday.equals(Utils.createstringoftime(new GregorianCalendar()).substring(0, 8)) == false)
			{
				Utils.renameTo(f, new File(path + "." + writtenday));
			}
			out = new PrintStream(new FileOutputStream(f, true), true);
		}
		catch (Throwable t)
		{
			out = System.err;
			error("Unable to open log file " + path + ", logging to the console. Error: " + t.getMessage());
		}
	}

	public void debug(String line)
	{
		write(0, "DEBUG", line);
	}

	public void info(String line)
	{
		write(1, "INFO", line);
	}

	public void error(String line)
	{
		write(2, "ERROR", line);
	}

	private synchronized void write(int level, String levelname, String line)
	{
		if (level < minlevel) return;
		out.println(Utils.gethumanreadabledate(new Date()) + " " + levelname + " " + name + ": " + line);
	}

	// Collects a line with its time, for logarray to write later, or never.
	public void addtoarray(String line, ArrayList<String> lines)
	{
		lines.add(Utils.gethumanreadabledate(new Date()) + " " + line);
	}

	public void logarray(ArrayList<String> lines)
	{
		for (String line : lines) debug(line);
		lines.clear();
	}

	// Deletes this log's rolled files that are older than the given number of days.
	public void setkeeprolledlogdays(int days)
	{
		File f = new File(path);
		File[] rolled = f.getAbsoluteFile().getParentFile().listFiles();
		if (rolled == null) return;
		for (File r : rolled)
		{
			if (r.getName().startsWith(f.getName() + ".") && System.currentTimeMillis() - r.lastModified() > days * 86400000L) Utils.delete(r);
		}
	}

	public void close()
	{
		if (out != System.out && out != System.err) out.close();
	}
}
