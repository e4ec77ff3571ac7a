/*
 * Describes one XDS document entry as it moves between client and server: ids, MIME type, title,
 * description, creation time, status, four classification codes, author entries and the raw
 * content bytes. All fields are plain references set through setters with no checks or copies, so
 * a caller that later changes the byte array or the author list also changes this entry. The
 * author list is the only field created up front. Every other field starts null and may stay null,
 * and readers such as SourceSubmissionClientDto.toString check for null before using them.
 */
package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An XDS document entry: its metadata and, when it is to be stored, its content.
 */
public class DocumentClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The document id in the form "root^extension". */
    private String uniqueId;
    private String setId;
    private String mimeType;
    /** URL that loads the stored document. */
    private String loaderUri;
    /** The XDS source (consumer) the document was found with, e.g. "eImpf". */
    private String usedXdsCons;
    /** The title. */
    private String name;
    private String description;
    /** HL7 TS, yyyyMMddHHmmss. */
    private String creationTime;
    /** The entry status, e.g. "Approved" or "Deprecated". */
    private String status;
    /**
     * Null is allowed. SourceSubmissionClientDto.toString logs only the array's length, and logs 0
     * when it is null.
     */
    private byte[] bytes;
    /**
     * Each of the four classifications may be null. A reader must check for null before calling
     * getNodeRepresentation or getValue on it.
     */
    private IHEClassificationClientDto classCode;
    private IHEClassificationClientDto formatCode;
    private IHEClassificationClientDto healthcareFacilityCode;
    private IHEClassificationClientDto practiceSettingCode;
    /**
     * Created empty so that getAuthor().add works without a null check. A new entry needs no
     * setter call first.
     */
    private ArrayList<AuthorMetadataClientDto> author = new ArrayList<AuthorMetadataClientDto>();

    public DocumentClientDto()
    {
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public String getSetId()
    {
        return setId;
    }

    public void setSetId(String setId)
    {
        this.setId = setId;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getLoaderUri()
    {
        return loaderUri;
    }

    public void setLoaderUri(String loaderUri)
    {
        this.loaderUri = loaderUri;
    }

    public String getUsedXdsCons()
    {
        return usedXdsCons;
    }

    public void setUsedXdsCons(String usedXdsCons)
    {
        this.usedXdsCons = usedXdsCons;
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

    public String getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(String creationTime)
    {
        this.creationTime = creationTime;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the document
     * content.
     */
    public byte[] getBytes()
    {
        return bytes;
    }

    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public IHEClassificationClientDto getClassCode()
    {
        return classCode;
    }

    public void setClassCode(IHEClassificationClientDto classCode)
    {
        this.classCode = classCode;
    }

    public IHEClassificationClientDto getFormatCode()
    {
        return formatCode;
    }

    public void setFormatCode(IHEClassificationClientDto formatCode)
    {
        this.formatCode = formatCode;
    }

    public IHEClassificationClientDto getHealthcareFacilityCode()
    {
        return healthcareFacilityCode;
    }

    public void setHealthcareFacilityCode(IHEClassificationClientDto healthcareFacilityCode)
    {
        this.healthcareFacilityCode = healthcareFacilityCode;
    }

    public IHEClassificationClientDto getPracticeSettingCode()
    {
        return practiceSettingCode;
    }

    public void setPracticeSettingCode(IHEClassificationClientDto practiceSettingCode)
    {
        this.practiceSettingCode = practiceSettingCode;
    }

    /**
     * Returns the live list, so entries added through it belong to this document.
     */
    public ArrayList<AuthorMetadataClientDto> getAuthor()
    {
        return author;
    }

    /**
     * Replaces the list reference instead of copying entries. Passing null makes getAuthor return
     * null afterwards.
     */
    public void setAuthor(ArrayList<AuthorMetadataClientDto> author)
    {
        this.author = author;
    }
}
