/* Stand-in for the EHR services of the portal (not available here): the treatment-relationship (contacts) service, async interface. */
package com.lanbelor.ehr.base.plugin.trsclient.gwt.remoting.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientAddContactRq;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientListContactsRq;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientAddContactRsp;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientListContactsRsp;

public interface EhrRS_TrsClientAsync
{
    void listContactsGdaLastActive(TrsClientListContactsRq request, AsyncCallback<TrsClientListContactsRsp> callback);

    void addContactAmbulant(TrsClientAddContactRq request, AsyncCallback<TrsClientAddContactRsp> callback);
}
