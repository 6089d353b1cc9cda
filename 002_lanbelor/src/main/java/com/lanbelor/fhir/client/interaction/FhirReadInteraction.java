/*
 * Reads one resource of the given type by its bare id through a generic client and returns it
 * typed.
 */
package com.lanbelor.fhir.client.interaction;

import ca.uhn.fhir.rest.client.api.IGenericClient;

import org.hl7.fhir.instance.model.api.IBaseResource;

/**
 * The FHIR read interaction.
 */
public final class FhirReadInteraction
{
	private FhirReadInteraction()
	{
	}

	public static <T extends IBaseResource> T readById(IGenericClient client, Class<T> type, String id)
	{
		return client.read().resource(type).withId(id).execute();
	}
}
