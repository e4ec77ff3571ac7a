/* Stand-in for the EHR services of the portal (not available here): the XDS document source, async interface. */
package com.lanbelor.ehr.base.plugin.xdssource.gwt.remoting.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcApRpReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitRsp;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

import java.util.ArrayList;

public interface EhrRS_XdsSourceAsync
{
    void submit(XdsSrcSubmitReq request, AsyncCallback<XdsSrcSubmitRsp> callback);

    void append(XdsSrcApRpReq request, AsyncCallback<XdsSrcSubmitRsp> callback);

    void replace(XdsSrcApRpReq request, AsyncCallback<XdsSrcSubmitRsp> callback);

    void transform(XdsSrcApRpReq request, AsyncCallback<XdsSrcSubmitRsp> callback);

    void transformAndReplace(XdsSrcApRpReq request, AsyncCallback<XdsSrcSubmitRsp> callback);

    void listDocuments(EhrPatientClientDto patient, AsyncCallback<ArrayList<DocumentClientDto>> callback);
}
