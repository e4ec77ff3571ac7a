package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;

import java.io.Serializable;

/**
 * One entry of a patient group: the patient search destination the patient was found in.
 */
public class PatientGroupItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private PatientSearchDestination patientSearchDestination;

    public PatientGroupItem()
    {
    }

    public PatientGroupItem(PatientSearchDestination patientSearchDestination)
    {
        this.patientSearchDestination = patientSearchDestination;
    }

    public PatientSearchDestination getPatientSearchDestination()
    {
        return patientSearchDestination;
    }

}
