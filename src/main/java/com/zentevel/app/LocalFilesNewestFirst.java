/*
 * Sorts File lists by modification time by passing b before a to Long.compare. Files whose
 * lastModified is 0, such as missing ones, end up last.
 */
package com.zentevel.app;

import java.io.File;
import java.util.Comparator;

class LocalFilesNewestFirst implements Comparator<File> {
    final LocalFilesTask task;

    LocalFilesNewestFirst(LocalFilesTask task) {
        this.task = task;
    }

    // Newest first
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }

}
