/* Stand-in for the portal framework (the host program, not available here): the value-set RPC service of the portal. */
package com.lanbelor.gwt.valueset.client.remoting;

import java.util.ArrayList;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.lanbelor.valueset.model.impl.CodeImpl;

@RemoteServiceRelativePath("ValueSetService")
public interface ValueSetService extends RemoteService
{
    /** The codes of the value set with this OID, with their attributes, in the order of the data. */
    ArrayList<CodeImpl> getCodes(String oid, String lang) throws Exception;

    public static class Util
    {
        private static ValueSetServiceAsync instance;

        public static ValueSetServiceAsync getInstance()
        {
            if (instance == null)
            {
                instance = GWT.create(ValueSetService.class);
            }
            return instance;
        }
    }
}
