/* Stand-in for the portal framework (the host program, not available here): the texts of one language, by key. */
package com.lanbelor.gwt.events.language;

import java.util.HashMap;
import java.util.Map;

public class LanguageProperties
{
    /** The texts of the language the portal shows now; set by the portal. */
    private static LanguageProperties current;

    private final Map<String, String> texts;

    public LanguageProperties(Map<String, String> texts)
    {
        this.texts = new HashMap<String, String>(texts);
    }

    /** The text of the key, or the key itself when there is none. */
    public String getString(String key)
    {
        String text = texts.get(key);
        return text != null ? text : key;
    }

    /** The texts of the current language, or null before the portal set them. */
    public static LanguageProperties getCurrent()
    {
        return current;
    }

    public static void setCurrent(LanguageProperties properties)
    {
        current = properties;
    }
}
