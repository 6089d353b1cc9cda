/*
 * Holds fixed release and build metadata in private static fields, each read through a matching
 * instance getter, so every instance reports the same values. The main method hands this class to
 * a JReleaseInfoViewer and picks its output mode from the command-line arguments.
 */
package com.lanbelor.releaseinfo.a2r2dtos;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * The date comes from a fixed millisecond count, and getBuildDate returns this shared mutable
     * Date itself, so a caller that modifies it changes what later calls see.
     */
    private static Date buildDate = new Date(1751465890785L);

    public Date getBuildDate() {
        return AppReleaseInfo.buildDate;
    }

    private static String project = "A2R2DTOs";

    public String getProject() {
        return AppReleaseInfo.project;
    }

    private static String buildTimeStamp = "2025-07-02T14:14:21Z";

    public String getBuildTimeStamp() {
        return AppReleaseInfo.buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";

    public String getCopyright() {
        return AppReleaseInfo.copyright;
    }

    private static String mail = "office@vendor.example";

    public String getMail() {
        return AppReleaseInfo.mail;
    }

    private static String version = "6.0.0";

    public String getVersion() {
        return AppReleaseInfo.version;
    }

    private static String company = "Example Vendor GmbH.";

    public String getCompany() {
        return AppReleaseInfo.company;
    }

    private static String buildHost = "build-host.example 203.0.113.57";

    public String getBuildHost() {
        return AppReleaseInfo.buildHost;
    }

    private static String buildNumber = "1970";

    public String getBuildNumber() {
        return AppReleaseInfo.buildNumber;
    }

    private static String home = "http://www.vendor.example";

    public String getHome() {
        return AppReleaseInfo.home;
    }

    static public void main(String[] args) throws Exception {
        // Only an exact "-t" as the first argument selects text output. No arguments, or "-T" or
        // "--t", open the info view, and any arguments after the first are ignored.
        if (args.length == 0
            || !args[0].equals("-t"))
        {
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
