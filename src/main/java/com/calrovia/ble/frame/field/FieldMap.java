/*
 * Keeps two maps keyed by field name, one for specs and one for offsets, which putField fills
 * together.
 */
package com.calrovia.ble.frame.field;

import java.util.HashMap;
import java.util.Map;

/**
 * Named fields of a layout and the offset (in hex characters) where each one starts.
 */
public class FieldMap
{
    private final Map<String, FieldSpec> fields = new HashMap<>();
    private final Map<String, Integer>   offsets = new HashMap<>();

    public FieldSpec getField(String name)
    {
        return fields.get(name);
    }

    public boolean containsField(String name)
    {
        return fields.containsKey(name);
    }

    /**
     * A repeated name replaces both its spec and its offset.
     */
    public void putField(String name, FieldSpec spec, int offset)
    {
        fields.put(name, spec);
        offsets.put(name, offset);
    }

    public int getOffset(String name)
    {
        // -1 marks an unknown name, since a real offset is 0 or more.
        Integer offset = offsets.get(name);
        return offset == null ? -1 : offset;
    }
}
