/* Stand-in for the EHR services of the portal (not available here): the XDS document source (store, new versions, list). */
package com.lanbelor.ehr.base.plugin.xdssource.gwt.remoting.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcApRpReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitRsp;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

import java.util.ArrayList;

@RemoteServiceRelativePath("EhrRS_XdsSource")
public interface EhrRS_XdsSource extends RemoteService
{
    /** Stores a new document. */
    XdsSrcSubmitRsp submit(XdsSrcSubmitReq request) throws Exception;

    /** Stores an addendum to the old document (APND). */
    XdsSrcSubmitRsp append(XdsSrcApRpReq request) throws Exception;

    /** Stores a replacement of the old document, which becomes deprecated (RPLC). */
    XdsSrcSubmitRsp replace(XdsSrcApRpReq request) throws Exception;

    /** Stores a transformation of the old document (XFRM). */
    XdsSrcSubmitRsp transform(XdsSrcApRpReq request) throws Exception;

    /** Stores a transformation that replaces the old document (XFRM_RPLC). */
    XdsSrcSubmitRsp transformAndReplace(XdsSrcApRpReq request) throws Exception;

    /** Lists the stored documents of the patient (for the portal page). */
    ArrayList<DocumentClientDto> listDocuments(EhrPatientClientDto patient) throws Exception;

    public static class Util
    {
        private static EhrRS_XdsSourceAsync instance;

        /**
         * Returns the shared instance of the async service.
         */
        public static EhrRS_XdsSourceAsync getInstance()
        {
            if (instance == null)
            {
                instance = GWT.create(EhrRS_XdsSource.class);
            }
            return instance;
        }
    }
}
