/*
 * Opens one STL per request in the pre-processing hook, logging the method, URI and any query
 * string, and commits it in the completion hook. The two hooks share nothing but the LOGGER
 * request attribute that SusiUtil.getSTL sets.
 */
package com.lanbelor.susi.http.hapi.interceptor;

import ca.uhn.fhir.interceptor.api.Hook;
import ca.uhn.fhir.interceptor.api.Pointcut;
import ca.uhn.fhir.rest.server.servlet.ServletRequestDetails;

import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives each request one log, in the request attribute LOGGER, and commits it when the request ends,
 * normally or not.
 */
public class LoggingInterceptor
{
	private final String name;

	public LoggingInterceptor(String name)
	{
		this.name = name;
	}

	@Hook(Pointcut.SERVER_INCOMING_REQUEST_PRE_PROCESSED)
	public boolean incomingRequestPreProcessed(HttpServletRequest request)
	{
		SusiUtil.getSTL(name, request).info(request.getMethod() + " " + request.getRequestURI()
				+ (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
		// Returning true lets HAPI go on handling the request.
		return true;
	}

	@Hook(Pointcut.SERVER_PROCESSING_COMPLETED)
	public void processingCompleted(ServletRequestDetails details)
	{
		// Reads the attribute directly instead of calling getSTL, so no log is created here only
		// to be committed.
		STL stl = (STL) details.getServletRequest().getAttribute("LOGGER");
		if (stl != null)
		{
			stl.commit();
		}
	}
}
