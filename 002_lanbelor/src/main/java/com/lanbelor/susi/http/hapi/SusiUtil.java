package com.lanbelor.susi.http.hapi;

import ca.uhn.fhir.rest.server.exceptions.AuthenticationException;

import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Access to a request's service settings, log and SAML assertion.
 */
public final class SusiUtil
{
	private static final String IHE_SAML = "IHE-SAML ";
	private static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private SusiUtil()
	{
	}

	/**
	 * @return the settings that SusiHapiHttpServer loaded for the request's servlet context
	 */
	public static Object getServiceCfg(HttpServletRequest request)
	{
		return request.getServletContext().getAttribute(SusiHapiHttpServer.SERVICE_CFG);
	}

	/**
	 * @return the request's log (request attribute LOGGER), created under name if the request has none yet
	 */
	public static STL getSTL(String name, HttpServletRequest request)
	{
		STL stl = (STL) request.getAttribute("LOGGER");
		if (stl == null)
		{
			stl = new STL(name);
			request.setAttribute("LOGGER", stl);
		}
		return stl;
	}

	/**
	 * Reads the SAML assertion sent as "Authorization: IHE-SAML &lt;base64&gt;" and keeps it in the request
	 * attribute TOKEN.
	 *
	 * @param issuer the issuer the assertion must name; null or empty accepts any
	 * @return the assertion element, or null when none was sent and none is required
	 * @throws AuthenticationException (401) when it is required and missing, unreadable, or from another issuer
	 */
	public static Element[] getAssertion(boolean required, String issuer, HttpServletRequest request, STL stl)
	{
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith(IHE_SAML))
		{
			if (required)
			{
				throw new AuthenticationException("An assertion is required: send it as Authorization: IHE-SAML <base64>");
			}
			return null;
		}
		String b64 = header.substring(IHE_SAML.length()).trim();
		Element assertion;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			assertion = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))).getDocumentElement();
		}
		catch (Exception e)
		{
			stl.error("Unreadable assertion", e);
			throw new AuthenticationException("The IHE-SAML assertion is not readable");
		}
		if (issuer != null && !issuer.isEmpty())
		{
			NodeList issuers = assertion.getElementsByTagNameNS(SAML2_NS, "Issuer");
			String sent = issuers.getLength() > 0 ? issuers.item(0).getTextContent().trim() : null;
			if (!issuer.equals(sent))
			{
				stl.warn("Assertion issuer " + sent + " is not " + issuer);
				throw new AuthenticationException("The assertion's issuer is not accepted");
			}
		}
		assertion.setUserData(WrappedSAMLAssertion.RECEIVED_B64, b64, null);
		Element[] token = { assertion };
		request.setAttribute("TOKEN", token);
		return token;
	}
}
