/* Stand-in for the portal framework (the host program, not available here): the portal's collapsible item; expand() and collapse() (inherited) open and close its body. */
package com.lanbelor.gwt.material.collapsible;

import gwt.material.design.client.ui.MaterialCollapsibleItem;

public class SpiritMaterialCollapsibleItem extends MaterialCollapsibleItem
{
    public SpiritMaterialCollapsibleItem()
    {
    }
}
