package com.lanbelor.releaseinfo.archivedtos;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

/**
 * Release information of the ArchiveDTOs module, shown through the
 * "JReleaseInfoViewer".
 */
public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * @return Date of the compilation
	 */	
	static private java.util.Date buildDate        = new java.util.Date(1728866522451l); @java.lang.Override public java.util.Date getBuildDate() { return buildDate; } 
	/**
	 * @return Name of the project
	 */
	static private String project       = "ArchiveDTOs"; @java.lang.Override public String getProject() { return project; }
	/**
	 * @return Time stamp of the compilation
	 */
	static private String buildTimeStamp     = "2024-10-13T22:55:34Z"; @java.lang.Override public String getBuildTimeStamp() { return buildTimeStamp; }
	/**
	 * @return Copyright holder
	 */
	static private String copyright     = "Example Company GmbH."; @java.lang.Override public String getCopyright() { return copyright; }
	/**
	 * @return Contact mail address
	 */
	static private String mail          = "office@company.example"; @java.lang.Override public String getMail() { return mail; }	
	/**
	 * @return Version number of the module
	 */
	static private String version       = "6.1.0"; @java.lang.Override public String getVersion() { return version; }	
	/**
	 * @return Company information
	 */
	static private String company       = "Example Company GmbH."; @java.lang.Override public String getCompany() { return company; } 	
	/**
	 * @return Build machine
	 */
	static private String buildHost     = "build-host.example 203.0.113.187"; @java.lang.Override public String getBuildHost() { return buildHost; } 
	/**
	 * @return Running build number
	 */
	static private String buildNumber   = "254"; @java.lang.Override public String getBuildNumber() { return buildNumber; } 
	/**
	 * @return Home page
	 */
	static private String home          = "http://www.company.example"; @java.lang.Override public String getHome() { return home; } 
	
	//************************************************************************
	//* Main						                                         *
	//************************************************************************
	
	/**
	 * Main function to display the release information; with "-t" as
	 * first argument it is shown as text.
	 */
	public static void main(String[] args) throws Exception
	{
		// The length check must come first so that an empty argument list goes to the viewer
		// instead of throwing ArrayIndexOutOfBoundsException on args[0]. The match is exact and
		// case-sensitive: "-T" or " -t" also lead to the viewer, and any argument after the first
		// is ignored.
		if(args.length == 0 || !args[0].equals("-t"))
		{
			// Both branches build the viewer from the class object rather than an instance, so the
			// two outputs differ only in the show method called.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			// Reached only when the first argument is exactly "-t".
			view.showText();
		}
	}

}
