/* Stand-in for the EHR services of the portal (not available here): the patients found by a query. */
package com.lanbelor.ehr.shared.transfer.pixpat;

import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.Serializable;
import java.util.ArrayList;

public class EhrPatientRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<EhrPatientClientDto> responseData = new ArrayList<EhrPatientClientDto>();

    /** The search destination of each patient found, at the same index as in responseData. */
    private ArrayList<PatientSearchDestination> searchDestinations = new ArrayList<PatientSearchDestination>();

    public EhrPatientRsp()
    {
    }

    public ArrayList<EhrPatientClientDto> getResponseData()
    {
        return responseData;
    }

    public ArrayList<PatientSearchDestination> getSearchDestinations()
    {
        return searchDestinations;
    }

}
