/*
 * Supplies fixed build and release metadata by implementing the ReleaseInfo getters, each
 * returning a static constant. A main entry point hands this class to JReleaseInfoViewer, choosing
 * text or standard display from the first argument.
 */
package com.lanbelor.releaseinfo.audittrailabnfparser;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

public class AppReleaseInfo extends ReleaseInfo {

/**
 * Static, so every instance returns this same mutable Date object, and a caller that changes it
 * changes it for all later callers.
 */
private static java.util.Date buildDate = new java.util.Date ( 1699278203953l );
public java.util.Date getBuildDate(){
        return buildDate;
}

private static String project = "AuditTrailABNFParser";
public String getProject(){
        return project;
}

private static String buildTimeStamp = "2023-11-06T13:37:48Z";
public String getBuildTimeStamp(){
        return buildTimeStamp;
}

private static String copyright = "Example Vendor GmbH.";
public String getCopyright(){
        return copyright;
}

private static String mail = "office@example-vendor.example";
public String getMail(){
        return mail;
}

private static String version = "6.0.0";
public String getVersion(){
        return version;
}

private static String company = "Example Vendor GmbH.";
public String getCompany(){
        return company;
}

private static String buildHost = "build-host.example 203.0.113.10";
public String getBuildHost(){
        return buildHost;
}

private static String buildNumber = "1275";
public String getBuildNumber(){
        return buildNumber;
}

private static String home = "http://www.example-vendor.example";
public String getHome(){
        return home;
}

public static void main ( String[] args ) throws Exception {
  // The length check runs first, so args[0] is read only when an argument exists; no arguments, or
  // "-T" (equals is case-sensitive), take the else branch.
  if ( args.length != 0 && args[0].equals ( "-t" ) ){
     JReleaseInfoViewer view = new JReleaseInfoViewer ( AppReleaseInfo.class );
     view.showText();
   }else{
     JReleaseInfoViewer view = new JReleaseInfoViewer ( AppReleaseInfo.class );
     view.showInfo();
   }
  }

}
