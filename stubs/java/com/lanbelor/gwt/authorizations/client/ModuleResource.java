/* Stand-in for the portal framework (the host program, not available here): the modules known to the authorization layer. */
package com.lanbelor.gwt.authorizations.client;

public enum ModuleResource
{
    MODULE_VACCINATION_SUBMIT("vaccination.submit"),
    MODULE_VACCINATION_IMPORT("vaccination.import");

    private final String name;

    private ModuleResource(String name)
    {
        this.name = name;
    }

    /** The stable id of the module (also its module id in the module manager). */
    public String getName()
    {
        return name;
    }
}
