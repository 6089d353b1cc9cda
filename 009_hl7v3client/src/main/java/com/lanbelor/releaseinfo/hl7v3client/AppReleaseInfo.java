package com.lanbelor.releaseinfo.hl7v3client;

import com.lanbelor.releaseinfo.JReleaseInfoViewer;
import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Supplies fixed release values for ReleaseInfo. Every getter returns a static field, so all
 * instances report the same values.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build date of the project.
     */
    private static Date buildDate = new Date( 1751465961350L );
    
    /**
     * Returns the build date of the project.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * The project name of the current version.
     */
    private static String project = "HL7V3Client";
                                      
    /**
     * overwrites ReleaseInfo.getProject().
     */
    @Override
    public String getProject() {
        return project;
    }

    /**
     * The build time stamp of the project.
     */
    private static String buildTimeStamp = "2025-07-02T14:14:21Z";
    
    /**
     * Returns the build time stamp of the project.
     */
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    
    /**
     * The copyright notice to the current version.
     */
    private static String copyright = "Acme Software GmbH.";
                                      
    /**
     * Returns the copyright notice to the current version.
     */
    @Override
    public String getCopyright() {
        return copyright;
    }
     
    /**
     * The contact eMail address.
     */
    private static String mail = "office@acme-software.example";
                                      
    /**
     * Returns the contact eMail address.
     */
    @Override
    public String getMail() {
        return mail;
    }
    
    /**
     * The version number of the project.
     */
    private static String version = "6.0.0";
                                      
    /**
     * overwrites ReleaseInfo.getVersion().
     */
    @Override
    public String getVersion() {
        return version;
    }

    /**
     * The company name of the current version.
     */
    private static String company = "Acme Software GmbH.";
                                      
    /**
     * Returns the company name of the current version.
     */
    @Override
    public String getCompany() {
        return company;
    }

    /**
     * The build host name of the current version.
     */
    private static String buildHost = "build-host.example 203.0.113.57";
                                      
    /**
     * Returns the build host name of the current version.
     */
    @Override
    public String getBuildHost() {
        return buildHost;
    }
        
    /**
     * The build number of the current version.
     */
    private static String buildNumber = "1970";
                                      
    /**
     * Returns the build number of the current version.
     */
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
    
    /**
     * The home WEB URL.
     */
    private static String home = "http://www.acme-software.example";
                                      

	/**
     * Returns the home WEB URL.
     */
    @Override
    public String getHome() {
        return home;
    }

    /**
     * Entry point that displays this release information, either as text or as the info view.
     */
    public static void main( String[] args ) throws Exception {
    	// The length check comes first, so running with no arguments shows the info view instead
    	// of throwing ArrayIndexOutOfBoundsException. Only the first argument is looked at, and it
    	// must equal "-t" exactly, case included; any other value falls through to showInfo and
    	// later arguments are ignored.
    	if( args.length!=0 && args[0].equals("-t") ) {
			// The viewer is given the class object, not an instance of it.
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
    	} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
    	}
    }
}
