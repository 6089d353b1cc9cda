/*
 * Builds a HAPI FHIR R4 REST server on top of the SusiHapiHttpServer base class, with all setup
 * done in the initialize override. The parent's initialize runs first, then this class sets the
 * FHIR context and server name, hands over a fixed list of resource providers, and adds a
 * capability statement provider, a narrative generator and a paging provider. It then registers
 * five interceptors on the same server. The order matters because later steps read state that
 * earlier steps set, such as the context that the narrative generator is attached to.
 */
package com.lanbelor.qedm.r4.service;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.narrative.DefaultThymeleafNarrativeGenerator;
import ca.uhn.fhir.narrative.INarrativeGenerator;
import ca.uhn.fhir.rest.openapi.OpenApiInterceptor;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.interceptor.ResponseHighlighterInterceptor;

import com.lanbelor.qedm.fhir.common.CustomPagingProvider;
import com.lanbelor.qedm.fhir.common.ResponseInterceptorAdapter;
import com.lanbelor.qedm.fhir.common.XdsConsentInterceptor;
import com.lanbelor.qedm.r4.provider.FindAllergyAndIntolerancesProvider;
import com.lanbelor.qedm.r4.provider.FindCarePlansProvider;
import com.lanbelor.qedm.r4.provider.FindClinicalImpressionsProvider;
import com.lanbelor.qedm.r4.provider.FindCompositionProvider;
import com.lanbelor.qedm.r4.provider.FindConditionsProvider;
import com.lanbelor.qedm.r4.provider.FindDeviceProvider;
import com.lanbelor.qedm.r4.provider.FindDiagnosticReportProvider;
import com.lanbelor.qedm.r4.provider.FindEncountersProvider;
import com.lanbelor.qedm.r4.provider.FindImmunizationEvaluationsProvider;
import com.lanbelor.qedm.r4.provider.FindImmunizationsProvider;
import com.lanbelor.qedm.r4.provider.FindListsProvider;
import com.lanbelor.qedm.r4.provider.FindMedicationAdministrationProvider;
import com.lanbelor.qedm.r4.provider.FindMedicationProvider;
import com.lanbelor.qedm.r4.provider.FindMedicationsRequestProvider;
import com.lanbelor.qedm.r4.provider.FindMedicationsStatementProvider;
import com.lanbelor.qedm.r4.provider.FindProceduresProvider;
import com.lanbelor.qedm.r4.provider.FindProvenanceProvider;
import com.lanbelor.qedm.r4.provider.FindServiceRequestProvider;
import com.lanbelor.qedm.r4.provider.FindSimpleObservationsProvider;
import com.lanbelor.susi.http.hapi.SusiHapiHttpServer;
import com.lanbelor.susi.http.hapi.interceptor.LoggingInterceptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

public class FHIRResponderService extends SusiHapiHttpServer
{
	/**
	 * Fixed serial version for the Serializable servlet hierarchy; changing it makes previously
	 * serialized instances incompatible.
	 */
	private static final long serialVersionUID = 4252967588585468453L;

	public FHIRResponderService()
	{
	}

	@Override
	public void initialize() throws ServletException
	{
		// The parent setup runs first, so the context, name and providers set below replace or add
		// to whatever it configured.
		super.initialize();

		// The context is created here and is later read back through getFhirContext to attach the
		// narrative generator, so this line must come before that step.
		this.setFhirContext(new FhirContext(FhirVersionEnum.R4));
		this.setServerName("Spirit QEDm FHIR R4");


		// ### Setup Resources, Paging and ConformanceProvider ###
		List<IResourceProvider> resourceProviders = new ArrayList<>();
		// The providers are collected first and passed in a single setResourceProviders call after
		// the list is complete.
		resourceProviders.add(new FindAllergyAndIntolerancesProvider());
		resourceProviders.add(new FindCarePlansProvider());
		resourceProviders.add(new FindClinicalImpressionsProvider());
		resourceProviders.add(new FindConditionsProvider());
		resourceProviders.add(new  FindCompositionProvider());
		resourceProviders.add(new FindDeviceProvider());
		resourceProviders.add(new FindDiagnosticReportProvider());
		resourceProviders.add(new FindEncountersProvider());
		resourceProviders.add(new FindImmunizationsProvider());
		resourceProviders.add(new FindImmunizationEvaluationsProvider());
		resourceProviders.add(new FindListsProvider());
		resourceProviders.add(new FindMedicationAdministrationProvider());
		resourceProviders.add(new FindMedicationProvider());
		resourceProviders.add(new FindMedicationsRequestProvider());
		resourceProviders.add(new FindMedicationsStatementProvider());
		resourceProviders.add(new FindProceduresProvider());
		resourceProviders.add(new FindProvenanceProvider());
		resourceProviders.add(new FindServiceRequestProvider());
		resourceProviders.add(new FindSimpleObservationsProvider());

		this.setResourceProviders(resourceProviders);
		// The capability statement provider gets this server instance and is set after the
		// providers are registered.
		this.setServerConformanceProvider(new CustomCapabilityStatementProvider(this));

		// HAPI's Thymeleaf-based generator builds HTML narrative text for resources; it is
		// attached to the shared context, not to the server.
		INarrativeGenerator narrativeGen = new DefaultThymeleafNarrativeGenerator();
		this.getFhirContext().setNarrativeGenerator(narrativeGen);

		CustomPagingProvider customPagingProvider = new CustomPagingProvider();
		// HAPI uses the paging provider when a search result is split into pages that are fetched
		// by follow-up requests.
		this.setPagingProvider(customPagingProvider);

		// ### register Interceptors

		// Serves an OpenAPI description of the server, including a swagger ui
		OpenApiInterceptor openApiInterceptor = new OpenApiInterceptor();
		this.registerInterceptor(openApiInterceptor);

		ResponseHighlighterInterceptor responseHighlighterInterceptor = new ResponseHighlighterInterceptor();
		// Renders responses as syntax-highlighted HTML when a browser requests them.
		this.registerInterceptor(responseHighlighterInterceptor);

		ResponseInterceptorAdapter responseInterceptorAdapter = new ResponseInterceptorAdapter();
		// For the same hook, HAPI calls interceptors in the order they were registered unless an
		// explicit order is declared.
		this.registerInterceptor(responseInterceptorAdapter);

		XdsConsentInterceptor xdsConsentInterceptor = new XdsConsentInterceptor();
		this.registerInterceptor(xdsConsentInterceptor);

		LoggingInterceptor loggingInterceptor = new LoggingInterceptor("FHIR_QEDm");
		// The interceptor gets a fixed string label when it is created.
		this.registerInterceptor(loggingInterceptor);
	}

}
