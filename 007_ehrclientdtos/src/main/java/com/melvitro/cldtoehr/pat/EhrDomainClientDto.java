package com.melvitro.cldtoehr.pat;

import java.io.Serializable;

/**
 * The assigning authority of a patient identifier, e.g. "1.2.40.0.10.1.4.3.1" for the SVNR.
 */
public class EhrDomainClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String authUniversalID;

    public EhrDomainClientDto()
    {
    }

    public String getAuthUniversalID()
    {
        return authUniversalID;
    }

    public void setAuthUniversalID(String authUniversalID)
    {
        this.authUniversalID = authUniversalID;
    }
}
