package com.calrovia.ble.frame.field;

public class FieldSpec implements DataStructure
{
    public static final long  LENGTH_MUTIPLE     = 7;
    public static final long  PARSE_TYPE_MUTIPLE = 19;

    private int                length;
    private int                parseType;
    private int                spareType;
    // 一次性校验初始化信息
    private long               initCode;

    public FieldSpec()
    {
        this.length = 0;
        this.parseType = 0;
        this.spareType = 0;
        this.initCode = 0;
    }

    public FieldSpec(int length, int parseType)
    {
        this.length = length;
        this.parseType = parseType;
        this.initCode = computeInitCode(length, parseType);
    }

    public static long computeInitCode(int paramInt1, int paramInt2)
    {
        long i = 1;
        if (paramInt1 < 0)
        {
            i = -1;
            paramInt1 = 1;
        }
        long j = paramInt1 * LENGTH_MUTIPLE;
        long k = paramInt2 * PARSE_TYPE_MUTIPLE;
        return i * (j * j + k * k);
    }

    public int getLength()
    {
        return length;
    }

    public void setSpareType(int paramInt)
    {
        this.spareType = paramInt;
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
    public boolean equals(Object paramObject)
    {
        if (this == paramObject)
            return true;
        if (paramObject == null)
            return false;
        if (getClass() != paramObject.getClass())
            return false;
        FieldSpec localDataStructureSingle = (FieldSpec) paramObject;
        if (length != localDataStructureSingle.length)
            return false;
        if (parseType != localDataStructureSingle.parseType)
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
