package com.lanbelor.translog.log.obj;

/**
 * An exception recorded in a transaction log under a name.
 */
public class STLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public STLException(Throwable cause, String name)
	{
		super(name, cause);
	}
}
