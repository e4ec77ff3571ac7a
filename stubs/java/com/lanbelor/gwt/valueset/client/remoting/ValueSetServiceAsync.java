/* Stand-in for the portal framework (the host program, not available here): the asynchronous side of ValueSetService. */
package com.lanbelor.gwt.valueset.client.remoting;

import java.util.ArrayList;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.valueset.model.impl.CodeImpl;

public interface ValueSetServiceAsync
{
    void getCodes(String oid, String lang, AsyncCallback<ArrayList<CodeImpl>> callback);
}
