/*
 * Hands a fetch outcome, posted to the UI thread by ResourceFetchTask, to a ResultCallback: mode 0
 * passes the result to success, and any other mode reports it as an error.
 */
package app.shop.task;

import callback.ResultCallback;

import java.io.Serializable;

public final class ResultDeliveryTask implements Runnable {
    public final int mode;
    public final ResultCallback callback;
    public final Object result;

    public ResultDeliveryTask(ResultCallback callback, Serializable result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> callback.success(result);
            default -> {
                Exception e = (Exception) this.result;
                // A LoginRequiredException gives the code "login" and every other exception gives
                // "request", along with its message.
                callback.error(e instanceof LoginRequiredException ? "login" : "request", e.getMessage(), null);
            }
        }
    }
}
