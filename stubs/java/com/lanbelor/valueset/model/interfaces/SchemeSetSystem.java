/* Stand-in for the terminology library of the portal (not available here): the value sets of one catalogue. */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.exception.CodeSystemException;

public interface SchemeSetSystem
{
    /** The value set with this OID; never null, an unknown OID throws. */
    SchemeSet schemeSetNN(String oid) throws CodeSystemException;
}
