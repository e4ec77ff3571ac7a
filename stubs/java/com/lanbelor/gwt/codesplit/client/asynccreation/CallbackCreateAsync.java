/* Stand-in for the portal framework (the host program, not available here): the callback of an asynchronous (code split) creation. */
package com.lanbelor.gwt.codesplit.client.asynccreation;

public interface CallbackCreateAsync<T>
{
    void onSuccess(T result);

    void onFailure(Throwable caught);
}
