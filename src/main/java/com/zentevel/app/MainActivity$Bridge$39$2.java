/*
 * Lets a running transfer poll for cancellation by looking up this$2.val$taskId in the activity's
 * dvrCancel map. A missing entry or a stored false both mean keep going; only a stored true
 * cancels.
 */
package com.zentevel.app;

	class MainActivity$Bridge$39$2 implements DeviceFileClient.CancelSignal {
		final MainActivity$Bridge$39 this$2;

        MainActivity$Bridge$39$2(MainActivity$Bridge$39 nope) {
              this.this$2 = nope;
        }

        public boolean isCancelled() {
                Boolean isCancelled = null;
               isCancelled = ((Boolean)this.this$2.this$1.this$0.dvrCancel.get(this.this$2.val$taskId));
                return !((isCancelled == null) || !(isCancelled.booleanValue()));
        }

}
