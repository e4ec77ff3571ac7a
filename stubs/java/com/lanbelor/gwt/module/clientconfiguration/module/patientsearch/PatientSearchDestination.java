/* Stand-in for the portal framework (the host program, not available here): where a patient was found. */
package com.lanbelor.gwt.module.clientconfiguration.module.patientsearch;

import java.io.Serializable;

public class PatientSearchDestination implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean contextElga;

    public PatientSearchDestination()
    {
    }

    public PatientSearchDestination(String name, boolean contextElga)
    {
        this.name = name;
        this.contextElga = contextElga;
    }

    public String getName()
    {
        return name;
    }

    public boolean isContextElga()
    {
        return contextElga;
    }
}
