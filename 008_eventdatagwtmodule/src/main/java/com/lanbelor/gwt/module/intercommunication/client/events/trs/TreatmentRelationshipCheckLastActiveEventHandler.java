/*
 * Receiver for TreatmentRelationshipCheckLastActiveEvent. Dispatch calls
 * onTreatmentRelationshipCheckLastActive, and the answer goes back through the event's callback.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.trs;

import com.google.gwt.event.shared.EventHandler;

public interface TreatmentRelationshipCheckLastActiveEventHandler extends EventHandler
{
    void onTreatmentRelationshipCheckLastActive(TreatmentRelationshipCheckLastActiveEvent event);
}
