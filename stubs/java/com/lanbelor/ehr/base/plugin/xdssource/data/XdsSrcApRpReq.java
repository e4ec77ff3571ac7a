/* Stand-in for the EHR services of the portal (not available here): request to store a new version of a document (append, replace, transform). */
package com.lanbelor.ehr.base.plugin.xdssource.data;

import com.melvitro.cldtoehr.xds.DocumentClientDto;

public class XdsSrcApRpReq extends XdsSrcSubmitReq
{
    private static final long serialVersionUID = 1L;

    /** The stored document the new one relates to. */
    private DocumentClientDto oldDocument;

    public XdsSrcApRpReq()
    {
    }

    public DocumentClientDto getOldDocument()
    {
        return oldDocument;
    }

    public void setOldDocument(DocumentClientDto oldDocument)
    {
        this.oldDocument = oldDocument;
    }
}
