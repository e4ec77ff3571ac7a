/* Stand-in for the EHR services of the portal (not available here): the PDQ patient query. */
package com.lanbelor.ehr.base.plugin.pdqconsumer.gwt.remoting.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;

@RemoteServiceRelativePath("EhrRS_Pdq")
public interface EhrRS_Pdq extends RemoteService
{
    /**
     * Returns the patients that match the request data.
     */
    EhrPatientRsp queryForPatients(EhrPatientRq request) throws Exception;

    public static class Util
    {
        private static EhrRS_PdqAsync instance;

        /**
         * Returns the shared instance of the async service.
         */
        public static EhrRS_PdqAsync getInstance()
        {
            if (instance == null)
            {
                instance = GWT.create(EhrRS_Pdq.class);
            }
            return instance;
        }
    }
}
