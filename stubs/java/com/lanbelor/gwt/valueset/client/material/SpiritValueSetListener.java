/* Stand-in for the portal framework (the host program, not available here): told when a value-set combo box has loaded its codes. */
package com.lanbelor.gwt.valueset.client.material;

import java.util.List;

import com.lanbelor.valueset.model.interfaces.Code;

public interface SpiritValueSetListener
{
    /** Called after each load with the loaded (filtered) codes; the items are filled already. */
    void onInitializationFinished(List<Code> result);
}
