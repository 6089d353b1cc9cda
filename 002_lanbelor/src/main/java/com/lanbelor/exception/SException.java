package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfoWSSE;

/**
 * A failure with its cause's code and the part of the service where it happened.
 */
public class SException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SException(SExceptionInfoWSSE info, String message, String part)
	{
		super(part + ": " + info + ": " + message);
	}
}
