package com.melvitro.cldto.base;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of the client DTOs. A subclass keeps its field values in the positional array values, one
 * slot per index constant, and flags changed slots in the parallel array modified (1 = changed).
 * Values that have no slot are kept as additional data under a string key.
 */
public abstract class ClientDtoBase implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected Object[] values;
    protected byte[] modified;
    protected Object[] childsParents;
    protected int childEndIndex;
    protected int dtoDictIndex;
    protected int dtoGroupIndex;
    protected HashMap<String, Object> additionalData = new HashMap<String, Object>();

    public ClientDtoBase()
    {
    }

    public Object[] getValues()
    {
        return values;
    }

    public byte[] getModified()
    {
        return modified;
    }

    public Object[] getChildsParents()
    {
        return childsParents;
    }

    public int getChildEndIndex()
    {
        return childEndIndex;
    }

    public int getDtoDictIndex()
    {
        return dtoDictIndex;
    }

    /**
     * Flags every slot of modified as changed (1) or unchanged (0).
     */
    public void setAllModifiedFields(boolean isModified)
    {
        byte flag = (byte) (isModified ? 1 : 0);
        for (int i = 0; i < modified.length; i++)
        {
            modified[i] = flag;
        }
    }

    /**
     * Keeps value under key, replacing an earlier value of the same key.
     */
    public void addAdditionalData(String key, Object value)
    {
        additionalData.put(key, value);
    }

    /**
     * @return the value kept under key, or null if there is none
     */
    public Object getAdditionalData(String key)
    {
        return additionalData.get(key);
    }
}
