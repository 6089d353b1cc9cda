/*
 * Answers R4 Procedure search and read requests in a HAPI FHIR server through QedmBase lookup and
 * audit methods. Search needs a patient reference or identifier and may narrow the result by a
 * date range. The range goes with _revinclude, _count and _sort into the option map for
 * getResources. Settings, logger and assertion are loaded before validation, and search audits its
 * outcome in a finally block.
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
import org.hl7.fhir.r4.model.Procedure;
import org.w3c.dom.Element;

public class FindProceduresProvider extends QedmBase implements IResourceProvider
{
	/**
	 * date binds as a DateRangeParam, so up to two date parameters, such as a ge and an le bound,
	 * form one range; it is null when absent.
	 */
	@Search
	public Bundle getProcedures(@OptionalParam(name=Procedure.SP_PATIENT) ReferenceParam refPatient,
			@OptionalParam(name="patient.identifier") TokenParam identifierPatient,
			@OptionalParam(name=Procedure.SP_DATE) DateRangeParam date,
			@IncludeParam(reverse=true, allow= {"*"}) Set<Include> revInclude,
			@Count Integer theCount,
			@Sort SortSpec theSort,
			HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception
	{
		int eventOutcomeIndicatorCode = EventOutcomeIndicatorCodes.NOMINAL_SUCCESS;

		cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);
		STL stl = (STL) theRequest.getAttribute("LOGGER");
		Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, stl);

		// A date range alone is not enough: without patient or patient.identifier the request
		// fails with HTTP 400 and is not audited.
		if(refPatient == null && identifierPatient == null)
		{
			throw new InvalidRequestException("Cannot get Procedures, required parameter Patient/Id is empty!");
		}

		HashMap<String, Serializable> hashParamTypes = new HashMap<String, Serializable>();
		// Stored under the key date; a null value means the query sent no date filter.
		hashParamTypes.put(Procedure.SP_DATE, date);
		hashParamTypes.put("revInclude", (Serializable) revInclude);
		hashParamTypes.put("count", theCount);
		hashParamTypes.put("sort", theSort);

		try
		{
			// Patient parameters go as separate arguments, options through the map, and the
			// resource type from getResourceType.
			return (Bundle) getResources(refPatient, identifierPatient, hashParamTypes, getResourceType(), assertionElement, FhirVersionEnum.R4, stl);
		} catch (Exception e)
		{
			// Outcome code 12 is recorded for any exception here, and the exception itself is
			// rethrown unchanged.
			eventOutcomeIndicatorCode = 12;
			throw e;
		} finally
		{
			// The audit patient id comes from the same parameters; a null PatIdImpl yields a null
			// id, not an exception.
			PatIdImpl patId = getPatientIdImpl(refPatient, identifierPatient);
			sendAudit(eventOutcomeIndicatorCode, theRequest.getLocalAddr(), (patId != null ? patId.createHL7PatId() : null), theRequest.getQueryString(), theRequest.getHeader("Accept"), stl);
		}
	}

	@Read
	public Procedure readProcedure(@IdParam IdType theId, HttpServletRequest theRequest, HttpServletResponse theResponse) throws Exception
	{
		cfg = (FHIRResponderServiceCfg) SusiUtil.getServiceCfg(theRequest);
		STL stl = (STL) theRequest.getAttribute("LOGGER");
		Element[] assertionElement = SusiUtil.getAssertion(cfg.isAssertionRequired(), cfg.getTokenIssuer(), theRequest, stl);

		// Read passes the full string form of theId with cfg and the resource type; it performs no
		// audit.
		return (Procedure) getResoureById(cfg, getResourceType(), theId.toString(), assertionElement, FhirVersionEnum.R4, stl);
	}

	@Override
	public Class<? extends IBaseResource> getResourceType()
	{
		return Procedure.class;
	}
}
