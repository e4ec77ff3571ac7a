package com.melvitro.cldto.base.shared;

/**
 * Conversions of the boolean DTO values between boolean, int 0/1, Boolean and "true"/"false". A
 * null input stays null where the result is a Boolean and counts as false otherwise.
 */
public class DtoUtil
{
    /**
     * Reads a 0/1 value: a Boolean as it is, a number as true unless it is 0, a text as true when it
     * is "1" or "true" (any case).
     *
     * @return the Boolean, or null for null
     */
    public static Boolean getBigBoolean01(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof Number)
        {
            return Boolean.valueOf(((Number) value).intValue() != 0);
        }
        String text = value.toString().trim();
        return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
    }

    /**
     * Reads a "true"/"false" value: a Boolean as it is, a text as true when it is "true" (any case).
     *
     * @return the Boolean, or null for null
     */
    public static Boolean getBigBooleanTrueFalse(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString().trim().equalsIgnoreCase("true"));
    }

    /**
     * @return the 0/1 value (see getBigBoolean01) as boolean; null is false
     */
    public static boolean toBoolean01(Object value)
    {
        return Boolean.TRUE.equals(getBigBoolean01(value));
    }

    /**
     * @return the 0/1 value (see getBigBoolean01) as 1 or 0; null is 0
     */
    public static int getIntBoolean01(Object value)
    {
        return toBoolean01(value) ? 1 : 0;
    }

    public static Boolean getBigBoolean(boolean value)
    {
        return Boolean.valueOf(value);
    }

    /**
     * @return true unless value is 0
     */
    public static Boolean getBigBoolean(int value)
    {
        return Boolean.valueOf(value != 0);
    }
}
