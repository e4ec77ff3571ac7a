/*
 * Receiver for DocumentLifecycleEvent. The event's dispatch calls onDocumentLifecycle with that
 * event.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.document;

import com.google.gwt.event.shared.EventHandler;

public interface DocumentLifecycleEventHandler extends EventHandler
{
    void onDocumentLifecycle(DocumentLifecycleEvent event);
}
