package com.lanbelor.hl7v3.interfaces.configuration.holder;

import com.lanbelor.hl7v3.interfaces.configuration.HL7DeviceConfiguration;

/**
 * Mutable bean behind HL7DeviceConfiguration, the superclass of the device configuration holders.
 */
public class HL7DeviceConfigurationHolder implements HL7DeviceConfiguration {
}
