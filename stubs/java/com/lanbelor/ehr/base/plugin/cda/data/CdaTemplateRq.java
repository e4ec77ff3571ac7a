/* Stand-in for the EHR services of the portal (not available here): request for a CDA template. */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.Serializable;

public class CdaTemplateRq implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The template name (module config vaccinationTemplate). */
    private String cdaType;
    private EhrPatientClientDto patient;
    private String creatorPersonTitle;
    private String creatorPersonName;
    private String creatorPersonSurname;

    public CdaTemplateRq()
    {
    }

    public String getCdaType()
    {
        return cdaType;
    }

    public void setCdaType(String cdaType)
    {
        this.cdaType = cdaType;
    }

    public EhrPatientClientDto getPatient()
    {
        return patient;
    }

    public void setPatient(EhrPatientClientDto patient)
    {
        this.patient = patient;
    }

    public String getCreatorPersonTitle()
    {
        return creatorPersonTitle;
    }

    public void setCreatorPersonTitle(String creatorPersonTitle)
    {
        this.creatorPersonTitle = creatorPersonTitle;
    }

    public String getCreatorPersonName()
    {
        return creatorPersonName;
    }

    public void setCreatorPersonName(String creatorPersonName)
    {
        this.creatorPersonName = creatorPersonName;
    }

    public String getCreatorPersonSurname()
    {
        return creatorPersonSurname;
    }

    public void setCreatorPersonSurname(String creatorPersonSurname)
    {
        this.creatorPersonSurname = creatorPersonSurname;
    }
}
