/*
 * Describes one field: its length in frame characters, how FieldParser decodes it, a spare type
 * used when the parse type is changeable, and a derived init code. equals and hashCode use only
 * length and parse type, so two specs that differ only in spare type or init code are equal and
 * hash alike.
 */
package com.calrovia.ble.frame.field;

public class FieldSpec implements DataStructure
{
    /**
     * Weights used by computeInitCode.
     */
    public static final long  LENGTH_MUTIPLE     = 7;
    public static final long  PARSE_TYPE_MUTIPLE = 19;

    /**
     * A negative length makes FieldParser read to the end of the frame.
     */
    private int                length;
    private int                parseType;
    private int                spareType;
    // 一次性校验初始化信息
    private long               initCode;

    /**
     * Zero length means FieldLayout.addField will reject this spec.
     */
    public FieldSpec()
    {
        this.length = 0;
        this.parseType = 0;
        this.spareType = 0;
        this.initCode = 0;
    }

    /**
     * spareType stays 0 here. Set it later with setSpareType or FieldLayout.setFieldSpareType.
     */
    public FieldSpec(int length, int parseType)
    {
        this.length = length;
        this.parseType = parseType;
        this.initCode = computeInitCode(length, parseType);
    }

    /**
     * Sum of the squares of the weighted length and parse type: (4, 2) gives 28*28 + 38*38 = 2228.
     * A negative length is treated as 1 and negates the result, so (-1, 1) gives -410.
     */
    public static long computeInitCode(int length, int parseType)
    {
        long sign = 1;
        if (length < 0)
        {
            sign = -1;
            length = 1;
        }
        long lengthCode = length * LENGTH_MUTIPLE;
        long typeCode = parseType * PARSE_TYPE_MUTIPLE;
        return sign * (lengthCode * lengthCode + typeCode * typeCode);
    }

    public int getLength()
    {
        return length;
    }

    public void setSpareType(int spareType)
    {
        this.spareType = spareType;
    }

    public int getParseType()
    {
        return parseType;
    }

    public int getSpareType()
    {
        return spareType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FieldSpec other = (FieldSpec) obj;
        if (length != other.length)
            return false;
        if (parseType != other.parseType)
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        int i = 31;
        int j = 1;
        j = i * j + length;
        j = i * j + parseType;
        return j;
    }

    @Override
    public String toString()
    {
        return "DataStructureSingle [length=" + length + ", parseType="
                + parseType + ", spareType=" + spareType
                + ", initCode=" + initCode + "]";
    }
}
