/* Stand-in for the EHR services of the portal (not available here): the contacts found, the last active first. */
package com.lanbelor.ehr.base.plugin.trsclient.response;

import com.lanbelor.ehr.base.plugin.trsclient.data.TreatmentData;

import java.io.Serializable;
import java.util.ArrayList;

public class TrsClientListContactsRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<TreatmentData> contacts = new ArrayList<TreatmentData>();

    public TrsClientListContactsRsp()
    {
    }

    public ArrayList<TreatmentData> getContacts()
    {
        return contacts;
    }

}
