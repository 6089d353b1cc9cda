package com.lanbelor.qedm;

import com.lanbelor.fhir.client.FhirClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings of the QEDm FHIR responder, read from its settings file:
 * <ul>
 * <li>fhirClient.&lt;key&gt;.url (and optionally fhirClient.&lt;key&gt;.active=false): the FhirClients by key</li>
 * <li>dataSource, auditRepository: the keys of the clinical data source's and the audit repository's FhirClient</li>
 * <li>maxThreads, threadPoolSize, assertionRequired, tokenIssuer</li>
 * </ul>
 */
public class FHIRResponderServiceCfg
{
	private final Filter filter = new Filter();
	private final ThreadPool threadPool;
	private final int maxThreads;
	private final boolean assertionRequired;
	private final String tokenIssuer;
	private final String dataSourceKey;
	private final String auditRepositoryKey;

	public FHIRResponderServiceCfg(Properties props)
	{
		for (String name : props.stringPropertyNames())
		{
			if (name.startsWith("fhirClient.") && name.endsWith(".url"))
			{
				String key = name.substring("fhirClient.".length(), name.length() - ".url".length());
				boolean active = Boolean.parseBoolean(props.getProperty("fhirClient." + key + ".active", "true"));
				filter.clients.put(key, new FhirClient(props.getProperty(name), active));
			}
		}
		threadPool = new ThreadPool(Integer.parseInt(props.getProperty("threadPoolSize", "8")));
		maxThreads = Integer.parseInt(props.getProperty("maxThreads", "4"));
		assertionRequired = Boolean.parseBoolean(props.getProperty("assertionRequired", "false"));
		tokenIssuer = props.getProperty("tokenIssuer", "");
		dataSourceKey = props.getProperty("dataSource");
		auditRepositoryKey = props.getProperty("auditRepository");
	}

	public Filter filter()
	{
		return filter;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

	public int getMaxThreads()
	{
		return maxThreads;
	}

	public boolean isAssertionRequired()
	{
		return assertionRequired;
	}

	/**
	 * @return the issuer an assertion must name, or an empty string when any issuer is accepted
	 */
	public String getTokenIssuer()
	{
		return tokenIssuer;
	}

	public String getDataSourceKey()
	{
		return dataSourceKey;
	}

	public String getAuditRepositoryKey()
	{
		return auditRepositoryKey;
	}

	/**
	 * The configured FhirClients by key.
	 */
	public static class Filter
	{
		private final Map<String, FhirClient> clients = new HashMap<>();

		/**
		 * @return the FhirClient of the key, or null when none is configured
		 */
		public FhirClient resource(String key)
		{
			return clients.get(key);
		}
	}

	/**
	 * The pool of daemon threads that the service's parallel work runs on.
	 */
	public static class ThreadPool
	{
		private final ExecutorService pool;

		ThreadPool(int size)
		{
			pool = Executors.newFixedThreadPool(size, r ->
			{
				Thread t = new Thread(r, "qedm-pool");
				t.setDaemon(true);
				return t;
			});
		}

		public ExecutorService getPool()
		{
			return pool;
		}
	}
}
