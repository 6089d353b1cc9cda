/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a static field
 * set when the class loads, and offers a command-line entry point that passes this class's Class
 * object to JReleaseInfoViewer for display in text or GUI form.
 */
package com.lanbelor.releaseinfo.hl7fhirconfiguration;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The constructor argument counts milliseconds since the Unix epoch, so the build date is
     * fixed rather than read from the clock.
     */
    private static Date buildDate = new Date(1699278197803L);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "HL7FhirConfiguration";
    @Override
    public String getProject() {
        return project;
    }

    /**
     * Held separately from buildDate, and nothing here keeps the two consistent, so editing one
     * leaves the other unchanged.
     */
    private static String buildTimeStamp = "2023-11-06T13:37:48Z";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Software GmbH.";
    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@example-software.example";
    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "6.0.0";
    @Override
    public String getVersion() {
        return version;
    }

    private static String company = "Example Software GmbH.";
    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "build-host.example 203.0.113.10";
    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "1275";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.example-software.example";
    @Override
    public String getHome() {
        return home;
    }

  /**
     * main-method to show the release info in text- or gui mode.
     *
     * @param args command line arguments.
     * @throws Exception if something went wrong.
     */
    public static void main(String [] args) throws Exception {
        // The length check runs first so an empty argument array never reaches args[0]. Only an
        // exact, case-sensitive "-t" selects text output.
        if ((args.length != 0) && (args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            // Any other first argument, such as "-T", or no argument at all, takes this branch.
            view.showInfo();
        }
    }
}
