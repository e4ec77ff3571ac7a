/*
 * Receiver for PatientRequestEvent. The event's dispatch calls onPatientRequest with that event.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.EventHandler;

public interface PatientRequestEventHandler extends EventHandler
{
    void onPatientRequest(PatientRequestEvent event);
}
