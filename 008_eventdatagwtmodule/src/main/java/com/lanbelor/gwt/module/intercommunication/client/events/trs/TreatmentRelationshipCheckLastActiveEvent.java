package com.lanbelor.gwt.module.intercommunication.client.events.trs;

import com.google.gwt.event.shared.GwtEvent;
import com.lanbelor.gwt.callback.AsyncCallbackThreeTypes;

import java.util.Date;

/**
 * Asks the portal whether the selected patient has an active treatment relationship (contact) of the
 * given type. The answer goes to the callback: (isExpired, treatmentType, expirationDate), with a
 * blank treatmentType when no contact of that type was found.
 */
public class TreatmentRelationshipCheckLastActiveEvent extends GwtEvent<TreatmentRelationshipCheckLastActiveEventHandler>
{
    public static final Type<TreatmentRelationshipCheckLastActiveEventHandler> TYPE =
            new Type<TreatmentRelationshipCheckLastActiveEventHandler>();

    private final String treatmentType;
    private final long validityMillis;
    private final AsyncCallbackThreeTypes<Boolean, String, Date> callback;

    /**
     * @param treatmentType the contact type, e.g. "K102"
     * @param validityMillis how long a contact stays valid from its start
     * @param callback receives (isExpired, treatmentType, expirationDate)
     */
    public TreatmentRelationshipCheckLastActiveEvent(String treatmentType, long validityMillis,
            AsyncCallbackThreeTypes<Boolean, String, Date> callback)
    {
        this.treatmentType = treatmentType;
        this.validityMillis = validityMillis;
        this.callback = callback;
    }

    public String getTreatmentType()
    {
        return treatmentType;
    }

    public long getValidityMillis()
    {
        return validityMillis;
    }

    public AsyncCallbackThreeTypes<Boolean, String, Date> getCallback()
    {
        return callback;
    }

    @Override
    public Type<TreatmentRelationshipCheckLastActiveEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(TreatmentRelationshipCheckLastActiveEventHandler handler)
    {
        handler.onTreatmentRelationshipCheckLastActive(this);
    }
}
