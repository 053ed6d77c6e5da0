/*
 * Pairs an activity with a layout consumer. lastLayout starts null and is public, so whoever
 * delivers layouts can compare against it to skip a repeated layout.
 */
package tracking;

import layout.WindowLayout;

import android.app.Activity;

import java.util.function.Consumer;

/**
 * Hands the window layouts of one activity to a consumer; lastLayout is the one it got last.
 */
public final class LayoutCallback {
    public final Activity activity;
    public final Consumer<WindowLayout> consumer;
    public WindowLayout lastLayout;

    public LayoutCallback(Activity activity, Consumer<WindowLayout> consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }
}
