package com.lanbelor.hl7v3.interfaces.configuration;

/**
 * Value of PDQSupplierConfiguration.getPDQAlgorithm().
 */
public enum PDQAlgorithm {
}
