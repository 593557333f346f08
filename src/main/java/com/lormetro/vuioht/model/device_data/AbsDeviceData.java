/*
 * Gives every reading type a shared date and memory index. Both start unset, with a null date and
 * an index of 0, until a parser fills them.
 */
package com.lormetro.vuioht.model.device_data;

import java.util.Date;

/**
 * Base of every reading handed to the listeners: the time it was taken and, for records read
 * from a device's memory, its index there.
 */
public abstract class AbsDeviceData {

    private Date date;
    private int index;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
