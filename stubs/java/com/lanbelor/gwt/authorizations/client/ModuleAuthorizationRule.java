/* Stand-in for the portal framework (the host program, not available here): the access rules of a module. */
package com.lanbelor.gwt.authorizations.client;

public enum ModuleAuthorizationRule
{
    ACCESS_MODULE_UNRESTRICTED
}
