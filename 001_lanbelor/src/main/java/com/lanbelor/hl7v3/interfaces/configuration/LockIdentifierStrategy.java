/*
 * Three lock choices returned by PIXManagerConfiguration.getLockIdentifierStrategy: DATABASE, JNDI
 * or MEMORY.
 */
package com.lanbelor.hl7v3.interfaces.configuration;

public enum LockIdentifierStrategy {

	DATABASE, JNDI, MEMORY
	
}
