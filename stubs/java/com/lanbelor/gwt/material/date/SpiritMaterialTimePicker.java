/* Stand-in for the portal framework (the host program, not available here): the portal's time picker (a plain gwt-material time picker). */
package com.lanbelor.gwt.material.date;

import gwt.material.design.addins.client.timepicker.MaterialTimePicker;

public class SpiritMaterialTimePicker extends MaterialTimePicker
{
    public SpiritMaterialTimePicker()
    {
    }
}
