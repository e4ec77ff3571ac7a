/*
 * Holds fixed release metadata in private static fields and returns each one through an overridden
 * ReleaseInfo getter, so every instance reports the same values. The main method hands this class
 * to JReleaseInfoViewer and calls showText when the first argument is exactly "-t", showInfo
 * otherwise.
 */
package com.lanbelor.releaseinfo.dtosclientbase;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.JReleaseInfoViewer;

import java.util.Date;

/**
 * This class represents the Release Info of the application.
 */
public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Milliseconds since the Unix epoch; the Date is built once at class load and the same object is
   * returned by every getBuildDate call.
   */
  private static Date buildDate = new Date(1728860638004L);

  @Override
  public Date getBuildDate() {
    return AppReleaseInfo.buildDate;
  }

  private static String project = "DtosClientBase";

  @Override
  public String getProject() {
    return AppReleaseInfo.project;
  }

  /**
   * Kept as an ISO 8601 UTC string, separate from buildDate, and returned as is.
   */
  private static String buildTimeStamp = "2024-10-13T22:55:34Z";

  @Override
  public String getBuildTimeStamp() {
    return AppReleaseInfo.buildTimeStamp;
  }

  private static String copyright = "Acme Software GmbH.";

  @Override
  public String getCopyright() {
    return AppReleaseInfo.copyright;
  }

  private static String mail = "office@acme-software.example";

  @Override
  public String getMail() {
    return AppReleaseInfo.mail;
  }

  private static String version = "6.1.0";

  @Override
  public String getVersion() {
    return AppReleaseInfo.version;
  }

  private static String company = "Acme Software GmbH.";

  @Override
  public String getCompany() {
    return AppReleaseInfo.company;
  }

  private static String buildHost = "build-host.example 203.0.113.10";

  @Override
  public String getBuildHost() {
    return AppReleaseInfo.buildHost;
  }

  /**
   * Stored and returned as text, not a number.
   */
  private static String buildNumber = "254";

  @Override
  public String getBuildNumber() {
    return AppReleaseInfo.buildNumber;
  }

  private static String home = "http://www.acme-software.example";

  @Override
  public String getHome() {
    return AppReleaseInfo.home;
  }

  /**
   * Shows the release info, as plain text when the first argument is "-t".
   *
   * @param args This is the list of args.
   */
  public static void main(final String[] args) throws Exception {
    // The length check runs first, so an empty argument array takes the else branch instead of
    // throwing ArrayIndexOutOfBoundsException; equals is case-sensitive, so "-T" also leads to
    // showInfo, and arguments after the first are ignored.
    if ((args.length != 0) && args[0].equals("-t")) {
      // The viewer gets the class literal, not an instance of it.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
