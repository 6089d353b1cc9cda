package com.lanbelor.hl7v3.interfaces.logging;

/**
 * The log that the server hands to each call.
 */
public interface Logger {
}
