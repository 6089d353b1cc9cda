/*
 * Contract for the lifecycle and admin commands of a device. start and stop take an
 * HL7DeviceConfiguration with its IHEActor. Printing SQL, reloading the matching engine, reading
 * ServerStatistics and counting link groups take a PIXManagerConfiguration.
 * updateAuditConfiguration needs only the Logger and a file-only flag, and every call receives a
 * Logger.
 */
package com.lanbelor.hl7v3.interfaces.command;

import com.lanbelor.hl7v3.interfaces.configuration.HL7DeviceConfiguration;
import com.lanbelor.hl7v3.interfaces.configuration.PIXManagerConfiguration;
import com.lanbelor.hl7v3.interfaces.logging.Logger;
import com.lanbelor.hl7v3.messages.IHEActor;

public interface StartUp {
	void start(HL7DeviceConfiguration config, IHEActor ihe, Logger log);
	void stop(HL7DeviceConfiguration config, IHEActor ihe, Logger log);
	void printSQL(PIXManagerConfiguration config, Logger log);
	void updateAuditConfiguration(Logger log, boolean toFileOnly);
	void reloadMatchingEngine(PIXManagerConfiguration config, Logger log);
	ServerStatistics getServerStatistics(PIXManagerConfiguration config, Logger log);
	Long getLinkgroupCount(PIXManagerConfiguration config, Logger log);
}
