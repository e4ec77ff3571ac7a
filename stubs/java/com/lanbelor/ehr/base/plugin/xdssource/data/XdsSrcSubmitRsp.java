/* Stand-in for the EHR services of the portal (not available here): the result of storing a document. */
package com.lanbelor.ehr.base.plugin.xdssource.data;

import java.io.Serializable;

public class XdsSrcSubmitRsp implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The unique id ("root^extension") of the stored document. */
    private String uniqueId;

    public XdsSrcSubmitRsp()
    {
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }
}
