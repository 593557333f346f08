/*
 * Describes where named fields sit in a hex frame string so that FieldParser can extract them.
 * Fields added before beginHeader are fixed fields at increasing offsets. Fields added after
 * beginHeader or setHeaderLoopTimes form the repeated record. Fields added after beginLoop follow
 * the repeated block, and getFieldOffset adds the block's total length to their offset. Lengths
 * and offsets are counted in characters of the frame string. The loop count must be set before
 * beginLoop, or reset with setLoopTimes, for those trailing offsets to be right.
 */
package com.calrovia.ble.frame.field;

import java.util.List;

public class FieldLayout
{
    /**
     * A loop count at or below this value means the record repeats until the frame ends.
     * FieldParser then derives the row count from the remaining frame length.
     */
    public static final int LOOP_TIMES_TO_END_OF_PATTERN     = -1;
    /**
     * Selects FieldParser's run-length mode, where each record is a value,type pair that may be
     * followed by a repeat count.
     */
    public static final int LOOPER_PARSE_TYPE_UPZIPPING          = -10;
    public static final int LOOPER_PARSE_TYPE_NORMAL             = 10;

    /**
     * Maps from name to spec and offset, one for the fields before the repeated block and one for
     * the fields after it. Record entries are kept without names in loopStructure.
     */
    private FieldMap        fixedFields;
    private FieldMap        loopFields;
    private StructureList   loopStructure;

    private int             loopParseType;
    /**
     * Next free offset. Only named fields advance it, so record entries leave it unchanged, and
     * trailing fields start where the block starts until getFieldOffset shifts them by
     * loopTotalLength.
     */
    private int             fieldOffset;
    private int             loopStartOffset;
    private int             loopTotalLength;

    /**
     * When collectingHeader alone is set, addField appends to the record. When collectingLoop
     * alone is set, it adds trailing fields. When neither is set, it adds fixed fields.
     */
    private boolean         collectingHeader;
    private boolean         collectingLoop;

    public FieldLayout()
    {
        this.fixedFields = null;
        this.loopFields = null;
        this.loopStructure = null;
        this.loopParseType = LOOPER_PARSE_TYPE_NORMAL;
        this.fieldOffset = 0;
        this.loopStartOffset = 0;
        this.loopTotalLength = 0;
        this.collectingHeader = false;
        this.collectingLoop = false;

        this.fixedFields = new FieldMap();
        this.loopFields = new FieldMap();
        this.loopStructure = new StructureList();
    }

    /**
     * Ignored once the record has any length, so the record cannot be reopened after entries have
     * been added.
     */
    public FieldLayout beginHeader()
    {
        if (!loopStructure.isEmpty())
            return this;
        collectingHeader = true;
        collectingLoop = false;
        return this;
    }

    /**
     * Any count above -1 is stored as 0, so only the run-to-end value survives here. A positive
     * count has to come from setLoopTimes.
     */
    public FieldLayout setHeaderLoopTimes(int times)
    {
        if (loopStructure.isEmpty())
        {
            if (times > LOOP_TIMES_TO_END_OF_PATTERN)
                times = 0;

            loopStructure.setLoopCount(times);
            collectingHeader = true;
            collectingLoop = false;
        }
        return this;
    }

    /**
     * Only named fields can receive a spare type; record entries are not searched. FieldParser
     * uses the spare type when the parse type is PARSE_TYPE_CHANGABLE.
     */
    public FieldLayout setFieldSpareType(String field,
            int spareType)
    {
        FieldSpec spec = fixedFields.getField(field);
        if (spec == null)
            spec = loopFields.getField(field);
        if (spec != null)
            spec.setSpareType(spareType);
        return this;
    }

    /**
     * Specs that are null or have zero or negative length are ignored, so a run-to-end field
     * cannot be placed through this method. Duplicate names are ignored for fixed and trailing
     * fields, but record entries are unnamed and every one is kept.
     */
    public FieldLayout addField(String field,
            FieldSpec spec)
    {
        if (spec != null && spec.getLength() > 0)
        {
            if (collectingHeader && !collectingLoop)
            {
                if (loopStructure.isEmpty())
                    loopStartOffset = fieldOffset;
                loopStructure.addStructure(spec);
            } else if (!collectingHeader && !collectingLoop)
            {
                if (!fixedFields.containsField(field))
                {
                    fixedFields.putField(field, spec, fieldOffset);
                    fieldOffset += spec.getLength();
                }
            } else if (!collectingHeader && collectingLoop
                    && !loopFields.containsField(field))
            {
                loopFields.putField(field, spec, fieldOffset);
                fieldOffset += spec.getLength();
            }
        }
        return this;
    }

    public FieldSpec findField(String field)
    {
        FieldSpec spec = null;

        spec = fixedFields.getField(field);
        if (spec == null)
            spec = loopFields.getField(field);
        return spec;
    }

    /**
     * Example: fixed fields of 4 and 2 characters, then a 6-character record repeated 3 times,
     * then a 2-character trailing field stored at 6. The trailing field's offset is 18 + 6 = 24.
     * Returns -1 for unknown names and for record entries.
     */
    public int getFieldOffset(String field)
    {
        int i = -1;
        if (fixedFields.containsField(field))
            return fixedFields.getOffset(field);
        if (loopFields.containsField(field))
            return loopTotalLength + loopFields.getOffset(field);
        return i;
    }

    public FieldLayout beginLoop()
    {
        this.collectingHeader = false;
        this.collectingLoop = true;
        // The loop count must already be set. Otherwise this product is 0 and trailing fields are
        // not shifted.
        loopTotalLength = loopStructure.getTotalLength()
                * loopStructure.getLoopCount();
        return this;
    }

    public boolean setLoopTimes(int times)
    {
        loopStructure.setLoopCount(times);
        // For the run-to-end count, loopTotalLength keeps its earlier value. The method always
        // returns true.
        if (times <= LOOP_TIMES_TO_END_OF_PATTERN)
            return true;
        loopTotalLength = loopStructure.getTotalLength() * times;
        return true;
    }

    public int getStructureLength()
    {
        return loopStructure.getTotalLength();
    }

    public void setLoopParseType(int type)
    {
        this.loopParseType = type;
    }

    public List getStructures()
    {
        return loopStructure.getStructures();
    }

    public int getLoopCount()
    {
        return loopStructure.getLoopCount();
    }

    public int getLoopStart()
    {
        return loopStartOffset;
    }

    public int getLoopParseType()
    {
        return loopParseType;
    }
}
