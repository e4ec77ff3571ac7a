/* Stand-in for the EHR services of the portal (not available here): the CDA service (templates and XDS metadata binding). */
package com.lanbelor.ehr.base.plugin.cda.gwt.remoting.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaTemplateRq;

@RemoteServiceRelativePath("EhrRS_Cda")
public interface EhrRS_Cda extends RemoteService
{
    /**
     * Returns the CDA template of the requested type with its ${...} placeholders, the patient's
     * data filled in.
     */
    CdaCreationRsp createCDA(CdaTemplateRq request) throws Exception;

    /**
     * Derives the XDS metadata (submission set, one document entry) from a CDA document.
     */
    CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq request) throws Exception;

    public static class Util
    {
        private static EhrRS_CdaAsync instance;

        /**
         * Returns the shared instance of the async service.
         */
        public static EhrRS_CdaAsync getInstance()
        {
            if (instance == null)
            {
                instance = GWT.create(EhrRS_Cda.class);
            }
            return instance;
        }
    }
}
