/* Stand-in for the EHR services of the portal (not available here): the answer to an added contact. */
package com.lanbelor.ehr.base.plugin.trsclient.response;

import java.io.Serializable;

public class TrsClientAddContactRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    public TrsClientAddContactRsp()
    {
    }
}
