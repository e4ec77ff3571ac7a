/* Stand-in for the EHR services of the portal (not available here): request to derive the XDS metadata of a CDA document. */
package com.lanbelor.ehr.base.plugin.cda.data;

import java.io.Serializable;

public class CdaMetadataBindingRq implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String cdaString;

    public CdaMetadataBindingRq()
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
