/*
 * Supplies fixed build metadata by overriding the ReleaseInfo getters, each of which returns a
 * private static field. main passes this class to JReleaseInfoViewer, which shows it as text or as
 * info.
 */
package com.lanbelor.releaseinfo.userdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

//
// Build-Info
// Creating Class for Releaseinfo
//
public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * The Date is built from a millisecond count since the epoch. It is held apart from
     * buildTimeStamp, so changing one leaves the other as it was.
     */
    private static Date buildDate=new Date(1728861716412L);
    @Override
    public Date getBuildDate() { return buildDate; }

    private static String project="UserDTOs";
    @Override
    public String getProject() { return project; }

    private static String buildTimeStamp="2024-10-13T22:55:34Z";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright="Example Vendor";
    @Override
    public String getCopyright() { return copyright; }

    private static String mail="office@vendor.example";
    @Override
    public String getMail() { return mail; }

    private static String version="6.1.0";
    @Override
    public String getVersion() { return version; }

    private static String company="Example Vendor";
    @Override
    public String getCompany() { return company; }

    private static String buildHost="build-host.example 203.0.113.10";
    @Override
    public String getBuildHost() { return buildHost; }

    private static String buildNumber="254";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home="http://www.vendor.example";
    @Override
    public String getHome() { return home; }

    public static void main(String[] args) throws Exception
    {
        // The length check runs first so a call with no arguments takes the else branch instead of
        // throwing. Only an exact "-t" selects showText; any other first argument, such as "-T",
        // falls through to showInfo.
        if (args.length != 0 && args[0].equals("-t"))
        {
            JReleaseInfoViewer view=
                new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else
        {
            JReleaseInfoViewer view=
                new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
