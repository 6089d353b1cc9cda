/*
 * Mutable bean that implements PDQSupplierConfiguration on top of the device settings from
 * HL7DeviceConfigurationHolder. Each interface method returns a private field, and each field has
 * a setter that stores its argument as given. The two lists are therefore shared by reference
 * rather than copied. Fields start at Java defaults: 0 for maxQuantity and queryCacheTimeout,
 * false for every flag, and null for the algorithm and both lists. No setter checks ranges or
 * nulls.
 */
package com.lanbelor.hl7v3.interfaces.configuration.holder;

import com.lanbelor.hl7v3.interfaces.configuration.PDQAlgorithm;
import com.lanbelor.hl7v3.interfaces.configuration.PDQSupplierConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.PIXManagerConfiguration;

import java.util.List;

public class PDQSupplierConfigurationHolder extends HL7DeviceConfigurationHolder implements PDQSupplierConfiguration{

	/**
	 * Result limit as an int; it is zero until setMaxQuantity runs, and negative values are stored
	 * unchanged.
	 */
	private int maxQuantity;
	private boolean returnErrorIfMaxQuantityExceededEnabled;
	private boolean wildcardUseRestricted;
	private boolean useReceiverDeviceAsSearchDomainEnabled;
	private boolean usingLogicalORBetweenParameterMultipleInstancesEnabled; 
	/**
	 * Timeout held as a long with no unit conversion in this class; it is zero until set.
	 */
	private long queryCacheTimeout;
	private PDQAlgorithm pdqAlgorithm;
	/**
	 * Named to match the interface method useInternalPIX(), which has no get or is prefix.
	 */
	private boolean useInternalPIX;
	private boolean ignoreCancelRequestIfNoCachedQueryFound;
	private boolean ignoreCancelRequestIfMoreThanOneCachedQueryFound;
	/**
	 * Nested PIX manager settings shared by reference, so edits made to the list after
	 * setGroupedPIXManager are visible through getGroupedPIXManager.
	 */
	private List<PIXManagerConfiguration> groupedPIXManager;
	private List<String> soundexableAttributes;
	
	@Override
	public int getMaxQuantity() {
		return maxQuantity;
	}

	@Override
	public boolean isReturnErrorIfMaxQuantityExceededEnabled() {
		return returnErrorIfMaxQuantityExceededEnabled;
	}

	@Override
	public long getQueryCacheTimeout() {
		return queryCacheTimeout;
	}

	@Override
	public PDQAlgorithm getPDQAlgorithm() {
		return pdqAlgorithm;
	}

	@Override
	public List<String> getSoundexableAttributes() {
		return soundexableAttributes;
	}

	@Override
	public boolean useInternalPIX() {
		return useInternalPIX;
	}

	@Override
	public List<PIXManagerConfiguration> getGroupedPIXManager() {
		return groupedPIXManager;
	}

	public void setMaxQuantity(int maxQuantity) {
		this.maxQuantity = maxQuantity;
	}

	public void setReturnErrorIfMaxQuantityExceededEnabled(boolean returnErrorIfMaxQuantityExceededEnabled) {
		this.returnErrorIfMaxQuantityExceededEnabled = returnErrorIfMaxQuantityExceededEnabled;
	}

	public void setQueryCacheTimeout(long queryCacheTimeout) {
		this.queryCacheTimeout = queryCacheTimeout;
	}

	/**
	 * The setter is spelled setPdqAlgorithm while the getter is getPDQAlgorithm. JavaBeans
	 * introspection therefore derives two property names, pdqAlgorithm and PDQAlgorithm, rather
	 * than one read-write property.
	 */
	public void setPdqAlgorithm(PDQAlgorithm pdqAlgorithm) {
		this.pdqAlgorithm = pdqAlgorithm;
	}

	public void setUseInternalPIX(boolean useInternalPIX) {
		this.useInternalPIX = useInternalPIX;
	}

	public void setGroupedPIXManager(List<PIXManagerConfiguration> groupedPIXManager) {
		this.groupedPIXManager = groupedPIXManager;
	}

	public void setSoundexableAttributes(List<String> soundexableAttributes) {
		this.soundexableAttributes = soundexableAttributes;
	}

	public void setUsingLogicalORBetweenParameterMultipleInstancesEnabled(
			boolean usingLogicalORBetweenParameterMultipleInstancesEnabled) {
		this.usingLogicalORBetweenParameterMultipleInstancesEnabled = usingLogicalORBetweenParameterMultipleInstancesEnabled;
	}

	@Override
	public boolean isUsingLogicalORBetweenParameterMultipleInstancesEnabled() {
		return usingLogicalORBetweenParameterMultipleInstancesEnabled;
	}

	public void setUseReceiverDeviceAsSearchDomainEnabled(boolean useReceiverDeviceAsSearchDomainEnabled) {
		this.useReceiverDeviceAsSearchDomainEnabled = useReceiverDeviceAsSearchDomainEnabled;
	}

	@Override
	public boolean isUseReceiverDeviceAsSearchDomainEnabled() {
		return useReceiverDeviceAsSearchDomainEnabled;
	}

	@Override
	public boolean isWildcardUseRestricted() {
		return wildcardUseRestricted;
	}

	public void setWildcardUseRestricted(boolean wildcardUseRestricted) {
		this.wildcardUseRestricted = wildcardUseRestricted;
	}

	/**
	 * Like useInternalPIX, this accessor has no is prefix, so bean introspection does not treat it
	 * as a property getter.
	 */
	@Override
	public boolean ignoreCancelRequestIfNoCachedQueryFound() {
		return ignoreCancelRequestIfNoCachedQueryFound;
	}

	public void setIgnoreCancelRequestIfNoCachedQueryFound(boolean ignoreCancelRequestIfNoCachedQueryFound) {
		this.ignoreCancelRequestIfNoCachedQueryFound = ignoreCancelRequestIfNoCachedQueryFound;
	}

	@Override
	public boolean ignoreCancelRequestIfMoreThanOneCachedQueryFound() {
		return ignoreCancelRequestIfMoreThanOneCachedQueryFound;
	}

	/**
	 * Writes the flag read by ignoreCancelRequestIfMoreThanOneCachedQueryFound(); it stays false
	 * until this is called.
	 */
	public void setIgnoreCancelRequestIfMoreThanOneCachedQueryFound(
			boolean ignoreCancelRequestIfMoreThanOneCachedQueryFound) {
		this.ignoreCancelRequestIfMoreThanOneCachedQueryFound = ignoreCancelRequestIfMoreThanOneCachedQueryFound;
	}

	
}
