/* Stand-in for the terminology library of the portal (not available here): a code with its attributes. */
package com.lanbelor.valueset.model.impl;

import java.io.Serializable;
import java.util.HashMap;

import com.lanbelor.valueset.model.interfaces.Code;

public class CodeImpl implements Code, Serializable
{
    private static final long serialVersionUID = 1L;

    private String code;
    private String display;
    private String codingScheme;
    private HashMap<String, String> attributes = new HashMap<String, String>();

    public CodeImpl()
    {
    }

    public CodeImpl(String code, String display, String codingScheme)
    {
        this.code = code;
        this.display = display;
        this.codingScheme = codingScheme;
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public String getDisplay()
    {
        return display;
    }

    @Override
    public String getCodingScheme()
    {
        return codingScheme;
    }

    @Override
    public String getAttrVal(String attrName)
    {
        return attributes.get(attrName);
    }

    public void setAttrVal(String attrName, String value)
    {
        attributes.put(attrName, value);
    }
}
