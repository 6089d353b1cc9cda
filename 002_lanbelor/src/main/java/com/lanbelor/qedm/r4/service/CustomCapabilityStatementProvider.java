package com.lanbelor.qedm.r4.service;

import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.provider.ServerCapabilityStatementProvider;

/**
 * Capability statement of the service, built from its registered providers.
 */
public class CustomCapabilityStatementProvider extends ServerCapabilityStatementProvider
{
	public CustomCapabilityStatementProvider(RestfulServer server)
	{
		super(server);
	}
}
