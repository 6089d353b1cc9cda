package com.lanbelor.hl7v3.interfaces.command;

/**
 * Statistics that StartUp.getServerStatistics returns.
 */
public class ServerStatistics {
}
