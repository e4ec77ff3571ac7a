/*
 * Holds the metadata of one XDS submission set: name, description and a content type code. Fields
 * start null and the setters store the given references unchecked.
 * SourceSubmissionClientDto.toString reads only the name, and only when the set itself is
 * non-null.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;

/**
 * The metadata of an XDS submission set.
 */
public class SubmissionSetClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private IHEClassificationClientDto contentTypeCode;

    public SubmissionSetClientDto()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public IHEClassificationClientDto getContentTypeCode()
    {
        return contentTypeCode;
    }

    public void setContentTypeCode(IHEClassificationClientDto contentTypeCode)
    {
        this.contentTypeCode = contentTypeCode;
    }
}
