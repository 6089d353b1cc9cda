/*
 * Stand-in for the servers 002_lanbelor talks to: the clinical data repository, the MHD consent
 * document source and the audit record repository, in one HAPI FHIR R4 plain server on 127.0.0.1
 * holding the resources of sample-bundle.json in memory.
 * It reads any resource by id and creates any resource (AuditEvent in particular) with a new id.
 * Search applies only: patient, subject (reference to Patient/<id> or <id>), patient.identifier
 * (<system>|<value> of a Patient), code (on types whose code is a CodeableConcept, e.g. Medication)
 * and _revinclude=Provenance:target. All other search parameters (category, date, status,
 * clinical-status, _sort, _count, _include, ...) are accepted and left unapplied.
 */
package com.lanbelor.stubs.datasource;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.api.Include;
import ca.uhn.fhir.model.api.ResourceMetadataKeyEnum;
import ca.uhn.fhir.model.valueset.BundleEntrySearchModeEnum;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.IncludeParam;
import ca.uhn.fhir.rest.annotation.RawParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Property;
import org.hl7.fhir.r4.model.Provenance;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Resource;

public class DataSourceServer extends RestfulServer
{
	private static volatile String lastAuthorization;

	/** Resources by "Type/id". */
	private final Map<String, Resource> store = new ConcurrentSkipListMap<>();

	private DataSourceServer()
	{
		super(FhirContext.forR4Cached());
		Bundle bundle = getFhirContext().newJsonParser().parseResource(Bundle.class, DataSourceServer.class.getResourceAsStream("/sample-bundle.json"));
		for (Bundle.BundleEntryComponent entry : bundle.getEntry())
		{
			put(entry.getResource(), entry.getResource().getIdElement().getIdPart());
		}
		List<IResourceProvider> providers = new ArrayList<>();
		for (String type : getFhirContext().getResourceTypes())
		{
			providers.add(new TypeProvider(type));
		}
		setResourceProviders(providers);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Server server = start(port);
		System.out.println("FHIR data source at http://127.0.0.1:" + port + "/fhir");
		server.join();
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port) under /fhir. */
	public static Server start(int port) throws Exception
	{
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new DataSourceServer()), "/fhir/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The Authorization header of the last request received (null if none). */
	public static String lastAuthorization()
	{
		return lastAuthorization;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		lastAuthorization = request.getHeader("Authorization");
		String query = request.getQueryString();
		System.out.println(request.getMethod() + " " + request.getRequestURI() + (query == null ? "" : "?" + query) + " Authorization: " + lastAuthorization);
		super.service(request, response);
	}

	private void put(Resource resource, String id)
	{
		resource.setId(new IdType(resource.fhirType(), id));
		store.put(resource.fhirType() + "/" + id, resource);
	}

	private static String first(Map<String, List<String>> params, String name)
	{
		List<String> values = params == null ? null : params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** True when token is value, or system|value. */
	private static boolean matches(String token, String system, String value)
	{
		// A token such as "system|" (any code in that system) never matches here, unlike FHIR
		// token search; a bare value ignores the system, and "|value" matches only a coding
		// without a system.
		return token.equals(token.indexOf('|') < 0 ? value : Objects.toString(system, "") + "|" + value);
	}

	private static Resource copy(Resource resource, BundleEntrySearchModeEnum mode)
	{
		Resource ret = resource.copy();
		ResourceMetadataKeyEnum.ENTRY_SEARCH_MODE.put(ret, mode);
		return ret;
	}

	private boolean refersTo(Resource resource, Set<String> references)
	{
		// Any populated Reference anywhere in the resource counts, so patient, subject and
		// patient.identifier all test every reference, unlike FHIR, where each search parameter
		// reads only its defined elements.
		return getFhirContext().newTerser().getAllPopulatedChildElementsOfType(resource, Reference.class).stream()
				.anyMatch(ref -> ref.hasReference() && references.contains(ref.getReferenceElement().toUnqualifiedVersionless().getValue()));
	}

	private static boolean hasCode(Resource resource, String token)
	{
		Property code = resource.getNamedProperty("code");
		if (code == null)
		{
			return true;
		}
		for (Base value : code.getValues())
		{
			if (value instanceof CodeableConcept && ((CodeableConcept) value).getCoding().stream().anyMatch(c -> matches(token, c.getSystem(), c.getCode())))
			{
				return true;
			}
		}
		return false;
	}

	/** Read, create and search for one resource type. */
	public class TypeProvider implements IResourceProvider
	{
		private final String type;

		TypeProvider(String type)
		{
			this.type = type;
		}

		@Override
		public Class<? extends IBaseResource> getResourceType()
		{
			return getFhirContext().getResourceDefinition(type).getImplementingClass();
		}

		@Read
		public IBaseResource read(@IdParam IdType id)
		{
			Resource ret = store.get(type + "/" + id.getIdPart());
			if (ret == null)
			{
				throw new ResourceNotFoundException(id);
			}
			return ret.copy();
		}

		@Create
		public MethodOutcome create(@ResourceParam IBaseResource resource)
		{
			put((Resource) resource, UUID.randomUUID().toString());
			return new MethodOutcome(resource.getIdElement(), true);
		}

		@Search(allowUnknownParams = true)
		public List<IBaseResource> search(@RawParam Map<String, List<String>> params, @IncludeParam(reverse = true) Set<Include> revIncludes)
		{
			Predicate<Resource> filter = r -> r.fhirType().equals(type);
			for (String name : new String[] {"patient", "subject"})
			{
				String value = first(params, name);
				if (value != null)
				{
					Set<String> patient = Set.of(value.contains("/") ? new IdType(value).toUnqualifiedVersionless().getValue() : "Patient/" + value);
					filter = filter.and(r -> refersTo(r, patient));
				}
			}
			String identifier = first(params, "patient.identifier");
			if (identifier != null)
			{
				Set<String> patients = new HashSet<>();
				for (Resource r : store.values())
				{
					if (r instanceof Patient && ((Patient) r).getIdentifier().stream().anyMatch(i -> matches(identifier, i.getSystem(), i.getValue())))
					{
						patients.add("Patient/" + r.getIdElement().getIdPart());
					}
				}
				filter = filter.and(r -> refersTo(r, patients));
			}
			String code = first(params, "code");
			if (code != null)
			{
				filter = filter.and(r -> hasCode(r, code));
			}

			List<IBaseResource> ret = new ArrayList<>();
			Set<String> found = new HashSet<>();
			for (Resource r : store.values())
			{
				if (filter.test(r))
				{
					ret.add(copy(r, BundleEntrySearchModeEnum.MATCH));
					found.add(type + "/" + r.getIdElement().getIdPart());
				}
			}
			// Matching by prefix ignores any type suffix, so "Provenance:target:Patient" also adds
			// Provenance pointing at non-Patient matches, unlike FHIR, where the suffix limits the
			// target type.
			if (revIncludes != null && revIncludes.stream().anyMatch(i -> i.getValue().startsWith("Provenance:target")))
			{
				for (Resource r : store.values())
				{
					if (r instanceof Provenance && ((Provenance) r).getTarget().stream().anyMatch(t -> found.contains(t.getReferenceElement().toUnqualifiedVersionless().getValue())))
					{
						ret.add(copy(r, BundleEntrySearchModeEnum.INCLUDE));
					}
				}
			}
			return ret;
		}
	}
}
