/*
 * Value type for a window's display features, compared by list equality so that a repeated
 * identical layout can be recognised.
 */
package layout;

import android.graphics.Rect;

import java.util.List;

/**
 * The window's display features; equal features make the same layout.
 */
public final class WindowLayout {
    public final List<Rect> displayFeatures;

    public WindowLayout(List<Rect> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object other) {
        // Order matters: List.equals compares element by element, so the same rectangles in a
        // different order are not equal.
        return other instanceof WindowLayout && displayFeatures.equals(((WindowLayout) other).displayFeatures);
    }

    @Override
    public int hashCode() {
        return displayFeatures.hashCode();
    }
}
