/*
 * Receiver for PatientSelectionEvent. The event's dispatch calls onPatientSelection with that
 * event.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.EventHandler;

public interface PatientSelectionEventHandler extends EventHandler
{
    void onPatientSelection(PatientSelectionEvent event);
}
