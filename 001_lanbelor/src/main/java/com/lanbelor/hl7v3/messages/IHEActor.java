package com.lanbelor.hl7v3.messages;

/**
 * The IHE actor that a device is started or stopped as.
 */
public enum IHEActor {
}
