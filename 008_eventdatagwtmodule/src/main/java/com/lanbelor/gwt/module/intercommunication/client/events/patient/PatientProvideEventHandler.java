/*
 * Receiver for PatientProvideEvent. The event's dispatch calls onPatientProvide with that event.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.patient;

import com.google.gwt.event.shared.EventHandler;

public interface PatientProvideEventHandler extends EventHandler
{
    void onPatientProvide(PatientProvideEvent event);
}
