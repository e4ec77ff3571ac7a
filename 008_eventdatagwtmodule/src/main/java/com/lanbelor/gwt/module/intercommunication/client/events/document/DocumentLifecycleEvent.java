/*
 * Carries a document entry and a lifecycle code across a GWT event bus to each registered
 * DocumentLifecycleEventHandler. TYPE is the one shared key that handlers register under and that
 * getAssociatedType returns. dispatch hands the event to onDocumentLifecycle. The four constants
 * name the codes meant for the lifecycle argument. The constructor does not check either argument,
 * so any string or null passes through unchanged.
 */
package com.lanbelor.gwt.module.intercommunication.client.events.document;

import com.google.gwt.event.shared.GwtEvent;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

/**
 * Asks for a new version of a stored document. The lifecycle is the XDS association to create:
 * "APND", "RPLC", "XFRM" or "XFRM_RPLC".
 */
public class DocumentLifecycleEvent extends GwtEvent<DocumentLifecycleEventHandler>
{
    public static final Type<DocumentLifecycleEventHandler> TYPE = new Type<DocumentLifecycleEventHandler>();

    public static final String APPEND = "APND";
    public static final String REPLACE = "RPLC";
    public static final String TRANSFORM = "XFRM";
    public static final String TRANSFORM_REPLACE = "XFRM_RPLC";

    private final DocumentClientDto document;
    private final String lifecycle;

    public DocumentLifecycleEvent(DocumentClientDto document, String lifecycle)
    {
        this.document = document;
        this.lifecycle = lifecycle;
    }

    public DocumentClientDto getDocument()
    {
        return document;
    }

    public String getLifecycle()
    {
        return lifecycle;
    }

    @Override
    public Type<DocumentLifecycleEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(DocumentLifecycleEventHandler handler)
    {
        handler.onDocumentLifecycle(this);
    }
}
