/* Stand-in for the portal framework (the host program, not available here): the portal's back button. */
package com.lanbelor.gwt.material.navigation.button;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialButton;

public class SpiritMaterialButtonBack extends MaterialButton
{
    public SpiritMaterialButtonBack()
    {
        super("Zur\u00fcck", IconType.ARROW_BACK);
    }
}
