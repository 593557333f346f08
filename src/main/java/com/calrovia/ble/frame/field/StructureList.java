/*
 * Ordered list of the repeated record's entries. It keeps each entry's start offset, the summed
 * length, and the loop count set by FieldLayout.
 */
package com.calrovia.ble.frame.field;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class StructureList implements DataStructure
{
    private List<DataStructure> structures;
    private SparseIntArray offsets;
    private int             structureCount;
    private int             loopCount;
    private int             totalLength;

    public StructureList()
    {
        this.structureCount = 0;
        this.loopCount = 0;
        this.totalLength = 0;
        this.structures = new ArrayList<>();
        this.offsets = new SparseIntArray();
    }

    public int getLoopCount()
    {
        return loopCount;
    }

    public void setLoopCount(int loopCount)
    {
        this.loopCount = loopCount;
    }

    /**
     * Only FieldSpec entries work, because the length is read through a cast. Each offset is the
     * total before the entry, so lengths 2 and 4 give offsets 0 and 2 and a total of 6.
     */
    public void addStructure(DataStructure structure)
    {
        structures.add(structure);
        offsets.append(structureCount++, totalLength);
        totalLength += ((FieldSpec) structure).getLength();
    }

    public int getTotalLength()
    {
        return totalLength;
    }

    /**
     * Returns the internal list itself, so callers see entries added later.
     */
    public List getStructures()
    {
        return structures;
    }

    /**
     * Emptiness is judged by total length, not by how many entries there are.
     */
    public boolean isEmpty()
    {
        if (totalLength == 0)
            return true;
        return false;
    }
}
