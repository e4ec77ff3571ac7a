/* Stand-in for the EHR services of the portal (not available here): one audit record, its data as key/value pairs. */
package com.lanbelor.a2r2.common.ehr;

import java.util.HashMap;

public class A2R2AuditParameter extends HashMap<String, String>
{
    private static final long serialVersionUID = 1L;

    /** The audit event name, e.g. "A2R2-VACCINATIONADD-AUDIT". */
    private String auditEvent;

    public A2R2AuditParameter()
    {
    }

    public A2R2AuditParameter(String auditEvent)
    {
        this.auditEvent = auditEvent;
    }

}
