/* Stand-in for the maker's release-info library (not available here): the release values a part reports. */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * Release values of one part; each part's AppReleaseInfo returns its own fixed values.
 */
public abstract class ReleaseInfo
{
    public ReleaseInfo()
    {
    }

    public abstract Date getBuildDate();

    public abstract String getProject();

    public abstract String getBuildTimeStamp();

    public abstract String getCopyright();

    public abstract String getMail();

    public abstract String getVersion();

    public abstract String getCompany();

    public abstract String getBuildHost();

    public abstract String getBuildNumber();

    public abstract String getHome();
}
