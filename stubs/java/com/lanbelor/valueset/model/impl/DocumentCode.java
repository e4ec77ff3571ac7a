/* Stand-in for the terminology library of the portal (not available here): a document metadata code of the module config. */
package com.lanbelor.valueset.model.impl;

public class DocumentCode extends CodeImpl
{
    private static final long serialVersionUID = 1L;

    public DocumentCode()
    {
    }

    public DocumentCode(String code, String display, String codingScheme)
    {
        super(code, display, codingScheme);
    }
}
