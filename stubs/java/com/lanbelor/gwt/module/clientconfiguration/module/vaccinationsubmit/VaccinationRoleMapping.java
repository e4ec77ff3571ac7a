/* Stand-in for the portal framework (the host program, not available here): maps a login role to a vaccination performer role. */
package com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit;

import java.io.Serializable;

public class VaccinationRoleMapping implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String title;
    private String role;
    private String vaccinationRole;

    public VaccinationRoleMapping()
    {
    }

    /**
     * @param title the title of the mapping
     * @param role a login role of the user
     * @param vaccinationRole a code of value set 1.2.40.0.34.6.0.10.11
     */
    public VaccinationRoleMapping(String title, String role, String vaccinationRole)
    {
        this.title = title;
        this.role = role;
        this.vaccinationRole = vaccinationRole;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getRole()
    {
        return role;
    }

    public String getVaccinationRole()
    {
        return vaccinationRole;
    }

}
