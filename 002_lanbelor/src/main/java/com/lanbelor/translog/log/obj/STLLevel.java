package com.lanbelor.translog.log.obj;

/**
 * Severity of an entry in a transaction log.
 */
public enum STLLevel
{
	DEBUG, INFO, WARN, ERROR
}
