/*
 * Holds fixed release metadata for one project in static fields returned by instance getters,
 * alongside the ReleaseInfo base. Its main entry point passes this class to JReleaseInfoViewer,
 * which shows the data in a window or as text.
 */
package com.lanbelor.releaseinfo.restfulatnautils;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * Stored as milliseconds since the epoch. The one mutable Date object is shared and returned
     * by every call, so a caller that changes it alters the build date seen everywhere.
     */
    private static Date buildDate = new Date(1751466043625L);
    public Date getBuildDate(){
        return buildDate;
    }
    
    private static String project = "RESTFulATNAUtils";
    public String getProject(){
        return project;
    }
    
    private static String buildTimeStamp = "2025-07-02T14:14:21Z";
    public String getBuildTimeStamp(){
        return buildTimeStamp;
    }
    
    private static String copyright = "Example Company GmbH.";
    public String getCopyright(){
        return copyright;
    }
    
    private static String mail = "office@company.example";
    public String getMail(){
        return mail;
    }
    
    private static String version = "6.0.0";
    public String getVersion(){
        return version;
    }
    
    private static String company = "Example Company GmbH.";
    public String getCompany(){
        return company;
    }
    
    private static String buildHost = "build-host.example 203.0.113.57";
    public String getBuildHost(){
        return buildHost;
    }
    
    private static String buildNumber = "1970";
    public String getBuildNumber(){
        return buildNumber;
    }
    
    private static String home = "http://www.company.example";
    public String getHome(){
        return home;
    }

    public static void main(String[] args) throws Exception {

        // Text output is chosen only when the first argument is exactly -t. No arguments, or any
        // other first argument such as -T or -text, opens the window instead.
        if (args.length == 0 || !args[0].equals("-t")) {
            // Just calling main shows window.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            // OR: text
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
    
}
