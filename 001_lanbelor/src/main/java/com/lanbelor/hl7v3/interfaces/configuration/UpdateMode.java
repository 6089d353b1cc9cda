package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * Value of PIXManagerConfiguration.getUpdateMode().
 */
public enum UpdateMode {
}
