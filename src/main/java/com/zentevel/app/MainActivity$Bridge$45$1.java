/*
 * Sorts File lists by modification time by passing b before a to Long.compare. Files whose
 * lastModified is 0, such as missing ones, end up last.
 */
package com.zentevel.app;

import java.io.File;
import java.util.Comparator;

	class MainActivity$Bridge$45$1 implements Comparator<File> {
		final MainActivity$Bridge$45 this$2;

        MainActivity$Bridge$45$1(MainActivity$Bridge$45 nope) {
              this.this$2 = nope;
        }

        // Newest first
        public int compare(File a, File b) {
               return Long.compare(b.lastModified(), a.lastModified());
        }

}
