/*
 * Sorts File lists by modification time, with b and a swapped in Long.compare. A file reporting
 * lastModified 0, for example a missing one, sorts to the end.
 */
package com.zentevel.app;

import java.io.File;
import java.util.Comparator;

	class MainActivity$Bridge$46$1 implements Comparator<File> {
		final MainActivity$Bridge$46 this$2;

        MainActivity$Bridge$46$1(MainActivity$Bridge$46 nope) {
              this.this$2 = nope;
        }

        // Newest first
        public int compare(File a, File b) {
               return Long.compare(b.lastModified(), a.lastModified());
        }

}
