/*
 * Answers the transfer's cancellation poll from the activity's dvrCancel map, keyed by
 * this$2.val$taskId. The result is true only for a stored Boolean true; absent or false entries
 * mean the transfer keeps going.
 */
package com.zentevel.app;

	class MainActivity$Bridge$40$2 implements DeviceFileClient.CancelSignal {
		final MainActivity$Bridge$40 this$2;

        MainActivity$Bridge$40$2(MainActivity$Bridge$40 nope) {
              this.this$2 = nope;
        }

        public boolean isCancelled() {
                Boolean isCancelled = null;
               isCancelled = ((Boolean)this.this$2.this$1.this$0.dvrCancel.get(this.this$2.val$taskId));
                return !((isCancelled == null) || !(isCancelled.booleanValue()));
        }

}
