/*
 * Contract for adding and removing a batch of II identifiers, with a Logger for diagnostics;
 * either call may throw any Exception.
 */
package com.lanbelor.hl7v3.interfaces.command;

import com.lanbelor.hl7v3.interfaces.logging.Logger;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.List;

public interface LockIdentifierHandle {

	public void insert(List<II> iis , Logger log) throws Exception;
	public void delete(List<II> iis, Logger log) throws Exception;
}
