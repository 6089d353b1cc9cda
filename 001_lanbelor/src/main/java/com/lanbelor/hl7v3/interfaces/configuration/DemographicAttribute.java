package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * A demographic attribute that patient matching compares.
 */
public class DemographicAttribute {
}
