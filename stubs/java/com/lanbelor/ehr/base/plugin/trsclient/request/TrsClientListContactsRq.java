/* Stand-in for the EHR services of the portal (not available here): request for the last active contacts of a patient with the logged-in organisation. */
package com.lanbelor.ehr.base.plugin.trsclient.request;

import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.Serializable;

public class TrsClientListContactsRq implements Serializable
{
    private static final long serialVersionUID = 1L;

    private EhrPatientClientDto patient;
    /** How long a contact stays valid from its start; negative: the service's default validity. */
    private long validityInMillis;

    public TrsClientListContactsRq()
    {
    }

    public TrsClientListContactsRq(EhrPatientClientDto patient, long validityInMillis)
    {
        this.patient = patient;
        this.validityInMillis = validityInMillis;
    }

    public EhrPatientClientDto getPatient()
    {
        return patient;
    }

    public void setPatient(EhrPatientClientDto patient)
    {
        this.patient = patient;
    }

    public long getValidityInMillis()
    {
        return validityInMillis;
    }

}
