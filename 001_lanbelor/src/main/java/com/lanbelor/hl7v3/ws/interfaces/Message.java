package com.lanbelor.hl7v3.ws.interfaces;

/**
 * An HL7v3 message that the device receives.
 */
public interface Message {
}
