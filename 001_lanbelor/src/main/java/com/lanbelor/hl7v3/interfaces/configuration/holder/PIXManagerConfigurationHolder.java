/*
 * Mutable holder that backs every PIXManagerConfiguration getter with a private field, on top of
 * the device settings inherited from HL7DeviceConfigurationHolder. Values go in through the
 * setters and come out through the interface getters. Each getter returns its field unchanged and
 * each setter stores its argument unchanged, so the lists, the filter Document and the extractor
 * function are shared by reference, not copied. Unset fields keep Java defaults: false, 0, 0.0 or
 * null. The default getIdentitySourceDomains is inherited and reads identitySources through
 * getIdentitySources on every call.
 */
package com.lanbelor.hl7v3.interfaces.configuration.holder;

import com.lanbelor.hl7v3.interfaces.configuration.DemographicAttribute;
import com.lanbelor.hl7v3.interfaces.configuration.DocumentRegistryConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.LockIdentifierStrategy;
import com.lanbelor.hl7v3.interfaces.configuration.MatchingAttribute;
import com.lanbelor.hl7v3.interfaces.configuration.MatchingBlockingStrategy;
import com.lanbelor.hl7v3.interfaces.configuration.PIXConsumerConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.PIXManagerConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.PhoneticAlgorithm;
import com.lanbelor.hl7v3.interfaces.configuration.UpdateMode;
import com.lanbelor.hl7v3.interfaces.logging.Logger;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.List;
import java.util.function.BiFunction;

import org.w3c.dom.Document;

public class PIXManagerConfigurationHolder extends HL7DeviceConfigurationHolder implements PIXManagerConfiguration {

	/**
	 * Domain lists are held by reference: a caller that edits a list after passing it to the
	 * setter changes what later getters return.
	 */
	private List<String> mergeableDomains;
	private List<String> updatableDomains;
	private boolean supportedDomainsEnabled;
	private List<String> supportedDomains;
	private boolean updateOnInsertEnabled;
	private boolean addOnUpdateEnabled;
	private boolean suspendMatchEnabled;
	private boolean dominantBasedMatchingEnabled;
	private boolean reLinkDonorLinkedPatientsOnMergeEnabled;
	private boolean enforceMergeCandidatesSimilarityEnabled;
	private boolean changePatientIDIfSurvivorNotRecognizedOnMergeEnabled;
	private boolean avoidReMatchingInCaseOfNoChangesEnabled;
	/**
	 * Every boolean flag here starts false, so a feature guarded by one stays off until its setter
	 * is called with true.
	 */
	private boolean localMatchAllowedOnInsert;
	private boolean trackingPatientHistoryEnabled;
	private PhoneticAlgorithm phoneticAlgorithm;
	private UpdateMode updateMode;
	/**
	 * Source for the inherited getIdentitySourceDomains, which maps each entry to its domain ID;
	 * null here makes that method return null.
	 */
	private List<IdentityDomain> identitySources;
	private IdentityDomain regionalIdentifierDomain;
	private IdentityDomain masterIdentifierDomain;
	/**
	 * Held apart from regionalIdentifierDomain; nothing in this class ties the flag to the domain
	 * being set.
	 */
	private boolean regionalIdentifierEnabled;
	private MatchingBlockingStrategy blocking;
	private boolean probabilisticMatchingEnabled;
	/**
	 * The three thresholds are plain doubles starting at 0.0. This class enforces no ordering
	 * between upper and lower, and no bounds on the deviation value.
	 */
	private double matchingIdentityDeviationThreshold;
	private double matchingUpperThreshold;
	private double matchingLowerThreshold;
	/**
	 * Starts at 0 when unset; the value is returned exactly as stored, including negatives.
	 */
	private int maxAllowedPotentialDuplicates;
	private List<MatchingAttribute> matchingIdentifiers;
	private List<DemographicAttribute> matchingDemographics;
	/**
	 * DOM Document kept by reference; this class never reads or changes its content.
	 */
	private Document matchingFilterFile;
	private List<PIXConsumerConfiguration> pixNotificationConsumers;
	private List<DocumentRegistryConfiguration> documentRegistries;
	/**
	 * Named isClustered, so the getter isClustered() and the setter setClustered(boolean) both
	 * work on it. JavaBeans introspection reports the property as clustered.
	 */
	private boolean isClustered;
	private String clusterChannelJndi;
	private String clusterCacheContainerJndi;
	/**
	 * Both retry ints start at 0 and are returned without conversion or range checks.
	 */
	private int concurrentRetriesNumber;
	private int concurrentRetriesSleepTime;
	/**
	 * Function that takes a Message and a Logger and produces an II. It is null until
	 * setLockIdentifierExtractor is called, and getLockIdentifierExtractor then returns null as
	 * well.
	 */
	private BiFunction<Message, Logger, II> lockIdentifierExtractor;
	/**
	 * One of DATABASE, JNDI or MEMORY, or null when never set.
	 */
	private LockIdentifierStrategy lockIdentifierStrategy;
	
	@Override
	public List<String> getMergeableDomains() {
		return mergeableDomains;
	}

	@Override
	public List<String> getUpdatableDomains() {
		return updatableDomains;
	}

	@Override
	public boolean isSupportedDomainsEnabled() {
		return supportedDomainsEnabled;
	}

	@Override
	public List<String> getSupportedDomains() {
		return supportedDomains;
	}

	@Override
	public boolean isUpdateOnInsertEnabled() {
		return updateOnInsertEnabled;
	}

	@Override
	public boolean isAddOnUpdateEnabled() {
		return addOnUpdateEnabled;
	}

	@Override
	public boolean isSuspendMatchEnabled() {
		return suspendMatchEnabled;
	}

	@Override
	public boolean isDominantBasedMatchingEnabled() {
		return dominantBasedMatchingEnabled;
	}
	
	@Override
	public boolean isReLinkDonorLinkedPatientsOnMergeEnabled() {
		return reLinkDonorLinkedPatientsOnMergeEnabled;
	}
	
	@Override
	public boolean isEnforceMergeCandidatesSimilarityEnabled() {
		return enforceMergeCandidatesSimilarityEnabled;
	}

	@Override
	public boolean isChangePatientIDIfSurvivorNotRecognizedOnMergeEnabled() {
		return changePatientIDIfSurvivorNotRecognizedOnMergeEnabled;
	}
	
	@Override
	public boolean isAvoidReMatchingInCaseOfNoChangesEnabled() {
		return avoidReMatchingInCaseOfNoChangesEnabled;
	}

	@Override
	public boolean isTrackingPatientHistoryEnabled() {
		return trackingPatientHistoryEnabled;
	}

	@Override
	public UpdateMode getUpdateMode() {
		return updateMode;
	}

	@Override
	public PhoneticAlgorithm getPhoneticAlgorithm() {
		return phoneticAlgorithm;
	}

	/**
	 * Returns the stored list itself. getIdentitySourceDomains calls this twice per call and
	 * relies on both calls seeing the same list.
	 */
	@Override
	public List<IdentityDomain> getIdentitySources() {
		return identitySources;
	}

	@Override
	public boolean isRegionalIdentifierEnabled() {
		return regionalIdentifierEnabled;
	}

	@Override
	public IdentityDomain getRegionalIdentifierDomain() {
		return regionalIdentifierDomain;
	}

	@Override
	public IdentityDomain getMasterIdentifierDomain() {
		return masterIdentifierDomain;
	}

	@Override
	public MatchingBlockingStrategy getBlocking() {
		return blocking;
	}

	@Override
	public boolean isProbabilisticMatchingEnabled() {
		return probabilisticMatchingEnabled;
	}

	/**
	 * Returns 0.0 when never set, like the upper and lower thresholds below.
	 */
	@Override
	public double getMatchingIdentityDeviationThreshold() {
		return matchingIdentityDeviationThreshold;
	}

	@Override
	public double getMatchingUpperThreshold() {
		return matchingUpperThreshold;
	}

	@Override
	public double getMatchingLowerThreshold() {
		return matchingLowerThreshold;
	}

	/**
	 * Returns 0 when never set.
	 */
	@Override
	public int getMaxAllowedPotentialDuplicates() {
		return maxAllowedPotentialDuplicates;
	}

	@Override
	public List<MatchingAttribute> getMatchingIdentifiers() {
		return matchingIdentifiers;
	}

	@Override
	public List<DemographicAttribute> getMatchingDemographics() {
		return matchingDemographics;
	}

	/**
	 * Hands out the same Document instance on every call, so edits through it reach all readers of
	 * this holder.
	 */
	@Override
	public Document getMatchingFilterFile() {
		return matchingFilterFile;
	}

	@Override
	public List<PIXConsumerConfiguration> getPixNotificationConsumers() {
		return pixNotificationConsumers;
	}

	@Override
	public List<DocumentRegistryConfiguration> getDocumentRegistries() {
		return documentRegistries;
	}

	/**
	 * Stores the list reference without copying it; null is accepted.
	 */
	public void setMergeableDomains(List<String> mergeableDomains) {
		this.mergeableDomains = mergeableDomains;
	}

	public void setUpdatableDomains(List<String> updatableDomains) {
		this.updatableDomains = updatableDomains;
	}

	public void setSupportedDomainsEnabled(boolean supportedDomainsEnabled) {
		this.supportedDomainsEnabled = supportedDomainsEnabled;
	}

	public void setSupportedDomains(List<String> supportedDomains) {
		this.supportedDomains = supportedDomains;
	}

	public void setUpdateOnInsertEnabled(boolean updateOnInsertEnabled) {
		this.updateOnInsertEnabled = updateOnInsertEnabled;
	}

	public void setAddOnUpdateEnabled(boolean addOnUpdateEnabled) {
		this.addOnUpdateEnabled = addOnUpdateEnabled;
	}

	public void setSuspendMatchEnabled(boolean suspendMatchEnabled) {
		this.suspendMatchEnabled = suspendMatchEnabled;
	}

	public void setDominantBasedMatchingEnabled(boolean dominantBasedMatchingEnabled) {
		this.dominantBasedMatchingEnabled = dominantBasedMatchingEnabled;
	}

	public void setReLinkDonorLinkedPatientsOnMergeEnabled(boolean reLinkDonorLinkedPatientsOnMergeEnabled) {
		this.reLinkDonorLinkedPatientsOnMergeEnabled = reLinkDonorLinkedPatientsOnMergeEnabled;
	}
	
	public void setEnforceMergeCandidatesSimilarityEnabled(boolean enforceMergeCandidatesSimilarityEnabled) {
		this.enforceMergeCandidatesSimilarityEnabled = enforceMergeCandidatesSimilarityEnabled;
	}
	
	public void setChangePatientIDIfSurvivorNotRecognizedOnMergeEnabled(
			boolean changePatientIDIfSurvivorNotRecognizedOnMergeEnabled) {
		this.changePatientIDIfSurvivorNotRecognizedOnMergeEnabled = changePatientIDIfSurvivorNotRecognizedOnMergeEnabled;
	}
	
	public void setAvoidReMatchingInCaseOfNoChangesEnabled(boolean avoidReMatchingInCaseOfNoChangesEnabled) {
		this.avoidReMatchingInCaseOfNoChangesEnabled = avoidReMatchingInCaseOfNoChangesEnabled;
	}
	
	public void setTrackingPatientHistoryEnabled(boolean trackingPatientHistoryEnabled) {
		this.trackingPatientHistoryEnabled = trackingPatientHistoryEnabled;
	}

	public void setPhoneticAlgorithm(PhoneticAlgorithm phoneticAlgorithm) {
		this.phoneticAlgorithm = phoneticAlgorithm;
	}

	public void setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
	}

	/**
	 * Replacing this list changes the result of the next getIdentitySourceDomains call, because
	 * that method rereads the sources each time.
	 */
	public void setIdentitySources(List<IdentityDomain> identitySources) {
		this.identitySources = identitySources;
	}

	/**
	 * Only sets the flag; regionalIdentifierDomain must be set separately with
	 * setRegionalIdentifierDomain.
	 */
	public void setRegionalIdentifierEnabled(boolean regionalIdentifierEnabled) {
		this.regionalIdentifierEnabled = regionalIdentifierEnabled;
	}
	
	public void setRegionalIdentifierDomain(IdentityDomain regionalIdentifierDomain) {
		this.regionalIdentifierDomain = regionalIdentifierDomain;
	}

	public void setMasterIdentifierDomain(IdentityDomain masterIdentifierDomain) {
		this.masterIdentifierDomain = masterIdentifierDomain;
	}

	public void setBlocking(MatchingBlockingStrategy blocking) {
		this.blocking = blocking;
	}

	public void setProbabilisticMatchingEnabled(boolean probabilisticMatchingEnabled) {
		this.probabilisticMatchingEnabled = probabilisticMatchingEnabled;
	}

	public void setMatchingIdentityDeviationThreshold(double matchingIdentityDeviationThreshold) {
		this.matchingIdentityDeviationThreshold = matchingIdentityDeviationThreshold;
	}

	/**
	 * Accepts any double; nothing here compares it with matchingLowerThreshold. Example: upper 0.5
	 * with lower 0.9 is kept exactly as given.
	 */
	public void setMatchingUpperThreshold(double matchingUpperThreshold) {
		this.matchingUpperThreshold = matchingUpperThreshold;
	}

	public void setMatchingLowerThreshold(double matchingLowerThreshold) {
		this.matchingLowerThreshold = matchingLowerThreshold;
	}

	/**
	 * Any int is stored as given; no lower bound is applied.
	 */
	public void setMaxAllowedPotentialDuplicates(int maxAllowedPotentialDuplicates) {
		this.maxAllowedPotentialDuplicates = maxAllowedPotentialDuplicates;
	}

	public void setMatchingIdentifiers(List<MatchingAttribute> matchingIdentifiers) {
		this.matchingIdentifiers = matchingIdentifiers;
	}

	public void setMatchingDemographics(List<DemographicAttribute> matchingDemographics) {
		this.matchingDemographics = matchingDemographics;
	}

	/**
	 * Keeps the caller's Document instance, so later changes to it show through
	 * getMatchingFilterFile.
	 */
	public void setMatchingFilterFile(Document matchingFilterFile) {
		this.matchingFilterFile = matchingFilterFile;
	}

	public void setPixNotificationConsumers(List<PIXConsumerConfiguration> pixNotificationConsumers) {
		this.pixNotificationConsumers = pixNotificationConsumers;
	}

	public void setDocumentRegistries(List<DocumentRegistryConfiguration> documentRegistries) {
		this.documentRegistries = documentRegistries;
	}

	@Override
	public boolean isLocalMatchAllowedOnInsert() {
		return localMatchAllowedOnInsert;
	}

	public void setLocalMatchAllowedOnInsert(boolean localMatchAllowedOnInsert) {
		this.localMatchAllowedOnInsert = localMatchAllowedOnInsert;
	}

	@Override
	public boolean isClustered() {
		return isClustered;
	}

	/**
	 * Writes the isClustered field read by isClustered().
	 */
	public void setClustered(boolean isClustered) {
		this.isClustered = isClustered;
	}

	@Override
	public String getClusterChannelJndi() {
		return clusterChannelJndi;
	}

	/**
	 * Stored as an unparsed String; no JNDI lookup happens in this class.
	 */
	public void setClusterChannelJndi(String clusterChannelJndi) {
		this.clusterChannelJndi = clusterChannelJndi;
	}

	@Override
	public String getClusterCacheContainerJndi() {
		return clusterCacheContainerJndi;
	}

	public void setClusterCacheContainerJndi(String clusterCacheContainerJndi) {
		this.clusterCacheContainerJndi = clusterCacheContainerJndi;
	}

	@Override
	public int getConcurrentRetriesNumber() {
		return concurrentRetriesNumber;
	}

	/**
	 * Stored as given, so 0 and negative counts pass through unchanged.
	 */
	public void setConcurrentRetriesNumber(int concurrentRetriesNumber) {
		this.concurrentRetriesNumber = concurrentRetriesNumber;
	}

	@Override
	public int getConcurrentRetriesSleepTime() {
		return concurrentRetriesSleepTime;
	}

	/**
	 * Stored as an int with no unit conversion or minimum.
	 */
	public void setConcurrentRetriesSleepTime(int concurrentRetriesSleepTime) {
		this.concurrentRetriesSleepTime = concurrentRetriesSleepTime;
	}

	/**
	 * Returns the stored function itself; applying it to a Message and a Logger is up to the
	 * caller.
	 */
	@Override
	public BiFunction<Message, Logger, II> getLockIdentifierExtractor() {
		return lockIdentifierExtractor;
	}

	/**
	 * Replaces any earlier extractor; passing null makes the getter return null again.
	 */
	public void setLockIdentifierExtractor(BiFunction<Message, Logger, II> lockIdentifierExtractor) {
		this.lockIdentifierExtractor = lockIdentifierExtractor;
	}

	@Override
	public LockIdentifierStrategy getLockIdentifierStrategy() {
		return lockIdentifierStrategy;
	}

	/**
	 * Replaces the strategy wholesale; null is accepted and returned as is by
	 * getLockIdentifierStrategy.
	 */
	public void setLockIdentifierStrategy(LockIdentifierStrategy lockIdentifierStrategy) {
		this.lockIdentifierStrategy = lockIdentifierStrategy;
	}
	
	
}
