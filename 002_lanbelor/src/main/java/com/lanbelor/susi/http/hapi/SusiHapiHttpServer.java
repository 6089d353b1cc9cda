package com.lanbelor.susi.http.hapi;

import ca.uhn.fhir.rest.server.RestfulServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * Base of the HAPI FHIR servlets. Its init-params name the settings: serviceCfgFile, a webapp resource
 * (/WEB-INF/...) or a file path, and serviceCfgClass, the settings class, built from the file's properties.
 */
public class SusiHapiHttpServer extends RestfulServer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Servlet context attribute that holds the settings.
	 */
	static final String SERVICE_CFG = "SERVICE_CFG";

	@Override
	protected void initialize() throws ServletException
	{
		String file = getInitParameter("serviceCfgFile");
		Properties props = new Properties();
		try (InputStream resource = getServletContext().getResourceAsStream(file);
				InputStream in = resource != null ? resource : new FileInputStream(file))
		{
			props.load(in);
			Object cfg = Class.forName(getInitParameter("serviceCfgClass")).getConstructor(Properties.class).newInstance(props);
			getServletContext().setAttribute(SERVICE_CFG, cfg);
		}
		catch (Exception e)
		{
			throw new ServletException("Cannot load the service settings " + file, e);
		}
	}
}
