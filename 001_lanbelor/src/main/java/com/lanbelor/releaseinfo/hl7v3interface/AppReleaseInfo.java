package com.lanbelor.releaseinfo.hl7v3interface;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo  {
   /**
    * Built from milliseconds since the epoch, as java.util.Date takes them. The getter returns
    * this one shared Date, so a caller that changes it changes what later calls return.
    */
   private static Date buildDate = new Date(1751465995855L);
   public Date getBuildDate() {  return buildDate; }   
   private static String project = "HL7V3Interface";
   public String getProject() { return project; } 
   private static String buildTimeStamp = "2025-07-02T14:14:21Z";
   public String getBuildTimeStamp() { return buildTimeStamp; } 
   private static String copyright = "Example Software GmbH.";
   public String getCopyright() {  return copyright; }
   private static String mail = "office@example-vendor.example";
   public String getMail() {  return mail; }
   private static String version = "6.0.0";
   public String getVersion() {  return version; }
   private static String company = "Example Software GmbH.";
   public String getCompany() {  return company; }
   private static String buildHost = "build-host.example 203.0.113.10";
   public String getBuildHost() {  return buildHost; }
   private static String buildNumber = "1970";
   public String getBuildNumber() {  return buildNumber; }
    
   
   private static String home = "http://www.example-vendor.example";
   public String getHome() {  return home; }
      
   
  public static void main(String[] args) throws Exception {
  	// The length check runs first, so args[0] is never read from an empty array. Only an exact
  	// first argument of -t selects text output; no arguments or any other first argument falls
  	// through to showInfo.
  	if ( args.length != 0 && args[0].equals("-t")) {
       JReleaseInfoViewer view=new JReleaseInfoViewer(AppReleaseInfo.class);
       view.showText();
  	} else {
       JReleaseInfoViewer view=new JReleaseInfoViewer(AppReleaseInfo.class);
       view.showInfo();
   }
  }
  
}
