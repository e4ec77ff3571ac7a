/* Stand-in for the portal framework (the host program, not available here): a language with its texts. */
package com.lanbelor.gwt.events.language;

public interface LanguageEvent
{
    LanguageProperties getLanguageProperties();

    String getLanguageCode();
}
