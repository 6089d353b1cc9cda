/*
 * Supplies fixed release metadata by overriding the ReleaseInfo getters, each returning a static
 * field set when the class loads. The main entry point hands this class to JReleaseInfoViewer,
 * which shows the data as text when the first argument is "-t" and through showInfo otherwise.
 */
package com.lanbelor.releaseinfo.restfulatnaclientconfiguration;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Milliseconds since the epoch; getBuildDate returns this same Date instance on every call.
   */
  private static Date buildDate = new Date(1751466053545L);
  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }

  private static String project = "RESTFulAtnaClientConfiguration";
  @Override
  public String getProject()
  {
    return project;
  }

  /**
   * Kept as a separate string, so nothing in the code keeps it consistent with buildDate.
   */
  private static String buildTimeStamp = "2025-07-02T14:14:21Z";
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

  private static String buildHost = "buildhost.example 203.0.113.57";
  @Override
  public String getBuildHost()
  {
    return buildHost;
  }

  private static String buildNumber = "1970";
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
  
  public static void main(String[] args) throws Exception
  {  
    // The length check runs first so args[0] is never read from an empty array; any other first
    // argument falls to the else branch.
    if (args.length != 0 && args[0].equals("-t"))
    {
      // The viewer is given the class object, not an instance.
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
