/* Stand-in for the portal framework (the host program, not available here): the handler of LanguageRequestEvent. */
package com.lanbelor.gwt.events.language;

import com.google.gwt.event.shared.EventHandler;

public interface LanguageRequestEventHandler extends EventHandler
{
    void onLanguageRequest(LanguageRequestEvent event);
}
