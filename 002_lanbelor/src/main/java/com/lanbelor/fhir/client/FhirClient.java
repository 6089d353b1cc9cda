/*
 * Wraps one FHIR server URL and an active flag around a single shared R4 FhirContext. createClient
 * makes a fresh generic client on each call. The two register methods add an interceptor to the
 * client passed in and return that same client, so callers chain them before sending requests.
 */
package com.lanbelor.fhir.client;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IClientInterceptor;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.IHttpRequest;
import ca.uhn.fhir.rest.client.api.IHttpResponse;
import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;
import ca.uhn.fhir.rest.client.interceptor.SimpleRequestHeaderInterceptor;

import com.lanbelor.translog.log.msg.STL;

/**
 * A configured FHIR R4 server that the service talks to.
 */
public class FhirClient
{
	/**
	 * Static, so all clients of every FhirClient come from one context and its factory settings.
	 */
	private static final FhirContext CTX = FhirContext.forR4();

	static
	{
		// Applies to every client the shared factory creates: requests go out without first
		// fetching the server's capability statement.
		CTX.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
	}

	private final String url;
	private final boolean active;

	public FhirClient(String url, boolean active)
	{
		this.url = url;
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	public IGenericClient createClient()
	{
		// Each call returns a new client, so interceptors registered on one client do not reach
		// clients created later.
		return CTX.newRestfulGenericClient(url);
	}

	/**
	 * Sends "Authorization: &lt;scheme&gt; &lt;token&gt;" with each request of the client.
	 */
	public IGenericClient registerBearerTokenAuthInterceptop(IGenericClient client, String token, String scheme)
	{
		client.registerInterceptor(new SimpleRequestHeaderInterceptor("Authorization", scheme + " " + token));
		return client;
	}

	/**
	 * Logs each request and response of the client to stl.
	 */
	public IGenericClient registerCustomClientInterceptor(IGenericClient client, String name, STL stl)
	{
		client.registerInterceptor(new IClientInterceptor()
		{
			@Override
			public void interceptRequest(IHttpRequest request)
			{
				stl.debug(name + " request: " + request.getHttpVerbName() + " " + request.getUri());
			}

			@Override
			public void interceptResponse(IHttpResponse response)
			{
				stl.debug(name + " response: " + response.getStatus() + " " + response.getStatusInfo());
			}
		});
		return client;
	}
}
