package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * Settings common to every HL7 device configuration.
 */
public interface HL7DeviceConfiguration {
}
