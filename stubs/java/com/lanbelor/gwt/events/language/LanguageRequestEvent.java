/* Stand-in for the portal framework (the host program, not available here): a module asks the portal for the current language. */
package com.lanbelor.gwt.events.language;

import com.google.gwt.event.shared.GwtEvent;

public class LanguageRequestEvent extends GwtEvent<LanguageRequestEventHandler>
{
    public static final Type<LanguageRequestEventHandler> TYPE = new Type<LanguageRequestEventHandler>();

    private final Object requestSource;

    /**
     * @param source the requester; the answer is fired with it as source
     */
    public LanguageRequestEvent(Object source)
    {
        this.requestSource = source;
    }

    public Object getRequestSource()
    {
        return requestSource;
    }

    @Override
    public Type<LanguageRequestEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(LanguageRequestEventHandler handler)
    {
        handler.onLanguageRequest(this);
    }
}
