/* Stand-in for the terminology library of the portal (not available here): one code of a value set. */
package com.lanbelor.valueset.model.interfaces;

public interface Code
{
    String getCode();

    String getDisplay();

    String getCodingScheme();

    /** The value of the named attribute, or null when the code has none. */
    String getAttrVal(String attrName);
}
