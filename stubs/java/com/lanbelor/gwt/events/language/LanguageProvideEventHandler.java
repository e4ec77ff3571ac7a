/* Stand-in for the portal framework (the host program, not available here): the handler of LanguageProvideEvent. */
package com.lanbelor.gwt.events.language;

import com.google.gwt.event.shared.EventHandler;

public interface LanguageProvideEventHandler extends EventHandler
{
    void onLanguageProvide(LanguageProvideEvent event);
}
