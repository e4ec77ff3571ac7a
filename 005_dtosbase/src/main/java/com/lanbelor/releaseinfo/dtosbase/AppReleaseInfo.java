/*
 * Supplies fixed release metadata by overriding ReleaseInfo getters, each returning a private
 * static value set at class load, and offers a command-line entry that passes this class to
 * JReleaseInfoViewer for display.
 */
package com.lanbelor.releaseinfo.dtosbase;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * The long is milliseconds since the epoch; every call to getBuildDate returns this one shared
     * Date object, not a copy.
     */
    private static Date buildDate = new Date(1728861530875L);
    @Override
    public Date getBuildDate()
    {
        return buildDate;
    }
    
    private static String project = "DtosBase";
    @Override
    public String getProject()
    {
        return project;
    }
    
    private static String buildTimeStamp = "2024-10-13T22:55:34Z";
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
    
    private static String version = "6.1.0";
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
    
    /**
     * Host name and address are kept together in one space-separated string.
     */
    private static String buildHost = "build-host.example 203.0.113.10";
    @Override
    public String getBuildHost()
    {
        return buildHost;
    }
    
    private static String buildNumber = "254";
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
        // The length check keeps args[0] from throwing on an empty array; only an exact first
        // argument of "-t" selects text output, and anything else opens the info view.
        if (args.length != 0 && args[0].equals("-t"))
        {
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
