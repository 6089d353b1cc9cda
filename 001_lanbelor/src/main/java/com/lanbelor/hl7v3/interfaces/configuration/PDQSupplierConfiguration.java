/*
 * Read-only settings contract for a PDQ supplier device. It adds to the shared HL7 device
 * settings: a result limit, wildcard and cancel handling, a query cache timeout, an algorithm
 * choice, soundexable attributes and a list of grouped PIXManagerConfiguration entries.
 */
package com.lanbelor.hl7v3.interfaces.configuration;

import java.util.List;

public interface PDQSupplierConfiguration extends HL7DeviceConfiguration {
	int getMaxQuantity();
	boolean isWildcardUseRestricted();
	boolean isReturnErrorIfMaxQuantityExceededEnabled();
	boolean isUsingLogicalORBetweenParameterMultipleInstancesEnabled();
	boolean isUseReceiverDeviceAsSearchDomainEnabled();
	long getQueryCacheTimeout();
	boolean ignoreCancelRequestIfNoCachedQueryFound();
	boolean ignoreCancelRequestIfMoreThanOneCachedQueryFound();
	PDQAlgorithm getPDQAlgorithm();
	List<String> getSoundexableAttributes();
	boolean useInternalPIX();
	List<PIXManagerConfiguration> getGroupedPIXManager();
}
