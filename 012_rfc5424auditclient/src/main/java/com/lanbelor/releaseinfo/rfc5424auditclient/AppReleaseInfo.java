/*
 * Supplies fixed release metadata by overriding the ReleaseInfo getters with static constants, and
 * its main method passes this class to JReleaseInfoViewer for display as text or as info.
 */
package com.lanbelor.releaseinfo.rfc5424auditclient;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Held as a millisecond count since the epoch; it is a separate constant from the textual
	 * timestamp below.
	 */
	final private static Date buildDate = new Date( 1699278247210l );
	/**
	 * Each getter is an instance method returning a static final constant, so every instance
	 * reports identical values.
	 */
	public Date getBuildDate() {
		return buildDate;
	}

	final private static String project = "RFC5424AuditClient";
	public String getProject() {
		return project;
	}

	final private static String buildTimeStamp = "2023-11-06T13:37:48Z";
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	final private static String copyright = "Example Software GmbH.";
	public String getCopyright() {
		return copyright;
	}

	final private static String mail = "office@example-software.example";
	public String getMail() {
		return mail;
	}

	final private static String version = "6.0.0";
	public String getVersion() {
		return version;
	}

	final private static String company = "Example Software GmbH.";
	public String getCompany() {
		return company;
	}

	final private static String buildHost = "build-host.example 203.0.113.10";
	public String getBuildHost() {
		return buildHost;
	}

	final private static String buildNumber = "1275";
	public String getBuildNumber() {
		return buildNumber;
	}

	final private static String home = "http://www.example-software.example";
	public String getHome() {
		return home;
	}

	public static void main( String[] args ) throws Exception {
		// The length check runs first so an empty argument array never reaches args[0], which
		// would throw ArrayIndexOutOfBoundsException; any first argument other than "-t" falls to
		// showInfo.
		if( args.length != 0 && args[0].equals( "-t" ) ) {
			final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		} else {
			final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}
}
