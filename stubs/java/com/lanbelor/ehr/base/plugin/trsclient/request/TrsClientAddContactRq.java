/* Stand-in for the EHR services of the portal (not available here): request to create a contact for a patient. */
package com.lanbelor.ehr.base.plugin.trsclient.request;

import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.Serializable;
import java.util.Date;

public class TrsClientAddContactRq implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The contact type, e.g. "K102" (ambulant). */
    private String contactType;
    /** Start of the contact; null means now. */
    private Date startTime;
    private EhrPatientClientDto patient;

    public TrsClientAddContactRq()
    {
    }

    public TrsClientAddContactRq(String contactType, Date startTime, EhrPatientClientDto patient)
    {
        this.contactType = contactType;
        this.startTime = startTime;
        this.patient = patient;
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

    public EhrPatientClientDto getPatient()
    {
        return patient;
    }

    public void setPatient(EhrPatientClientDto patient)
    {
        this.patient = patient;
    }
}
