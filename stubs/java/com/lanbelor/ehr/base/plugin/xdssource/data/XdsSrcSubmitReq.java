/* Stand-in for the EHR services of the portal (not available here): request to store a new document (XDS provide and register). */
package com.lanbelor.ehr.base.plugin.xdssource.data;

import com.lanbelor.a2r2.common.ehr.A2R2AuditGroup;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

import java.io.Serializable;

public class XdsSrcSubmitReq implements Serializable
{
    private static final long serialVersionUID = 1L;

    private SourceSubmissionClientDto srcSubmission;
    /** The XDS source to store with, e.g. "eImpf". */
    private String xdsSource;
    private A2R2AuditGroup a2r2AuditGroup;
    private EhrPatientClientDto patient;

    public XdsSrcSubmitReq()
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

    public String getXdsSource()
    {
        return xdsSource;
    }

    public void setXdsSource(String xdsSource)
    {
        this.xdsSource = xdsSource;
    }

    public A2R2AuditGroup getA2R2AuditGroup()
    {
        return a2r2AuditGroup;
    }

    public void setA2R2AuditGroup(A2R2AuditGroup a2r2AuditGroup)
    {
        this.a2r2AuditGroup = a2r2AuditGroup;
    }

    public EhrPatientClientDto getPatient()
    {
        return patient;
    }

    public void setPatient(EhrPatientClientDto patient)
    {
        this.patient = patient;
    }
}
