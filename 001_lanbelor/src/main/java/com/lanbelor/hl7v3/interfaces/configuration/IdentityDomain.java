package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * An identity domain, known by its domain ID.
 */
public class IdentityDomain {

	private String domainID;

	public String getDomainID() {
		return domainID;
	}

	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}
}
