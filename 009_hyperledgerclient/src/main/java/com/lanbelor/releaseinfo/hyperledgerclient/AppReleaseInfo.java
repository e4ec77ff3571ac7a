/*
 * Supplies fixed release metadata for one build, such as project, version, build number, build
 * host, timestamps, and vendor and contact data, by overriding each ReleaseInfo getter to return a
 * private static constant. The main method passes this class to JReleaseInfoViewer, which shows
 * the values either as text or through showInfo.
 */
package com.lanbelor.releaseinfo.hyperledgerclient;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Build moment in milliseconds since the epoch; getBuildDate hands out this one shared mutable
   * Date, so changing it alters what every later call returns.
   */
  private static Date buildDate = new Date(1728867277016L);

  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }
  private static String project = "HyperLedgerClient";

  @Override
  public String getProject()
  {
    return project;
  }
  /**
   * Kept as a separate string beside buildDate; nothing here ties the two values together.
   */
  private static String buildTimeStamp = "2024-10-13T22:55:34Z";

  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }
  private static String copyright = "Example Software GmbH.";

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
  private static String company = "Example Software GmbH.";

  @Override
  public String getCompany()
  {
    return company;
  }
  private static String buildHost = "buildhost.example 203.0.113.10";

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

  /**
   * Create a main for ReleaseInfo viewer.
   *
   * @param args
   *          the prog arguments; "-t" shows the info as text.
   */
  public static void main(String[] args) throws Exception
  {
    // Only the first argument is checked, and the match is exact: "-t x" shows text, while "-T" or
    // no arguments shows info.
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
