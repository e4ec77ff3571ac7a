/* Stand-in for the EHR services of the portal (not available here): the XDS metadata derived from a CDA document. */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

import java.io.Serializable;

public class CdaMetadataBindingRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    private SourceSubmissionClientDto srcSubmission;

    public CdaMetadataBindingRsp()
    {
    }

    public SourceSubmissionClientDto getSrcSubmission()
    {
        return srcSubmission;
    }

    public void setSrcSubmission(SourceSubmissionClientDto srcSubmission)
    {
        this.srcSubmission = srcSubmission;
    }
}
