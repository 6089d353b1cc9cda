package com.lanbelor.generalpurpose.utils.hl7;

/**
 * A patient id with its assigning authority.
 */
public class PatIdImpl
{
	private final String id;
	private final String system;

	/**
	 * @param system the assigning authority (an OID, optionally as urn:oid:), or null
	 */
	public PatIdImpl(String id, String system)
	{
		this.id = id;
		this.system = system;
	}

	/**
	 * @return the id as HL7 CX, id^^^&amp;oid&amp;ISO, or the bare id without an assigning authority
	 */
	public String createHL7PatId()
	{
		if (system == null || system.isEmpty())
		{
			return id;
		}
		return id + "^^^&" + system.replaceFirst("^urn:oid:", "") + "&ISO";
	}
}
