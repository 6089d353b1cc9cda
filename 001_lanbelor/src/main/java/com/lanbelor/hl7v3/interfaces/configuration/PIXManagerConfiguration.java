/*
 * Read-only settings contract for a PIX manager device. On top of the shared HL7 device settings
 * it carries domain lists, merge and update flags, probabilistic matching thresholds and
 * attributes, notification and registry targets, and cluster JNDI names. The lock settings pair a
 * LockIdentifierStrategy with a function that derives an II from a Message and a Logger, plus a
 * retry count and sleep time. Only getIdentitySourceDomains has a body; every other method is left
 * to implementers such as PIXManagerConfigurationHolder.
 */
package com.lanbelor.hl7v3.interfaces.configuration;

import com.lanbelor.hl7v3.interfaces.logging.Logger;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

public interface PIXManagerConfiguration extends HL7DeviceConfiguration {

	List<String> getMergeableDomains();
	List<String> getUpdatableDomains();
	boolean isSupportedDomainsEnabled();
	List<String> getSupportedDomains();
	boolean isUpdateOnInsertEnabled();
	boolean isAddOnUpdateEnabled();
	boolean isSuspendMatchEnabled();
	boolean isDominantBasedMatchingEnabled();
	
	boolean isReLinkDonorLinkedPatientsOnMergeEnabled();
	
	boolean isEnforceMergeCandidatesSimilarityEnabled();
	
	boolean isChangePatientIDIfSurvivorNotRecognizedOnMergeEnabled();
	boolean isAvoidReMatchingInCaseOfNoChangesEnabled();
	boolean isLocalMatchAllowedOnInsert();
	
	boolean isTrackingPatientHistoryEnabled();
	UpdateMode getUpdateMode();
	PhoneticAlgorithm getPhoneticAlgorithm();
	List<IdentityDomain> getIdentitySources();
	boolean isRegionalIdentifierEnabled();
	IdentityDomain getRegionalIdentifierDomain();
	IdentityDomain getMasterIdentifierDomain();
	MatchingBlockingStrategy getBlocking();
	boolean isProbabilisticMatchingEnabled();
	double getMatchingIdentityDeviationThreshold();
	double getMatchingUpperThreshold();
	double getMatchingLowerThreshold();
	int getMaxAllowedPotentialDuplicates();
	List<MatchingAttribute> getMatchingIdentifiers();
	List<DemographicAttribute> getMatchingDemographics();
	Document getMatchingFilterFile();
	List<PIXConsumerConfiguration> getPixNotificationConsumers();
	List<DocumentRegistryConfiguration> getDocumentRegistries();
	boolean isClustered();
	String getClusterChannelJndi();
	String getClusterCacheContainerJndi(); 
	
	BiFunction<Message,Logger, II> getLockIdentifierExtractor();
	LockIdentifierStrategy getLockIdentifierStrategy();
	int getConcurrentRetriesNumber();
	int getConcurrentRetriesSleepTime();
	
	/**
	 * Returns null when getIdentitySources() is null; otherwise it returns a new list holding each
	 * source's domain ID, in source order and with duplicates kept. An empty source list gives an
	 * empty list. Example: two sources with IDs "1.2" and "3.4" yield ["1.2", "3.4"].
	 */
	default List<String> getIdentitySourceDomains(){
		List<String> ret = null;
		if (getIdentitySources() != null){
			ret = getIdentitySources().stream().map(IdentityDomain::getDomainID).collect(Collectors.toList());
		}
		return ret;
	}
}
