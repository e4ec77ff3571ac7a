/* Stand-in for the portal framework (the host program, not available here): the role mappings of the vaccination module. */
package com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VaccinationRoleMappings implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<VaccinationRoleMapping> vaccinationRoleMappings = new ArrayList<VaccinationRoleMapping>();

    public VaccinationRoleMappings()
    {
    }

    public List<VaccinationRoleMapping> getVaccinationRoleMappings()
    {
        return vaccinationRoleMappings;
    }

    public void setVaccinationRoleMappings(ArrayList<VaccinationRoleMapping> vaccinationRoleMappings)
    {
        this.vaccinationRoleMappings = vaccinationRoleMappings;
    }
}
