/*
 * Provides fixed release metadata by overriding the ReleaseInfo getters, each of which returns a
 * private static field set in the source. The main method passes this class to JReleaseInfoViewer,
 * which shows the data either as text or in the viewer's default form.
 */
package com.lanbelor.releaseinfo.spiritqedmfhir;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Stored as milliseconds since the epoch; getBuildDate hands out this same shared instance on
	 * every call.
	 */
	private static Date buildDate = new Date(1751466102734L);

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "SpiritQEDMFhir";

	@Override
	public String getProject()
	{
		return project;
	}

	private static String buildTimeStamp = "2025-07-02T14:21:33Z";

	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright()
	{
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail()
	{
		return mail;
	}

	private static String version = "6.0.0";

	@Override
	public String getVersion()
	{
		return version;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany()
	{
		return company;
	}

	private static String buildHost = "build-host.example 203.0.113.57";

	@Override
	public String getBuildHost()
	{
		return buildHost;
	}

	private static String buildNumber = "44";

	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome()
	{
		return home;
	}

	// Displays the release information; with -t as first argument it is shown as text
	public static void main(String[] args) throws Exception
	{
		// The length check comes first so that an empty argument array never reaches args[0]; any
		// first argument other than -t falls through to the default display.
		if (args.length != 0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
