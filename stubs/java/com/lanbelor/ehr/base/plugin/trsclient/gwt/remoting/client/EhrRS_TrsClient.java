/* Stand-in for the EHR services of the portal (not available here): the treatment-relationship (contacts) service. */
package com.lanbelor.ehr.base.plugin.trsclient.gwt.remoting.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientAddContactRq;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientListContactsRq;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientAddContactRsp;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientListContactsRsp;

@RemoteServiceRelativePath("EhrRS_TrsClient")
public interface EhrRS_TrsClient extends RemoteService
{
    /**
     * Lists the patient's contacts with the logged-in organisation (GDA), the last active first.
     */
    TrsClientListContactsRsp listContactsGdaLastActive(TrsClientListContactsRq request) throws Exception;

    /**
     * Creates an ambulant contact of the patient with the logged-in organisation.
     */
    TrsClientAddContactRsp addContactAmbulant(TrsClientAddContactRq request) throws Exception;

    public static class Util
    {
        private static EhrRS_TrsClientAsync instance;

        /**
         * Returns the shared instance of the async service.
         */
        public static EhrRS_TrsClientAsync getInstance()
        {
            if (instance == null)
            {
                instance = GWT.create(EhrRS_TrsClient.class);
            }
            return instance;
        }
    }
}
