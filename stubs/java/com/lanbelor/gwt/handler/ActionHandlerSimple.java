/* Stand-in for the portal framework (the host program, not available here): a handler without arguments. */
package com.lanbelor.gwt.handler;

public interface ActionHandlerSimple
{
    void onAction();
}
