/*
 * Answers the transfer's cancellation poll from the activity's dvrCancel map, keyed by the task's
 * id. The result is true only for a stored Boolean true; absent or false entries mean the
 * transfer keeps going.
 */
package com.zentevel.app;

class DvrJoinCancel implements DeviceFileClient.CancelSignal {
    final DvrJoinTask task;

    DvrJoinCancel(DvrJoinTask task) {
        this.task = task;
    }

    public boolean isCancelled() {
        Boolean isCancelled = this.task.bridge.activity.dvrCancel.get(this.task.taskId);
        return isCancelled != null && isCancelled.booleanValue();
    }

}
