package com.lanbelor.qedm.fhir.common;

import ca.uhn.fhir.rest.server.FifoMemoryPagingProvider;

/**
 * Keeps the last 100 search results in memory for paging.
 */
public class CustomPagingProvider extends FifoMemoryPagingProvider
{
	public CustomPagingProvider()
	{
		super(100);
	}
}
