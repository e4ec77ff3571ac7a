/* Stand-in for the portal framework (the host program, not available here): the portal's text box (a plain gwt-material text box). */
package com.lanbelor.gwt.material.textbox;

import gwt.material.design.client.ui.MaterialTextBox;

public class SpiritMaterialTextBox extends MaterialTextBox
{
    public SpiritMaterialTextBox()
    {
    }
}
