/* Stand-in for the EHR services of the portal (not available here): the CDA service, async interface. */
package com.lanbelor.ehr.base.plugin.cda.gwt.remoting.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaTemplateRq;

public interface EhrRS_CdaAsync
{
    void createCDA(CdaTemplateRq request, AsyncCallback<CdaCreationRsp> callback);

    void getCdaMetadataBinding(CdaMetadataBindingRq request, AsyncCallback<CdaMetadataBindingRsp> callback);
}
