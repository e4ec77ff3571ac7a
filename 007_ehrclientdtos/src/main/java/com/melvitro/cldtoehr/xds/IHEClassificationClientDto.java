/*
 * Holds one XDS classification as three plain values: the code, its display name and an array of
 * coding scheme names. The array allows more than one scheme. It is stored and returned as the
 * same array, and nothing requires it to be non-null or non-empty.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;

/**
 * An XDS classification: the code (node representation), its display name (value) and its coding
 * scheme(s).
 */
public class IHEClassificationClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String nodeRepresentation;
    private String value;
    private String[] schema;

    public IHEClassificationClientDto()
    {
    }

    public String getNodeRepresentation()
    {
        return nodeRepresentation;
    }

    public void setNodeRepresentation(String nodeRepresentation)
    {
        this.nodeRepresentation = nodeRepresentation;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String[] getSchema()
    {
        return schema;
    }

    public void setSchema(String[] schema)
    {
        this.schema = schema;
    }
}
