/*
 * Holds fixed release metadata for the project: each getter returns a private static constant set
 * when the class loads. The main method passes this class to JReleaseInfoViewer and, depending on
 * the first command-line argument, calls either showInfo or showText.
 */
package com.lanbelor.releaseinfo.auditclientconfiguration;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

		/**
		 * The constructor argument counts milliseconds since the Unix epoch, so this date is fixed
		 * in the class, not taken from the clock at run time.
		 */
		private static Date buildDate = new Date(1751466036485L);
		public Date getBuildDate()
		{
			return buildDate;
		}
		private static String project = "AuditClientConfiguration";
		public String getProject()
		{
			return project;
		}
		private static String buildTimeStamp = "2025-07-02T14:14:21Z";
		public String getBuildTimeStamp()
		{
			return buildTimeStamp;
		}
		private static String copyright = "Example Vendor GmbH.";
		public String getCopyright()
		{
			return copyright;
		}
		private static String mail = "office@vendor.example";
		public String getMail()
		{
			return mail;
		}
		private static String version = "6.0.0";
		public String getVersion()
		{
			return version;
		}
		private static String company = "Example Vendor GmbH.";
		public String getCompany()
		{
			return company;
		}
		private static String buildHost = "build-host.vendor.example 203.0.113.57";
		public String getBuildHost()
		{
			return buildHost;
		}
		private static String buildNumber = "1970";
		public String getBuildNumber()
		{
			return buildNumber;
		}
		private static String home = "http://www.vendor.example";
		public String getHome()
		{
			return home;
		}

        public static void main(String[] args) throws Exception {
        	// The short-circuit || reads args[0] only when an argument exists; only a first
        	// argument of exactly "-t" selects showText, and any further arguments are ignored.
        	if (args.length == 0 || !args[0].equals("-t"))
        	{
                // The viewer is given the class object, not an instance.
                JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
                view.showInfo();
        	}
        	else
        	{
                JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
                view.showText();
        	}

        }
}
