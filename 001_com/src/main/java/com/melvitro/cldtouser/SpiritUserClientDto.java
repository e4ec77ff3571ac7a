/*
 * Holds the logged-in user's data as a serializable bean: name parts and uid as string arrays, a
 * login role and the login organisation, each read and written through a plain getter and setter
 * pair with no checks. A setter stores the given reference itself, so a caller who later changes
 * the array also changes what the getter returns.
 */
package com.melvitro.cldtouser;

import java.io.Serializable;

/**
 * The logged-in user. Name parts and uid are multi-valued (directory attributes); callers use the
 * first value.
 */
public class SpiritUserClientDto implements Serializable
{
    /**
     * A fixed serial version; changing it makes objects serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All fields stay null until set, so the getters return null, not an empty array.
     */
    private String[] title;
    private String[] givenName;
    private String[] surname;
    private String[] uid;
    private String loginRole;
    private SpiritOrganisationClientDto loginOrganisation;

    public SpiritUserClientDto()
    {
    }

    public String[] getTitle()
    {
        return title;
    }

    public void setTitle(String[] title)
    {
        this.title = title;
    }

    public String[] getGivenName()
    {
        return givenName;
    }

    public void setGivenName(String[] givenName)
    {
        this.givenName = givenName;
    }

    public String[] getSurname()
    {
        return surname;
    }

    public void setSurname(String[] surname)
    {
        this.surname = surname;
    }

    public String[] getUid()
    {
        return uid;
    }

    public void setUid(String[] uid)
    {
        this.uid = uid;
    }

    public String getLoginRole()
    {
        return loginRole;
    }

    public void setLoginRole(String loginRole)
    {
        this.loginRole = loginRole;
    }

    public SpiritOrganisationClientDto getLoginOrganisation()
    {
        return loginOrganisation;
    }

    public void setLoginOrganisation(SpiritOrganisationClientDto loginOrganisation)
    {
        this.loginOrganisation = loginOrganisation;
    }
}
