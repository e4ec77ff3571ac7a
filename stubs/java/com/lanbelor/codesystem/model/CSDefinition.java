/* Stand-in for the terminology library of the portal (not available here): the code system catalogues. */
package com.lanbelor.codesystem.model;

public enum CSDefinition
{
    ELGACodes
}
