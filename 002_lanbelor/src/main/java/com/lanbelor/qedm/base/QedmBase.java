package com.lanbelor.qedm.base;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.model.api.IQueryParameterAnd;
import ca.uhn.fhir.model.api.IQueryParameterOr;
import ca.uhn.fhir.model.api.IQueryParameterType;
import ca.uhn.fhir.model.api.Include;
import ca.uhn.fhir.rest.api.SortSpec;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IQuery;
import ca.uhn.fhir.rest.param.ReferenceParam;
import ca.uhn.fhir.rest.param.TokenParam;

import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.fhir.client.interaction.FhirReadInteraction;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.qedm.FHIRResponderServiceCfg;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.InstantType;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.StringType;
import org.w3c.dom.Element;

/**
 * Base of the QEDm search providers: forwards their searches and reads to the clinical data source and
 * records each query in the audit repository.
 */
public class QedmBase
{
	private static final String DCM = "http://dicom.nema.org/resources/ontology/DCM";
	private static final String AUDIT_SOURCE_TYPE = "http://terminology.hl7.org/CodeSystem/security-source-type";
	private static final String OBJECT_TYPE = "http://terminology.hl7.org/CodeSystem/audit-entity-type";
	private static final String OBJECT_ROLE = "http://terminology.hl7.org/CodeSystem/object-role";

	protected FHIRResponderServiceCfg cfg;

	/**
	 * Searches the data source for resources of type of the patient (refPatient or identifierPatient, which
	 * may both be null where the type has no patient) with every non-null parameter of params; the keys
	 * "include", "revInclude", "count" and "sort" hold the includes, reverse includes, page size and sort.
	 *
	 * @return the data source's Bundle
	 */
	public IBaseResource getResources(ReferenceParam refPatient, TokenParam identifierPatient, HashMap<String, Serializable> params,
			Class<? extends IBaseResource> type, Element[] assertion, FhirVersionEnum version, STL stl) throws Exception
	{
		FhirContext ctx = FhirContext.forCached(version);
		Map<String, List<String>> where = new LinkedHashMap<>();
		addParam(where, "patient", refPatient, ctx);
		addParam(where, "patient.identifier", identifierPatient, ctx);
		for (Map.Entry<String, Serializable> param : params.entrySet())
		{
			if (!List.of("include", "revInclude", "count", "sort").contains(param.getKey()))
			{
				addParam(where, param.getKey(), param.getValue(), ctx);
			}
		}
		IQuery<Bundle> query = dataSourceClient(assertion, stl).search().forResource(type).whereMap(where).returnBundle(Bundle.class);
		for (Include include : includes(params, "include"))
		{
			query = query.include(include);
		}
		for (Include include : includes(params, "revInclude"))
		{
			query = query.revInclude(include);
		}
		if (params.get("count") != null)
		{
			query = query.count((Integer) params.get("count"));
		}
		if (params.get("sort") != null)
		{
			query = query.sort((SortSpec) params.get("sort"));
		}
		stl.debug("Searching " + type.getSimpleName() + " " + where);
		return query.execute();
	}

	/**
	 * Reads the resource of type with id (Type/id or id) from the data source.
	 */
	public IBaseResource getResoureById(FHIRResponderServiceCfg cfg, Class<? extends IBaseResource> type, String id, Element[] assertion,
			FhirVersionEnum version, STL stl) throws Exception
	{
		this.cfg = cfg;
		return FhirReadInteraction.readById(dataSourceClient(assertion, stl), type, new IdType(id).getIdPart());
	}

	/**
	 * @return the patient's id by identifierPatient, else by refPatient, or null when both are null
	 */
	public PatIdImpl getPatientIdImpl(ReferenceParam refPatient, TokenParam identifierPatient)
	{
		if (identifierPatient != null)
		{
			return new PatIdImpl(identifierPatient.getValue(), identifierPatient.getSystem());
		}
		return refPatient != null ? new PatIdImpl(refPatient.getIdPart(), null) : null;
	}

	/**
	 * Records the query as a FHIR AuditEvent (RESTful ATNA, Mobile Query Existing Data) in the audit
	 * repository, or logs that none is configured. A failure to record is logged, never thrown.
	 *
	 * @param hl7PatId the patient as HL7 CX, or null
	 */
	public void sendAudit(int eventOutcomeIndicatorCode, String localAddr, String hl7PatId, String query, String accept, STL stl)
	{
		FhirClient arr = cfg.filter().resource(cfg.getAuditRepositoryKey());
		if (arr == null || !arr.isActive())
		{
			stl.info("No audit repository configured, please configure a FhirClient and its key as auditRepository");
			return;
		}
		AuditEvent event = new AuditEvent();
		event.setType(new Coding(DCM, "110112", "Query"));
		event.addSubtype(new Coding("urn:ihe:event-type-code", "PCC-44", "Mobile Query Existing Data"));
		event.setAction(AuditEvent.AuditEventAction.E);
		event.setRecordedElement(InstantType.now());
		event.setOutcome(AuditEvent.AuditEventOutcome.fromCode(Integer.toString(eventOutcomeIndicatorCode)));
		AuditEvent.AuditEventAgentComponent server = event.addAgent().setRequestor(false);
		server.addRole().addCoding(new Coding(DCM, "110152", "Destination Role ID"));
		server.getNetwork().setAddress(localAddr).setType(AuditEvent.AuditEventAgentNetworkType._2);
		event.getSource().setObserver(new Reference().setDisplay("Spirit QEDm FHIR R4"))
				.addType(new Coding(AUDIT_SOURCE_TYPE, "4", "Application Server"));
		if (hl7PatId != null)
		{
			event.addEntity().setWhat(new Reference().setIdentifier(new Identifier().setValue(hl7PatId)))
					.setType(new Coding(OBJECT_TYPE, "1", "Person")).setRole(new Coding(OBJECT_ROLE, "1", "Patient"));
		}
		AuditEvent.AuditEventEntityComponent queryEntity = event.addEntity().setType(new Coding(OBJECT_TYPE, "2", "System Object"))
				.setRole(new Coding(OBJECT_ROLE, "24", "Query"));
		queryEntity.setQuery(String.valueOf(query).getBytes(StandardCharsets.UTF_8));
		if (accept != null)
		{
			queryEntity.addDetail().setType("Accept").setValue(new StringType(accept));
		}
		try
		{
			IGenericClient client = arr.registerCustomClientInterceptor(arr.createClient(), "ATNA", stl);
			client.create().resource(event).execute();
		}
		catch (Exception e)
		{
			stl.error("Cannot record the AuditEvent", e);
		}
	}

	private IGenericClient dataSourceClient(Element[] assertion, STL stl) throws Exception
	{
		FhirClient source = cfg.filter().resource(cfg.getDataSourceKey());
		if (source == null || !source.isActive())
		{
			throw new IllegalStateException("No data source configured, please configure a FhirClient and its key as dataSource");
		}
		IGenericClient client = source.createClient();
		if (assertion != null && assertion.length > 0)
		{
			client = source.registerBearerTokenAuthInterceptop(client, new WrappedSAMLAssertion(assertion[0], stl).assertionB64(), "IHE-SAML");
		}
		return source.registerCustomClientInterceptor(client, "DATA_SOURCE", stl);
	}

	/**
	 * Adds value as search parameter name: an "and" list as one parameter per member, an "or" list as one
	 * comma-separated parameter.
	 */
	private static void addParam(Map<String, List<String>> where, String name, Object value, FhirContext ctx)
	{
		if (value instanceof IQueryParameterAnd)
		{
			for (Object or : ((IQueryParameterAnd<?>) value).getValuesAsQueryTokens())
			{
				addParam(where, name, or, ctx);
			}
		}
		else if (value instanceof IQueryParameterType)
		{
			IQueryParameterType param = (IQueryParameterType) value;
			where.computeIfAbsent(name + qualifier(param), k -> new ArrayList<>()).add(param.getValueAsQueryToken(ctx));
		}
		else if (value instanceof IQueryParameterOr && !((IQueryParameterOr<?>) value).getValuesAsQueryTokens().isEmpty())
		{
			List<? extends IQueryParameterType> ors = ((IQueryParameterOr<?>) value).getValuesAsQueryTokens();
			where.computeIfAbsent(name + qualifier(ors.get(0)), k -> new ArrayList<>())
					.add(ors.stream().map(p -> p.getValueAsQueryToken(ctx)).collect(Collectors.joining(",")));
		}
	}

	@SuppressWarnings("unchecked")
	private static Set<Include> includes(HashMap<String, Serializable> params, String key)
	{
		Set<Include> includes = (Set<Include>) params.get(key);
		return includes != null ? includes : Set.of();
	}

	private static String qualifier(IQueryParameterType param)
	{
		return param.getQueryParameterQualifier() != null ? param.getQueryParameterQualifier() : "";
	}
}
