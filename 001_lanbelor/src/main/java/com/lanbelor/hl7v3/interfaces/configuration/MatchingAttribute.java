package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * An identifier attribute that patient matching compares.
 */
public class MatchingAttribute {
}
