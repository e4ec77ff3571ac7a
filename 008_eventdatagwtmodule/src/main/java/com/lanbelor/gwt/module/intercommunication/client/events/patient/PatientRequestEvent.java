package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Asks the portal for the currently selected patient. The portal answers with a PatientProvideEvent
 * fired from the request source (eventBus.fireEventFromSource(answer, event.getRequestSource())).
 */
public class PatientRequestEvent extends GwtEvent<PatientRequestEventHandler>
{
    public static final Type<PatientRequestEventHandler> TYPE = new Type<PatientRequestEventHandler>();

    private final Object requestSource;

    /**
     * @param requestSource the requester, which has registered for the answer with this object as source
     */
    public PatientRequestEvent(Object requestSource)
    {
        this.requestSource = requestSource;
    }

    public Object getRequestSource()
    {
        return requestSource;
    }

    @Override
    public Type<PatientRequestEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(PatientRequestEventHandler handler)
    {
        handler.onPatientRequest(this);
    }
}
