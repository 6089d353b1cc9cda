package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoWSSE;
import com.lanbelor.translog.log.msg.STL;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A SAML assertion element and its base64 form.
 */
public class WrappedSAMLAssertion
{
	/**
	 * DOM user data key of the base64 form the assertion was received in: it is passed on unchanged, since
	 * serialising it again could break its signature.
	 */
	public static final String RECEIVED_B64 = "receivedB64";

	private final Element assertion;
	private final STL stl;

	public WrappedSAMLAssertion(Element assertion, STL stl)
	{
		this.assertion = assertion;
		this.stl = stl;
	}

	public String assertionB64() throws SException
	{
		Object received = assertion.getUserData(RECEIVED_B64);
		if (received != null)
		{
			return (String) received;
		}
		try
		{
			stl.debug("Serialising assertion");
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter xml = new StringWriter();
			transformer.transform(new DOMSource(assertion), new StreamResult(xml));
			return Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (TransformerException e)
		{
			throw new SException(SExceptionInfoWSSE.AssertionNotSerializable, e.getMessage(), "WrappedSAMLAssertion");
		}
	}
}
