package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * Value of PIXManagerConfiguration.getBlocking().
 */
public enum MatchingBlockingStrategy {
}
