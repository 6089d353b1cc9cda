/*
 * Serves R4 ServiceRequest search and read operations by gathering the request's configuration,
 * log and assertion, then delegating to the lookups inherited from QedmBase. The search handler
 * requires a patient reference or a patient identifier, packs every other parameter into a map
 * keyed by search parameter name, and sends an audit event after the lookup whether it succeeded
 * or failed. The read handler fetches a single resource by id. getResourceType ties both handlers
 * to ServiceRequest.
 */
package com.lanbelor.qedm.r4.provider;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.api.Include;
import ca.uhn.fhir.rest.annotation.Count;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.IncludeParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Sort;
import ca.uhn.fhir.rest.api.SortSpec;
import ca.uhn.fhir.rest.param.DateRangeParam;
import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.param.UriParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.qedm.FHIRResponderServiceCfg;
import com.lanbelor.qedm.base.QedmBase;
import com.lanbelor.susi.http.hapi.SusiUtil;
import com.lanbelor.translog.log.msg.STL;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.ServiceRequest;
import org.w3c.dom.Element;

public class FindServiceRequestProvider extends QedmBase implements IResourceProvider 
{
	/**
	 * Every parameter is optional to HAPI; the method itself rejects a request that has neither
	 * patient parameter. Includes are limited to the listed paths, while any reverse include is
	 * accepted.
	 */
	@Search
	public Bundle getServiceRequestRequest(@OptionalParam(name=ServiceRequest.SP_PATIENT) ReferenceParam refPatient, 
			@OptionalParam(name="patient.identifier") TokenParam identifierPatient, 
			@OptionalParam(name=ServiceRequest.SP_AUTHORED) DateRangeParam authoredOn, 
			@OptionalParam(name=ServiceRequest.SP_BASED_ON) ReferenceParam basedOn, 
			@OptionalParam(name=ServiceRequest.SP_BODY_SITE) TokenParam bodySite, 
			@OptionalParam(name=ServiceRequest.SP_CATEGORY) TokenParam category, 
			@OptionalParam(name=ServiceRequest.SP_CODE) TokenParam code, 
			@OptionalParam(name=ServiceRequest.SP_ENCOUNTER) ReferenceParam encounter, 
			@OptionalParam(name=ServiceRequest.SP_IDENTIFIER) TokenParam identifier, 
			@OptionalParam(name=ServiceRequest.SP_INSTANTIATES_CANONICAL) ReferenceParam instantiatesCanonical, 
			@OptionalParam(name=ServiceRequest.SP_INSTANTIATES_URI) UriParam instantiatesUri, 
			@OptionalParam(name=ServiceRequest.SP_INTENT) TokenParam intent, 
			@OptionalParam(name=ServiceRequest.SP_OCCURRENCE) DateRangeParam occurance, 
			@OptionalParam(name=ServiceRequest.SP_PERFORMER) ReferenceParam performer, 
			@OptionalParam(name="performer-type") TokenParam performerType, 
			@OptionalParam(name=ServiceRequest.SP_PRIORITY) TokenParam priority, 
			@OptionalParam(name=ServiceRequest.SP_REPLACES) ReferenceParam replaces, 
			@OptionalParam(name=ServiceRequest.SP_REQUESTER) ReferenceParam requester, 
			@OptionalParam(name=ServiceRequest.SP_REQUISITION) TokenParam requisition, 
			@OptionalParam(name=ServiceRequest.SP_SPECIMEN) ReferenceParam specimen,
			@OptionalParam(name=ServiceRequest.SP_STATUS) TokenParam status,
			@OptionalParam(name=ServiceRequest.SP_SUBJECT) ReferenceParam subject,
			@IncludeParam(allow = { 
					"ServiceRequest:based-on",
					"ServiceRequest:encounter",
					"ServiceRequest:instantiates-canonical",
					"ServiceRequest:patient",
					"ServiceRequest:performer",
					"ServiceRequest:replaces",
					"ServiceRequest:requester",
					"ServiceRequest:specimen",
					"ServiceRequest:subject"
					}) 
			Set<Include> theIncludes,
			@IncludeParam(reverse=true, allow= {"*"}) Set<Include> revInclude,
			@Count Integer theCount,
			@Sort SortSpec theSort,
			HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception 
	{
		// Starts as nominal success and is changed only in the catch block, so the audit reports a
		// failure whenever the lookup throws.
		int eventOutcomeIndicatorCode = EventOutcomeIndicatorCodes.NOMINAL_SUCCESS;
		
		// Assigns the inherited cfg field from the current request on every call.
		cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);
		STL stl = (STL) theRequest.getAttribute("LOGGER");
		// The assertion is fetched before the parameters are checked, based on whether an
		// assertion is required and on the configured token issuer.
		Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, stl);
		
		// This exception is thrown before the try block, so a rejected request sends no audit
		// event.
		if(refPatient == null && identifierPatient == null) 
		{
			throw new InvalidRequestException("Cannot get SimpleObservations, required paramters Patient/Id and category are empty!");
		}
		
		// Absent parameters are stored as null values. Besides the search parameter names, the
		// keys "include", "revInclude", "count" and "sort" carry paging and include options.
		HashMap<String, Serializable> hashParamTypes = new HashMap<String, Serializable>();
		hashParamTypes.put(ServiceRequest.SP_AUTHORED, authoredOn);
		hashParamTypes.put(ServiceRequest.SP_BASED_ON, basedOn);
		hashParamTypes.put(ServiceRequest.SP_BODY_SITE, bodySite);
		hashParamTypes.put(ServiceRequest.SP_CATEGORY, category);
		hashParamTypes.put(ServiceRequest.SP_CODE, code);
		hashParamTypes.put(ServiceRequest.SP_ENCOUNTER, encounter);
		hashParamTypes.put(ServiceRequest.SP_IDENTIFIER, identifier);
		hashParamTypes.put(ServiceRequest.SP_INSTANTIATES_CANONICAL, instantiatesCanonical);
		hashParamTypes.put(ServiceRequest.SP_INSTANTIATES_URI, instantiatesUri);
		hashParamTypes.put(ServiceRequest.SP_INTENT, intent);
		hashParamTypes.put(ServiceRequest.SP_OCCURRENCE, occurance);
		hashParamTypes.put(ServiceRequest.SP_PERFORMER, performer);
		hashParamTypes.put("performer-type", performerType);
		hashParamTypes.put(ServiceRequest.SP_PRIORITY, priority);
		hashParamTypes.put(ServiceRequest.SP_REPLACES, replaces);
		hashParamTypes.put(ServiceRequest.SP_REQUESTER, requester);
		hashParamTypes.put(ServiceRequest.SP_REQUISITION, requisition);
		hashParamTypes.put(ServiceRequest.SP_SPECIMEN, specimen);
		hashParamTypes.put(ServiceRequest.SP_STATUS, status);
		hashParamTypes.put(ServiceRequest.SP_SUBJECT, subject);
		// The casts are needed because the map holds Serializable values.
		hashParamTypes.put("include", (Serializable) theIncludes);
        hashParamTypes.put("revInclude", (Serializable) revInclude);
        hashParamTypes.put("count", theCount);
        hashParamTypes.put("sort", theSort);
		
		try 
		{
			// Both patient parameters are passed separately from the map, and the resource type
			// comes from getResourceType.
			return (Bundle) getResources( refPatient, identifierPatient, hashParamTypes, getResourceType(), assertionElement, FhirVersionEnum.R4, stl );
		} catch (Exception e) 
		{
			eventOutcomeIndicatorCode = 12;
			// The original exception is rethrown unchanged after the outcome code is set.
			throw e;
		} finally 
		{
	        // The patient id is derived in the finally block, so the audit has it on success and
	        // on failure; a null result leads to a null HL7 id.
	        PatIdImpl patId = getPatientIdImpl(refPatient, identifierPatient); 
	        // The audit records the local address, the HL7 patient id, the raw query string and
	        // the Accept header.
	        sendAudit(eventOutcomeIndicatorCode, theRequest.getLocalAddr(), (patId != null ? patId.createHL7PatId() : null), theRequest.getQueryString(), theRequest.getHeader("Accept"), stl);
		}
	}
	
	@Read
	public ServiceRequest readServiceRequest(@IdParam IdType theId, HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception 
	{
		cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);
		STL stl = (STL) theRequest.getAttribute("LOGGER");
		Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, stl);
		
		// Passes the id's full string form, not only its id part, to the inherited lookup.
		return (ServiceRequest) getResoureById(cfg, getResourceType(), theId.toString(), assertionElement, FhirVersionEnum.R4, stl );
	}
	
	@Override
	public Class<? extends IBaseResource> getResourceType() 
	{
		// HAPI uses this type to route ServiceRequest requests to this provider.
		return ServiceRequest.class;
	}
}
