package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.GwtEvent;
import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.util.HashMap;

/**
 * A patient has been selected in the portal.
 */
public class PatientSelectionEvent extends GwtEvent<PatientSelectionEventHandler>
{
    public static final Type<PatientSelectionEventHandler> TYPE = new Type<PatientSelectionEventHandler>();

    private final EhrPatientClientDto patient;
    private final PatientSearchDestination patientSearchDestination;
    private final HashMap<String, PatientGroupItem> patientGroup;

    /**
     * @param patient the patient
     * @param patientSearchDestination where the patient was found
     * @param patientGroup the patient's group entries by key, one per destination he was found in
     */
    public PatientSelectionEvent(EhrPatientClientDto patient, PatientSearchDestination patientSearchDestination,
            HashMap<String, PatientGroupItem> patientGroup)
    {
        this.patient = patient;
        this.patientSearchDestination = patientSearchDestination;
        this.patientGroup = patientGroup;
    }

    public EhrPatientClientDto getPatient()
    {
        return patient;
    }

    public PatientSearchDestination getPatientSearchDestination()
    {
        return patientSearchDestination;
    }

    public HashMap<String, PatientGroupItem> getPatientGroup()
    {
        return patientGroup;
    }

    @Override
    public Type<PatientSelectionEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(PatientSelectionEventHandler handler)
    {
        handler.onPatientSelection(this);
    }
}
