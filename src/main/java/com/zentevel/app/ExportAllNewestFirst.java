/*
 * Sorts File lists by modification time, with b and a swapped in Long.compare. A file reporting
 * lastModified 0, for example a missing one, sorts to the end.
 */
package com.zentevel.app;

import java.io.File;
import java.util.Comparator;

class ExportAllNewestFirst implements Comparator<File> {
    final ExportAllTask task;

    ExportAllNewestFirst(ExportAllTask task) {
        this.task = task;
    }

    // Newest first
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }

}
