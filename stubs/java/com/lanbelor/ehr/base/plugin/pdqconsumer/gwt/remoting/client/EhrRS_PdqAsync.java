/* Stand-in for the EHR services of the portal (not available here): the PDQ patient query, async interface. */
package com.lanbelor.ehr.base.plugin.pdqconsumer.gwt.remoting.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;

public interface EhrRS_PdqAsync
{
    void queryForPatients(EhrPatientRq request, AsyncCallback<EhrPatientRsp> callback);
}
