/*
 * Lets a running transfer poll for cancellation by looking up the task's id in the activity's
 * dvrCancel map. A missing entry or a stored false both mean keep going; only a stored true
 * cancels.
 */
package com.zentevel.app;

class DvrDownloadCancel implements DeviceFileClient.CancelSignal {
    final DvrDownloadTask task;

    DvrDownloadCancel(DvrDownloadTask task) {
        this.task = task;
    }

    public boolean isCancelled() {
        Boolean isCancelled = this.task.bridge.activity.dvrCancel.get(this.task.taskId);
        return isCancelled != null && isCancelled.booleanValue();
    }

}
