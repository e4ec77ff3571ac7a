/* Stand-in for the EHR services of the portal (not available here): the created CDA template. */
package com.lanbelor.ehr.base.plugin.cda.data;

import java.io.Serializable;

public class CdaCreationRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The CDA document with its ${...} placeholders. */
    private String cdaString;

    public CdaCreationRsp()
    {
    }

    public String getCdaString()
    {
        return cdaString;
    }

    public void setCdaString(String cdaString)
    {
        this.cdaString = cdaString;
    }
}
