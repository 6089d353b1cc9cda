package com.lanbelor.hl7v3.ws.common;

/**
 * An HL7v3 instance identifier.
 */
public class II {
}
