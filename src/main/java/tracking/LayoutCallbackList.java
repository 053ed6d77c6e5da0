/*
 * Copy-on-write list, so callbacks can be added while a delivery is iterating over it.
 */
package tracking;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LayoutCallbackList {
    public final CopyOnWriteArrayList<LayoutCallback> callbacks = new CopyOnWriteArrayList<>();
}
