/* Stand-in for the portal framework (the host program, not available here): the portal's date picker (a plain gwt-material date picker). */
package com.lanbelor.gwt.material.date;

import gwt.material.design.client.ui.MaterialDatePicker;

public class SpiritMaterialDatePicker extends MaterialDatePicker
{
    public SpiritMaterialDatePicker()
    {
    }
}
