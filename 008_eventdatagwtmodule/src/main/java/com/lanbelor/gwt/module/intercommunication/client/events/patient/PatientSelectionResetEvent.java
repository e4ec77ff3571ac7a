/*
 * Signals on a GWT event bus that the patient selection was cleared. The event carries no data, so
 * handlers registered under TYPE learn only that a reset happened, through
 * onPatientSelectionReset.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.GwtEvent;

/**
 * The patient selection has been cleared in the portal.
 */
public class PatientSelectionResetEvent extends GwtEvent<PatientSelectionResetEventHandler>
{
    public static final Type<PatientSelectionResetEventHandler> TYPE = new Type<PatientSelectionResetEventHandler>();

    public PatientSelectionResetEvent()
    {
    }

    @Override
    public Type<PatientSelectionResetEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(PatientSelectionResetEventHandler handler)
    {
        handler.onPatientSelectionReset(this);
    }
}
