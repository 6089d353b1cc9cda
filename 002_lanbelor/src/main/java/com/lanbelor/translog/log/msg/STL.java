package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transaction log of one request: collects its entries and writes them together on commit.
 */
public class STL
{
	private final String name;
	private final String contextID;
	private final StringBuilder entries = new StringBuilder();
	private final Deque<String> parts = new ArrayDeque<>();

	public STL(String name)
	{
		this(name, UUID.randomUUID().toString());
	}

	private STL(String name, String contextID)
	{
		this.name = name;
		this.contextID = contextID;
	}

	public String contextID()
	{
		return contextID;
	}

	/**
	 * A log for work done on another thread; it shares this log's context id and is committed on its own.
	 */
	public STL stlForThread(String part, String threadName)
	{
		return new STL(name + "." + part + "." + threadName, contextID);
	}

	public void debug(String msg)
	{
		add(STLLevel.DEBUG, msg);
	}

	public void info(String msg)
	{
		add(STLLevel.INFO, msg);
	}

	public void warn(String msg)
	{
		add(STLLevel.WARN, msg);
	}

	public void error(String msg, Exception e)
	{
		add(STLLevel.ERROR, msg + ": " + e);
	}

	public void addException(STLLevel level, STLException e)
	{
		add(level, e.getMessage() + ": " + e.getCause());
	}

	public synchronized void startPart(Class<?> cls, String part)
	{
		parts.push(cls.getSimpleName() + "." + part);
		add(STLLevel.DEBUG, "start " + parts.peek());
	}

	public synchronized void stopActPart()
	{
		add(STLLevel.DEBUG, "stop " + parts.poll());
	}

	private synchronized void add(STLLevel level, String msg)
	{
		entries.append('\n').append(level).append(' ').append(msg);
	}

	/**
	 * Writes the collected entries to the java.util.logging logger of this log's name and empties the log.
	 */
	public synchronized void commit()
	{
		if (entries.length() > 0)
		{
			Logger.getLogger(name).log(Level.INFO, "[" + contextID + "]" + entries);
			entries.setLength(0);
		}
	}
}
