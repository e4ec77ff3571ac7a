/* Stand-in for the portal framework (the host program, not available here): the base of every module configuration. */
package com.lanbelor.gwt.module.clientconfiguration.base;

import java.io.Serializable;

public class SpiritGwtApplicationModuleConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    public SpiritGwtApplicationModuleConfig()
    {
    }
}
