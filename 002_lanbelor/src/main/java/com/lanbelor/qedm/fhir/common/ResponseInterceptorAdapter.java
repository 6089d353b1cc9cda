package com.lanbelor.qedm.fhir.common;

import ca.uhn.fhir.rest.server.interceptor.InterceptorAdapter;

/**
 * Hook for the service's own response handling; it leaves responses as they are.
 */
public class ResponseInterceptorAdapter extends InterceptorAdapter
{
}
