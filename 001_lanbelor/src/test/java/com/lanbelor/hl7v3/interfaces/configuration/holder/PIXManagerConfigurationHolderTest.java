/*
 * Checks that a PIXManagerConfigurationHolder derives its identity source domains from the
 * identity sources it was given: null before any are set, then the domain IDs in source order.
 */
package com.lanbelor.hl7v3.interfaces.configuration.holder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.PIXManagerConfiguration;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PIXManagerConfigurationHolderTest {

	private static IdentityDomain domain(String domainID) {
		IdentityDomain domain = new IdentityDomain();
		domain.setDomainID(domainID);
		return domain;
	}

	@Test
	void identitySourceDomainsFollowTheIdentitySources() {
		PIXManagerConfigurationHolder holder = new PIXManagerConfigurationHolder();
		PIXManagerConfiguration config = holder;
		assertNull(config.getIdentitySourceDomains());

		// Unsorted order and duplicates are kept, so B, A, B gives exactly B, A, B.
		holder.setIdentitySources(Arrays.asList(domain("B"), domain("A"), domain("B")));
		assertEquals(Arrays.asList("B", "A", "B"), config.getIdentitySourceDomains());

		// A second set replaces the first list rather than adding to it.
		holder.setIdentitySources(Arrays.asList(domain("C")));
		assertEquals(Arrays.asList("C"), config.getIdentitySourceDomains());
	}
}
