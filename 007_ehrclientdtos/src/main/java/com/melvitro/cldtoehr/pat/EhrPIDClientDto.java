/*
 * Holds one patient identifier: the ID string plus the domain that names its assigning authority,
 * so the same ID value can be told apart across domains. Both fields start null and the setters
 * store what they are given without checks.
 */
package com.melvitro.cldtoehr.pat;

import java.io.Serializable;

/**
 * One identifier of a patient within its domain.
 */
public class EhrPIDClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String patientID;
    private EhrDomainClientDto domain;

    public EhrPIDClientDto()
    {
    }

    public String getPatientID()
    {
        return patientID;
    }

    public void setPatientID(String patientID)
    {
        this.patientID = patientID;
    }

    public EhrDomainClientDto getDomain()
    {
        return domain;
    }

    public void setDomain(EhrDomainClientDto domain)
    {
        this.domain = domain;
    }
}
