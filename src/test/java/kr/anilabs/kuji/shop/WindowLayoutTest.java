/*
 * Checks layout delivery through activity.windowLayout, whose store is a WindowBackend with a
 * LayoutCallbackList. The tests register callbacks directly in that list and then call
 * onWindowLayoutChanged themselves. They therefore cover filtering by activity, filtering of
 * repeated layouts, and the null checks on the parameters.
 */
package kr.anilabs.kuji.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import layout.WindowLayout;
import tracking.LayoutCallback;

import android.graphics.Rect;

import io.flutter.plugin.platform.WindowBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTest {
    private final ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();

    private static WindowLayout fold(int x) {
        // One rectangle 10 wide and 100 high at x. fold(50) equals another fold(50) because
        // WindowLayout compares the rectangle lists.
        return new WindowLayout(List.of(new Rect(x, 0, x + 10, 100)));
    }

    @Test
    public void changedLayoutsReachTheActivitysCallbacksOnce() {
        var other = Robolectric.buildActivity(ShopActivity.class).setup().get();
        var got = new ArrayList<WindowLayout>();
        var otherGot = new ArrayList<WindowLayout>();
        var callback = new LayoutCallback(activity, got::add);
        var callbacks = ((WindowBackend) activity.windowLayout.store).layoutCallbacks.callbacks;
        callbacks.add(callback);
        callbacks.add(new LayoutCallback(other, otherGot::add));
        activity.windowLayout.onWindowLayoutChanged(activity, fold(50));
        // The second, identical layout must not be delivered again.
        activity.windowLayout.onWindowLayoutChanged(activity, fold(50));
        activity.windowLayout.onWindowLayoutChanged(activity, fold(60));
        assertEquals(List.of(fold(50), fold(60)), got);
        // lastLayout is the very object that was delivered last.
        assertSame(got.get(1), callback.lastLayout);
        // The callback registered for the other activity gets nothing, because only callbacks for
        // the changed activity are called.
        assertEquals(List.of(), otherGot);
    }

    @Test
    public void nullParametersAreRefusedByName() {
        var activityError = assertThrows(NullPointerException.class, () -> activity.windowLayout.onWindowLayoutChanged(null, fold(1)));
        var layoutError = assertThrows(NullPointerException.class, () -> activity.windowLayout.onWindowLayoutChanged(activity, null));
        // Each null is rejected with a NullPointerException whose message ends with that
        // parameter's name.
        assertTrue(activityError.getMessage().endsWith("parameter activity"));
        assertTrue(layoutError.getMessage().endsWith("parameter newLayout"));
    }
}
