package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * A PIX consumer that a PIX manager notifies.
 */
public interface PIXConsumerConfiguration {
}
