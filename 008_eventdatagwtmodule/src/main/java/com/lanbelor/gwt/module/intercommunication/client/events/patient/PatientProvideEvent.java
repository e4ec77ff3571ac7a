package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.GwtEvent;
import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.util.HashMap;

/**
 * The answer to a PatientRequestEvent: the currently selected patient. The portal fires it from the
 * requester as source, so only the requester's handler (added with addHandlerToSource) gets it.
 */
public class PatientProvideEvent extends GwtEvent<PatientProvideEventHandler>
{
    public static final Type<PatientProvideEventHandler> TYPE = new Type<PatientProvideEventHandler>();

    private final EhrPatientClientDto patient;
    private final PatientSearchDestination patientSearchDestination;
    private final HashMap<String, PatientGroupItem> patientGroup;

    /**
     * @param patient the patient
     * @param patientSearchDestination where the patient was found
     * @param patientGroup the patient's group entries by key, one per destination he was found in
     */
    public PatientProvideEvent(EhrPatientClientDto patient, PatientSearchDestination patientSearchDestination,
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
    public Type<PatientProvideEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(PatientProvideEventHandler handler)
    {
        handler.onPatientProvide(this);
    }
}
