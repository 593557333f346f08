/*
 * Sorts log files newest first: the file with the larger timestamp parsed from its name comes
 * first, and when the timestamps are equal the larger sequence number comes first.
 */
package com.calrovia.ble.event.type;

import java.io.File;
import java.util.Comparator;

/**
 * 根据时间刻度和序号比较两个日志文件的大小
 */
class LogFileComparator implements Comparator<File> {
    /**
     * 根据时间刻度和序号比较两个日志文件的大小
     * 
     * @return 在时间刻度相同的情况下，比较序号的先后顺序
     */
    public int compareLogFiles(File lhs, File rhs) {
        long leftTimestamp = LogFileNames.getTimestamp(lhs.getName());
        long rightTimestamp = LogFileNames.getTimestamp(rhs.getName());
        if (leftTimestamp == rightTimestamp) {
            int leftSequence = LogFileNames.getSequence(lhs.getName());
            int rightSequence = LogFileNames.getSequence(rhs.getName());
            // E.g. with equal timestamps and sequences 3 and 1 this returns -1, putting sequence 3
            // ahead; equal sequences return 0.
            if (leftSequence >= rightSequence) {
                return (leftSequence == rightSequence) ? 0 : -1;
            }
        } else if (leftTimestamp >= rightTimestamp) {
            return (leftTimestamp == rightTimestamp) ? 0 : -1;
        }
        return 1;
    }

    @Override
    public int compare(File lhs, File rhs) {
        return compareLogFiles(lhs, rhs);
    }
}
