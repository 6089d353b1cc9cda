/*
 * Starts one service context in embedded Jetty and uses HAPI's generic client to check the search
 * and read path of eighteen resource types, and the rejection of searches that lack a required
 * parameter. Both servers start once for the whole class on ephemeral ports, so tests share them.
 * The settings file points the data, consent and audit client URLs at the one data source server.
 */
package com.lanbelor.qedm.r4.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import com.lanbelor.qedm.r4.service.FHIRResponderService;
import com.lanbelor.stubs.datasource.DataSourceServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.r4.model.Bundle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Searches and reads the QEDm types besides ServiceRequest through FHIRResponderService in embedded
 * Jetty, in front of the data source stand-in.
 */
class OtherTypesTest
{
	private static Server dataSource;
	private static Server server;
	private static IGenericClient client;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		// Port 0 lets the server pick a free port; the URL below is read from the started server.
		dataSource = DataSourceServer.start(0);
		String url = dataSource.getURI() + "fhir";
		// All three fhirClient entries use the same URL, so data, consent and audit requests all
		// land on the one server.
		Path cfg = Files.writeString(dir.resolve("qedm.properties"), "fhirClient.CDR.url=" + url + "\nfhirClient.MHD_CONSENT.url=" + url
				+ "\nfhirClient.ARR.url=" + url + "\ndataSource=CDR\nauditRepository=ARR\n");
		// Bound to loopback on a free port, so parallel builds do not clash.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		// The init parameters name the settings file written above and the class that loads it.
		ServletHolder holder = context.addServlet(FHIRResponderService.class, "/fhir/*");
		holder.setInitParameter("serviceCfgFile", cfg.toString());
		holder.setInitParameter("serviceCfgClass", "com.lanbelor.qedm.FHIRResponderServiceCfg");
		server.setHandler(context);
		server.start();
		// Every client call resolves against this base, including the relative URLs passed to
		// byUrl.
		client = FhirContext.forR4Cached().newRestfulGenericClient(server.getURI() + "fhir");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		dataSource.stop();
	}

	/**
	 * The search finds pat-1's resource type-1 and not pat-2's type-2; the read returns type-1.
	 */
	@ParameterizedTest
	@CsvSource({ "AllergyIntolerance,", "CarePlan,", "ClinicalImpression,", "Composition,", "Condition,", "Device,", "Encounter,",
			"ImmunizationEvaluation,", "Immunization,", "List,", "MedicationAdministration,", "MedicationRequest,", "MedicationStatement,",
			"Procedure,", "Provenance,",
			"DiagnosticReport, patient=Patient/pat-1&category=http://terminology.hl7.org/CodeSystem/v2-0074%7CLAB",
			"Observation, patient=Patient/pat-1&category=http://terminology.hl7.org/CodeSystem/observation-category%7Claboratory",
			"Medication, code=http://www.whocc.no/atc%7CN02BE01" })
	void searchFindsThePatientsResourcesAndReadOne(String type, String query)
	{
		// The expected id is the lower-cased type plus "-1", e.g. CarePlan gives "careplan-1".
		String id = type.toLowerCase() + "-1";
		// An unquoted empty CSV column arrives as null, so most types search by the default
		// patient. DiagnosticReport and Observation add a category, and Medication searches by
		// code. %7C is the URL-encoded "|" between system and code.
		Bundle bundle = client.search().byUrl(type + "?" + (query != null ? query : "patient=Patient/pat-1")).returnBundle(Bundle.class).execute();
		List<String> ids = bundle.getEntry().stream().map(e -> e.getResource().getIdElement().getIdPart()).collect(Collectors.toList());
		// Fails if type-1 is missing or if any id ending in "-2" leaks in; the message lists the
		// ids found.
		assertTrue(ids.contains(id) && ids.stream().noneMatch(i -> i.endsWith("-2")), ids.toString());
		// A direct read by id must return that same resource.
		assertEquals(id, client.read().resource(type).withId(id).execute().getIdElement().getIdPart());
	}

	@ParameterizedTest
	@ValueSource(strings = { "Observation?patient=Patient/pat-1", "Medication" })
	void searchWithoutItsRequiredParametersIsRejected(String search)
	{
		// Observation here has no category and Medication no code. HAPI's client turns the 400
		// reply into InvalidRequestException, whose body must name the missing parameter.
		InvalidRequestException e = assertThrows(InvalidRequestException.class, () -> client.search().byUrl(search).returnBundle(Bundle.class).execute());
		assertTrue(e.getResponseBody().contains("required parameter"), e.getResponseBody());
	}
}
