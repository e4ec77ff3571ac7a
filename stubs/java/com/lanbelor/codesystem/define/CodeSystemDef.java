/* Stand-in for the terminology library of the portal (not available here): the code system catalogue to read. */
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.model.CSDefinition;

public class CodeSystemDef
{
    /** Only ELGACodes exists here; the value sets all come from the one data file. */
    private final CSDefinition definition;

    public CodeSystemDef(CSDefinition definition)
    {
        this.definition = definition;
    }
}
