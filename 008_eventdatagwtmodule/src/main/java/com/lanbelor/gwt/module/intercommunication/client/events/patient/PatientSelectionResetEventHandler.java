/*
 * Receiver for PatientSelectionResetEvent. The event's dispatch calls onPatientSelectionReset with
 * that event.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.EventHandler;

public interface PatientSelectionResetEventHandler extends EventHandler
{
    void onPatientSelectionReset(PatientSelectionResetEvent event);
}
