/* Stand-in for the portal framework (the host program, not available here): a callback with three results. */
package com.lanbelor.gwt.callback;

public interface AsyncCallbackThreeTypes<A, B, C>
{
    void onSuccess(A a, B b, C c);

    void onFailure(Throwable caught);
}
