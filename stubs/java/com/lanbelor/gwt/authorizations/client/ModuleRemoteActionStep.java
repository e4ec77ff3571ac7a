/* Stand-in for the portal framework (the host program, not available here): the remote action steps a module can serve. */
package com.lanbelor.gwt.authorizations.client;

public enum ModuleRemoteActionStep
{
    SUBMIT_VACCINATION
}
