/*
 * Holds fixed release metadata as static fields behind instance getters, and provides a main entry
 * that passes this class to a JReleaseInfoViewer for text or graphical display.
 */
package com.lanbelor.releaseinfo.ehrclientdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	public Date getBuildDate(){ return buildDate;}
	/**
	 * Built from milliseconds since the epoch, so the value is fixed when the class loads and
	 * shared by every instance.
	 */
	static private Date buildDate = new Date(1728861962390L);
	public String getProject(){ return project;}
	static private String project = "EhrClientDTOs";
	public String getBuildTimeStamp(){ return buildTimeStamp;}
	static private String buildTimeStamp = "2024-10-13T22:55:34Z";
	public String getCopyright(){return copyright;}
	static private String copyright = "Example Vendor GmbH.";
	public String getMail(){return mail;}
	static private String mail = "office@example-vendor.example";
	public String getVersion(){return version;}
	static private String version = "6.1.0";
	public String getCompany(){ return company; }
	static private String company = "Example Vendor GmbH.";
	public String getBuildHost(){return buildHost;}
	static private String buildHost = "build-host.example 203.0.113.10";
	public String getBuildNumber(){return buildNumber;}
	static private String buildNumber = "254";
	public String getHome(){return home;}
	static private String home = "http://www.example-vendor.example";

public static void main(String[] args) throws Exception {
	// The length check runs first so an empty argument list never reaches args[0]; only an exact
	// first argument of -t selects showText, and anything else falls through to showInfo.
	if(args.length != 0 && args[0].equals("-t")){
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		view.showText();
	} else {
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		view.showInfo();
	}
}
}
