package com.lanbelor.releaseinfo.audittrails;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Release information for the project.
 */
public class AppReleaseInfo extends ReleaseInfo {
  /**
   * The date of the build.
   */
  private static Date buildDate = new Date(1699278210211L);

  /**
   * Each getter returns a static field, so every instance reports the same values.
   */
  @Override
  public Date getBuildDate() {
      return buildDate;
  }

  /**
   * The project name.
   */
  private static String project = "AuditTrails";

  @Override
  public String getProject() {
      return project;
  }

  /**
   * The time stamp of the build.
   */
  private static String buildTimeStamp = "2023-11-06T13:37:48Z";

  @Override
  public String getBuildTimeStamp() {
      return buildTimeStamp;
  }

  /**
   * The copyright of the build.
   */
  private static String copyright = "Sample Vendor GmbH.";

  @Override
  public String getCopyright() {
      return copyright;
  }

  /**
   * The contact mail of the build.
   */
  private static String mail = "office@sample-vendor.example";

  @Override
  public String getMail() {
      return mail;
  }

  /**
   * The version of the build.
   */
  private static String version = "6.0.0";

  @Override
  public String getVersion() {
      return version;
  }

  /**
   * The company of the build.
   */
  private static String company = "Sample Vendor GmbH.";

  @Override
  public String getCompany() {
      return company;
  }

  /**
   * The host name and address of the build machine.
   */
  private static String buildHost = "build-host.example 203.0.113.25";

  @Override
  public String getBuildHost() {
      return buildHost;
  }

  /**
   * The build number.
   */
  private static String buildNumber = "1275";

  @Override
  public String getBuildNumber() {
      return buildNumber;
  }

  /**
   * The home page url.
   */
  private static String home = "http://www.sample-vendor.example";

  @Override
  public String getHome() {
      return home;
  }

  /**
   * Main. If '-t' specified, show release info as text.
   */
  public static void main(String args[]) throws Exception {
    // The length test must come first, so that running with no arguments takes this branch instead
    // of reading past an empty array. Only the first argument is examined, and it must equal "-t"
    // exactly, case included; any other value lands here too.
    if (args.length == 0 || !args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    } else {
      // Reached only when the first argument is exactly "-t"; any further arguments are ignored.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
