/* Stand-in for the EHR services of the portal (not available here): a treatment relationship (contact) of a patient. */
package com.lanbelor.ehr.base.plugin.trsclient.data;

import java.io.Serializable;
import java.util.Date;

public class TreatmentData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The contact type, e.g. "K102" (ambulant). */
    private String contactType;
    private Date startTime;
    /** End of validity; null means the contact does not expire. */
    private Date expiryTime;

    public TreatmentData()
    {
    }

    public TreatmentData(String contactType, Date startTime, Date expiryTime)
    {
        this.contactType = contactType;
        this.startTime = startTime;
        this.expiryTime = expiryTime;
    }

    public String getContactType()
    {
        return contactType;
    }

    public void setContactType(String contactType)
    {
        this.contactType = contactType;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    public Date getExpiryTime()
    {
        return expiryTime;
    }

    /**
     * True once the expiry time has passed.
     */
    public boolean isExpired()
    {
        return expiryTime != null && !expiryTime.after(new Date());
    }
}
