package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * A document registry that a PIX manager informs.
 */
public interface DocumentRegistryConfiguration {
}
