/*
 * Defers a notImplemented outcome. Whoever posts it chooses the thread, and each run reports once
 * to the stored callback.
 */
package runner;

import callback.ResultCallback;

/**
 * Posted to the UI thread; mode 4 tells the caller that the method is not implemented.
 */
public final class ErrorRunnable implements Runnable {
    public final int mode;
    public final ResultCallback callback;

    public ErrorRunnable(int mode, ResultCallback callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.notImplemented();
    }
}
