/* Stand-in for the EHR services of the portal (not available here): a patient query (PDQ). */
package com.lanbelor.ehr.shared.transfer.pixpat;

import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.Serializable;

public class EhrPatientRq implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The query: the fields set (identifiers, names, ...) must match. */
    private EhrPatientClientDto requestData;
    /** The PDQ consumer to ask, e.g. "pdqZpiConsumer". */
    private String pdqConsumer;

    public EhrPatientRq()
    {
    }

    public EhrPatientClientDto getRequestData()
    {
        return requestData;
    }

    public void setRequestData(EhrPatientClientDto requestData)
    {
        this.requestData = requestData;
    }

    public void setPdqConsumer(String pdqConsumer)
    {
        this.pdqConsumer = pdqConsumer;
    }
}
