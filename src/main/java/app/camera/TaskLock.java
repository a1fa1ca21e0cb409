/*
 * Counts down once: the first onTaskDone releases every thread waiting in await, and later calls
 * change nothing.
 */
package app.camera;

import java.util.concurrent.CountDownLatch;

/** Released once when the task of a TaskRunnable (type 0) has finished, whether or not it threw. */
public class TaskLock extends CountDownLatch {
    public TaskLock() {
        super(1);
    }

    public void onTaskDone() {
        countDown();
    }
}
