/*
 * Supplies fixed release metadata for one module by overriding each getter of ReleaseInfo with a
 * value held in a private static field, so every instance reports the same data. The main method
 * passes this class to JReleaseInfoViewer and lets the first command-line argument choose how the
 * viewer presents it.
 */
package com.lanbelor.releaseinfo.vaccinationsubmitgwtmodule;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Set from a millisecond count since the epoch; getBuildDate hands out this same Date object on
   * each call, not a copy.
   */
  private static Date buildDate = new Date(1728948278453L);
  
  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }
  
  private static String project = "VaccinationSubmitGwtModule";
  
  @Override
  public String getProject()
  {
    return project;
  }
  
  private static String buildTimeStamp = "2024-10-14T22:55:08Z";
  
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
  
  private static String buildHost = "buildhost.example 203.0.113.187";
  
  @Override
  public String getBuildHost()
  {
    return buildHost;
  }
  
  private static String buildNumber = "255";
  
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
  
  public static void main(String[] args)
    throws Exception
  {
    // The length test runs first, so an empty argument array never reaches args[0]. Only an exact
    // "-t" picks showText; anything else, including no arguments, picks showInfo.
    if ((args.length != 0) && (args[0].equals("-t")))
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
