/*
 * Drives three service contexts over plain HTTP with the JDK HttpClient and checks status codes,
 * bundle contents, assertion handling and auditing. Each context gets its own properties file from
 * context(). All contexts send consent and audit requests to the one data source server, which the
 * tests also call directly to create records and to read back AuditEvents. The servers start once
 * in start() and are shared, so records one test creates stay visible to the others.
 */
package com.lanbelor.qedm.r4.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import com.lanbelor.stubs.datasource.DataSourceServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CapabilityStatement;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Provenance;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.ServiceRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs FHIRResponderService in embedded Jetty, as /open/fhir (no assertion required), /strict/fhir
 * (assertion from urn:test:idp required) and /broken/fhir (data source not reachable), in front of the
 * data source stand-in.
 */
class FHIRResponderServiceTest
{
	private static final FhirContext CTX = FhirContext.forR4Cached();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final String PAT1_BY_ID = "patient=Patient/pat-1";
	/**
	 * %7C is the URL-encoded "|" between the identifier's system and value.
	 */
	private static final String PAT1_BY_IDENTIFIER = "patient.identifier=urn:oid:1.2.40.0.34.99.1%7C1001";

	private static Server dataSource;
	private static Server server;
	private static String dataSourceUrl;
	private static String baseUrl;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		dataSource = DataSourceServer.start(0);
		// Built from the connector's port before any context() call, because context() reads this
		// field for the consent and audit URLs.
		dataSourceUrl = "http://127.0.0.1:" + ((ServerConnector) dataSource.getConnectors()[0]).getLocalPort() + "/fhir";
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// One server hosts all three contexts, told apart only by their context paths.
		server.setHandler(new ContextHandlerCollection(
				context(dir, "open", dataSourceUrl, "assertionRequired=false"),
				context(dir, "strict", dataSourceUrl, "assertionRequired=true\ntokenIssuer=urn:test:idp"),
				context(dir, "broken", "http://127.0.0.1:1/fhir", "")));
		server.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
	}

	/**
	 * The service at /name/fhir, with the settings file that web.xml names written for the stand-in.
	 */
	private static ServletContextHandler context(Path dir, String name, String cdrUrl, String settings) throws Exception
	{
		// Only the CDR URL differs between contexts; consent and audit always go to the reachable
		// server, so even the broken context leaves an AuditEvent. settings is appended last, e.g.
		// "assertionRequired=true\ntokenIssuer=urn:test:idp" adds two keys and "" adds none.
		Path cfg = Files.writeString(dir.resolve(name + ".properties"), "fhirClient.CDR.url=" + cdrUrl + "\nfhirClient.MHD_CONSENT.url="
				+ dataSourceUrl + "\nfhirClient.ARR.url=" + dataSourceUrl + "\ndataSource=CDR\nauditRepository=ARR\n" + settings);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/" + name);
		ServletHolder holder = context.addServlet(FHIRResponderService.class, "/fhir/*");
		holder.setInitParameter("serviceCfgFile", cfg.toString());
		holder.setInitParameter("serviceCfgClass", "com.lanbelor.qedm.FHIRResponderServiceCfg");
		return context;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		dataSource.stop();
	}

	private static HttpResponse<String> get(String url, String authorization) throws Exception
	{
		// JSON is asked for because getResource parses replies with the JSON parser.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/fhir+json");
		if (authorization != null)
		{
			request.header("Authorization", authorization);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static <T extends IBaseResource> T getResource(String url, Class<T> type) throws Exception
	{
		HttpResponse<String> response = get(url, null);
		// The body is the failure message, so a wrong status shows the server's OperationOutcome.
		assertEquals(200, response.statusCode(), response.body());
		return CTX.newJsonParser().parseResource(type, response.body());
	}

	private static String samlHeader(String issuer)
	{
		// A minimal unsigned assertion holding only an Issuer in the SAML 2.0 namespace, which is
		// the element SusiUtil.getAssertion compares when an issuer is configured.
		String assertion = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_1\" Version=\"2.0\">"
				+ "<saml2:Issuer>" + issuer + "</saml2:Issuer></saml2:Assertion>";
		// The prefix and plain base64 match what getAssertion strips and decodes.
		return "IHE-SAML " + Base64.getEncoder().encodeToString(assertion.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> ids(Bundle bundle)
	{
		// Yields "Type/id" strings, e.g. "ServiceRequest/servicerequest-1", so entries of
		// different types can be checked together.
		return bundle.getEntry().stream().map(e -> e.getResource().fhirType() + "/" + e.getResource().getIdElement().getIdPart())
				.collect(Collectors.toList());
	}

	@Test
	void metadataListsTheNineteenTypes() throws Exception
	{
		CapabilityStatement capabilities = getResource(baseUrl + "/open/fhir/metadata", CapabilityStatement.class);
		Set<String> types = capabilities.getRestFirstRep().getResource().stream().map(r -> r.getType()).collect(Collectors.toSet());
		// containsAll lets the statement list further types.
		assertTrue(types.containsAll(Set.of("AllergyIntolerance", "CarePlan", "ClinicalImpression", "Composition", "Condition", "Device", "DiagnosticReport",
				"Encounter", "ImmunizationEvaluation", "Immunization", "List", "MedicationAdministration", "Medication", "MedicationRequest",
				"MedicationStatement", "Procedure", "Provenance", "ServiceRequest", "Observation")), types.toString());
	}

	/**
	 * provenance-1's DocumentReference is in the consent source, so it and servicerequest-1 stay;
	 * provenance-3's is not, so it and servicerequest-3 go and a forbidden OperationOutcome comes in.
	 * A Provenance without consent that names its target by absolute URL takes that target along too.
	 */
	@Test
	void serviceRequestSearchKeepsOnlyConsentedResourcesOfThePatient() throws Exception
	{
		IGenericClient source = CTX.newRestfulGenericClient(dataSourceUrl);
		// Records created straight in the data source get ids it assigns, which are kept so the
		// search result can be checked for them.
		String requestId = source.create().resource(new ServiceRequest().setSubject(new Reference("Patient/pat-1"))).execute().getId().getIdPart();
		String provenanceId = source.create().resource(new Provenance().addTarget(new Reference("https://cdr.example.org/fhir/ServiceRequest/" + requestId)))
				.execute().getId().getIdPart();
		// The patient given by reference and by identifier must yield the same filtered result.
		for (String patient : List.of(PAT1_BY_ID, PAT1_BY_IDENTIFIER))
		{
			// _revinclude pulls in Provenance resources whose target is a matched ServiceRequest.
			Bundle bundle = getResource(baseUrl + "/open/fhir/ServiceRequest?" + patient + "&_revinclude=Provenance:target", Bundle.class);
			List<String> ids = ids(bundle);
			assertTrue(ids.containsAll(List.of("ServiceRequest/servicerequest-1", "Provenance/provenance-1")), ids.toString());
			assertTrue(ids.stream().noneMatch(id -> id.endsWith("-2") || id.endsWith("-3") || id.endsWith(requestId) || id.endsWith(provenanceId)), ids.toString());
			// The forbidden notice is an entry of its own, found by its type; orElseThrow fails
			// the test when there is none.
			OperationOutcome outcome = (OperationOutcome) bundle.getEntry().stream().map(e -> e.getResource())
					.filter(r -> r instanceof OperationOutcome).findFirst().orElseThrow();
			assertEquals(OperationOutcome.IssueType.FORBIDDEN, outcome.getIssueFirstRep().getCode());
			// The total counts the entries returned, the OperationOutcome included, not what the
			// data source held before filtering.
			assertEquals(ids.size(), bundle.getTotal());
		}
	}

	@Test
	void serviceRequestSearchWithoutPatientIsRejected() throws Exception
	{
		HttpResponse<String> response = get(baseUrl + "/open/fhir/ServiceRequest?status=active", null);
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("required paramters Patient/Id"), response.body());
	}

	@Test
	void readReturnsTheResource() throws Exception
	{
		IBaseResource resource = getResource(baseUrl + "/open/fhir/ServiceRequest/servicerequest-1", org.hl7.fhir.r4.model.ServiceRequest.class);
		assertEquals("servicerequest-1", resource.getIdElement().getIdPart());
	}

	@Test
	void requiredAssertionIsCheckedAndPassedOn() throws Exception
	{
		String url = baseUrl + "/strict/fhir/ServiceRequest/servicerequest-1";
		// The first two requests are refused: one sends no header, the other names an issuer the
		// strict context does not accept.
		assertEquals(401, get(url, null).statusCode());
		assertEquals(401, get(url, samlHeader("urn:other:idp")).statusCode());
		String header = samlHeader("urn:test:idp");
		assertEquals(200, get(url, header).statusCode());
		// The data source must get exactly the header that was sent, which holds because the
		// received base64 is passed on instead of being serialised again.
		assertEquals(header, DataSourceServer.lastAuthorization());
	}

	/**
	 * Each search leaves an AuditEvent whose query entity holds the search's query string.
	 */
	@Test
	void searchIsAuditedWithItsOutcome() throws Exception
	{
		String query = PAT1_BY_ID + "&status=active";
		assertEquals(200, get(baseUrl + "/open/fhir/ServiceRequest?" + query, null).statusCode());
		// The broken context's query adds &intent=order so that its AuditEvent can be told apart
		// from the open one.
		assertEquals(500, get(baseUrl + "/broken/fhir/ServiceRequest?" + query + "&intent=order", null).statusCode());
		// Outcome _0 is success and _12 is major failure in FHIR's AuditEvent outcome codes.
		assertEquals(AuditEvent.AuditEventOutcome._0, audited(query).getOutcome());
		assertEquals(AuditEvent.AuditEventOutcome._12, audited(query + "&intent=order").getOutcome());
	}

	private static AuditEvent audited(String query) throws Exception
	{
		// Reads all AuditEvents straight from the data source, where every context audits.
		Bundle events = getResource(dataSourceUrl + "/AuditEvent", Bundle.class);
		// The entity's query bytes, decoded as UTF-8, must equal the query string exactly; the
		// first match wins and none fails the test.
		return events.getEntry().stream().map(e -> (AuditEvent) e.getResource())
				.filter(e -> e.getEntity().stream().anyMatch(en -> en.hasQuery() && query.equals(new String(en.getQuery(), StandardCharsets.UTF_8))))
				.findFirst().orElseThrow();
	}
}
