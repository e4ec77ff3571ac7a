/*
 * Supplies fixed release metadata by overriding the ReleaseInfo getters, each returning a private
 * static field set when the class loads, and offers a command-line entry point that passes this
 * class to JReleaseInfoViewer for display.
 */
package com.lanbelor.releaseinfo.announcementsender;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The getter returns this shared Date object itself, so a caller that mutates it changes what
	 * every later call returns.
	 */
	private static java.util.Date buildDate = new java.util.Date( 1728867364539L );
	@Override public Date getBuildDate(){ return buildDate; }

	private static String project = "AnnouncementSender";
	@Override public String getProject(){ return project; }
	
	private static String buildTimeStamp = "2024-10-13T22:55:34Z";
	@Override public String getBuildTimeStamp(){ return buildTimeStamp; }
	
	private static String copyright = "Example Vendor GmbH.";
	@Override public String getCopyright(){ return copyright; }
	
	private static String mail = "office@example-vendor.example";
	@Override public String getMail(){ return mail; }
	
	private static String version = "6.1.0";
	@Override public String getVersion(){ return version; }
	
	private static String company = "Example Vendor GmbH.";
	@Override public String getCompany(){ return company; }
	
	private static String buildHost = "build-host.example 203.0.113.10";
	@Override public String getBuildHost(){ return buildHost; }
	
	private static String buildNumber = "254";
	@Override public String getBuildNumber(){ return buildNumber; }
	
	private static String home = "http://www.example-vendor.example";
	@Override public String getHome(){ return home; }
	
	public static void main( String []args ) throws Exception { 
		// A run with no arguments, or whose first argument is anything but exactly -t, takes the
		// showInfo path. Only a first argument equal to -t selects showText, and any further
		// arguments are ignored.
		if( args.length == 0 || !args[0].equals( "-t" ) ) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
