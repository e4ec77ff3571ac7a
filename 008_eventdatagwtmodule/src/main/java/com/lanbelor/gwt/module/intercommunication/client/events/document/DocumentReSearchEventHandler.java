/*
 * Receiver for DocumentReSearchEvent. The event's dispatch calls onDocumentReSearch on each
 * registered handler.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.document;

import com.google.gwt.event.shared.EventHandler;

public interface DocumentReSearchEventHandler extends EventHandler
{
    void onDocumentReSearch(DocumentReSearchEvent event);
}
