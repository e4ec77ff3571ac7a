/* Stand-in for the EHR services of the portal (not available here): the contact created. */
package com.lanbelor.ehr.base.plugin.trsclient.response;

import com.lanbelor.ehr.base.plugin.trsclient.data.TreatmentData;

import java.io.Serializable;

public class TrsClientAddContactRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    private TreatmentData contact;

    public TrsClientAddContactRsp()
    {
    }

    public TreatmentData getContact()
    {
        return contact;
    }

    public void setContact(TreatmentData contact)
    {
        this.contact = contact;
    }
}
