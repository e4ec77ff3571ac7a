/* Stand-in for the terminology library of the portal (not available here): one value set. */
package com.lanbelor.valueset.model.interfaces;

import java.util.List;

public interface SchemeSet
{
    /** The codes of the value set, in the order of the data. */
    List<Code> getCodes();
}
