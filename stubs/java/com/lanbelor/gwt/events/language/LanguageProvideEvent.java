/* Stand-in for the portal framework (the host program, not available here): the portal's answer to a LanguageRequestEvent. */
package com.lanbelor.gwt.events.language;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired by the portal with the requester as source (EventBus.fireEventFromSource), because the
 * presenters listen with addHandlerToSource.
 */
public class LanguageProvideEvent extends GwtEvent<LanguageProvideEventHandler> implements LanguageEvent
{
    public static final Type<LanguageProvideEventHandler> TYPE = new Type<LanguageProvideEventHandler>();

    private final String languageCode;
    private final LanguageProperties languageProperties;

    public LanguageProvideEvent(String languageCode, LanguageProperties languageProperties)
    {
        this.languageCode = languageCode;
        this.languageProperties = languageProperties;
    }

    @Override
    public String getLanguageCode()
    {
        return languageCode;
    }

    @Override
    public LanguageProperties getLanguageProperties()
    {
        return languageProperties;
    }

    @Override
    public Type<LanguageProvideEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(LanguageProvideEventHandler handler)
    {
        handler.onLanguageProvide(this);
    }
}
