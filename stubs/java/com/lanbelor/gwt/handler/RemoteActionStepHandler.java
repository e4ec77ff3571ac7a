/* Stand-in for the portal framework (the host program, not available here): the handler of a remote action step. */
package com.lanbelor.gwt.handler;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface RemoteActionStepHandler
{
    void execute(AsyncCallback<Boolean> callback);
}
