/*
 * Supplies fixed release metadata for this module by overriding each ReleaseInfo getter to return
 * a static field set when the class loads, and offers a command-line entry that hands the class to
 * JReleaseInfoViewer. The getters share no changing state; each one just returns its own constant.
 */
package com.lanbelor.releaseinfo.eventdatagwtmodule;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {


/**
 * Built from a millisecond count since the epoch. The same Date object goes to every caller, so a
 * change one caller makes is seen by later ones.
 */
private static Date buildDate = new Date(1728949410048L);

@Override
public Date getBuildDate() {
	return buildDate;
}

private static String project = "EventDataGwtModule";

@Override
public String getProject() {
	return project;
}

private static String buildTimeStamp = "2024-10-14T22:55:08Z";

@Override
public String getBuildTimeStamp() {
	return buildTimeStamp;
}

private static String copyright = "Acme Software Ltd.";

@Override
public String getCopyright() {
	return copyright;
}

private static String mail = "office@acme-software.example";

@Override
public String getMail() {
	return mail;
}

private static String version = "6.1.0";

@Override
public String getVersion() {
	return version;
}

private static String company = "Acme Software Ltd.";

@Override
public String getCompany() {
	return company;
}

private static String buildHost = "build-host.example 203.0.113.187";

@Override
public String getBuildHost() {
	return buildHost;
}

private static String buildNumber = "255";

@Override
public String getBuildNumber() {
	return buildNumber;
}

private static String home = "http://www.acme-software.example";

@Override
public String getHome() {
	return home;
}

	
	public static void main(String[] args) throws Exception {
		// "-t" prints the release info as text, otherwise the viewer is shown
		if (args.length == 0 || args[0].equals("-t") == false) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else {
			// Reached only when the first argument is exactly "-t"; any later arguments are
			// ignored.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
	
	
}
