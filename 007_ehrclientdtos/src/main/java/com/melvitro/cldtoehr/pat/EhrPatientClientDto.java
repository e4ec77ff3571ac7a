/*
 * Carries one patient: a list of identifiers, each an ID with its domain, plus name, birth date
 * and sex as plain strings. Nothing is validated or copied. Every field starts null, including the
 * identifier list, and the setters store the given references as they are. The public no-argument
 * constructor and Serializable let the object cross GWT RPC and travel inside events.
 */
package com.melvitro.cldtoehr.pat;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A patient with his identifiers and demographic data.
 */
public class EhrPatientClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Null until setPid is called, so a caller that wants to add identifiers must first set a
     * list; the list fields in the xds package are created up front instead.
     */
    private ArrayList<EhrPIDClientDto> pid;
    private String familyName;
    private String givenName;
    /** HL7 date, yyyy up to yyyyMMddHHmmss. */
    private String birthdate;
    /** Administrative gender code, "F", "M" or "UN". */
    private String sex;

    public EhrPatientClientDto()
    {
    }

    /**
     * Returns the stored list itself, so a change made through it changes this patient.
     */
    public ArrayList<EhrPIDClientDto> getPid()
    {
        return pid;
    }

    public void setPid(ArrayList<EhrPIDClientDto> pid)
    {
        this.pid = pid;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    public void setFamilyName(String familyName)
    {
        this.familyName = familyName;
    }

    public String getGivenName()
    {
        return givenName;
    }

    public void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }

    public String getBirthdate()
    {
        return birthdate;
    }

    public void setBirthdate(String birthdate)
    {
        this.birthdate = birthdate;
    }

    public String getSex()
    {
        return sex;
    }

    public void setSex(String sex)
    {
        this.sex = sex;
    }
}
