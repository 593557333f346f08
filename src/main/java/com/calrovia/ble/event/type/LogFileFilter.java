/*
 * Accepts files whose name LogFileNames recognises as a log name, and also any file whose name
 * begins with the prefix tested below.
 */
package com.calrovia.ble.event.type;

import java.io.File;
import java.io.FileFilter;

class LogFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        boolean isAccept = LogFileNames.isLogFileName(pathname.getName());
        if (!isAccept) {
            if (pathname.getName().indexOf("LSBLE-") != 0) {
                return false;
            }
            isAccept = true;
        }
        return isAccept;
    }

}
