package com.lanbelor.gwt.module.intercommunication.client.events.document;

import com.google.gwt.event.shared.GwtEvent;

/**
 * The documents of the selected patient have changed; whoever lists them searches again.
 */
public class DocumentReSearchEvent extends GwtEvent<DocumentReSearchEventHandler>
{
    public static final Type<DocumentReSearchEventHandler> TYPE = new Type<DocumentReSearchEventHandler>();

    public DocumentReSearchEvent()
    {
    }

    @Override
    public Type<DocumentReSearchEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(DocumentReSearchEventHandler handler)
    {
        handler.onDocumentReSearch(this);
    }
}
