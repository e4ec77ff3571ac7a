/* Stand-in for the EHR services of the portal (not available here): the audit records sent with a submission. */
package com.lanbelor.a2r2.common.ehr;

import java.io.Serializable;
import java.util.ArrayList;

public class A2R2AuditGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<A2R2AuditParameter> a2r2AuditParameters = new ArrayList<A2R2AuditParameter>();

    public A2R2AuditGroup()
    {
    }

    public void addA2R2AuditParameter(A2R2AuditParameter parameter)
    {
        a2r2AuditParameters.add(parameter);
    }

}
