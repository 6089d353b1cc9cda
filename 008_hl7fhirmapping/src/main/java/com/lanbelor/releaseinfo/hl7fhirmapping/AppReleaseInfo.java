/*
 * Holds fixed release metadata for one project as static fields, each read through an instance
 * getter on this ReleaseInfo subclass. main passes the class itself to JReleaseInfoViewer and
 * picks one of two output calls from the first argument.
 */
package com.lanbelor.releaseinfo.hl7fhirmapping;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Every getter returns a static field, so all instances report the same values.
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The long literal is milliseconds since the epoch, as Date(long) takes, and nothing here
	 * checks that it agrees with buildTimeStamp.
	 */
	private static Date buildDate = new Date(1699278190770l);

	public Date getBuildDate() {
		return(buildDate);
	}


	private static String project = "HL7FhirMapping";

	public String getProject() {
		return(project);
	}


	private static String buildTimeStamp = "2023-11-06T13:37:48Z";

	public String getBuildTimeStamp() {
		return(buildTimeStamp);
	}


	private static String copyright = "Example Software GmbH.";

	public String getCopyright() {
		return(copyright);
	}


	private static String mail = "office@examplesoftware.example";

	public String getMail() {
		return(mail);
	}


	private static String version = "6.0.0";

	public String getVersion() {
		return(version);
	}


	private static String company = "Example Software GmbH.";

	public String getCompany() {
		return(company);
	}


	private static String buildHost = "build-host.internal.example 203.0.113.10";

	public String getBuildHost() {
		return(buildHost);
	}


	private static String buildNumber = "1275";

	public String getBuildNumber() {
		return(buildNumber);
	}


	private static String home = "http://www.examplesoftware.example";

	public String getHome() {
		return(home);
	}



	public static void main(String[] args) throws Exception {
		// Only an exact "-t" first argument selects showText; no arguments or anything else runs
		// showInfo, and later arguments are ignored.
		if (args.length == 0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(com.lanbelor.releaseinfo.hl7fhirmapping.AppReleaseInfo.class);
			view.showInfo();
		}
		else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(com.lanbelor.releaseinfo.hl7fhirmapping.AppReleaseInfo.class);
			view.showText();
		}
	}

}
