// Stand-in for the Flutter engine's window backend (outside code, not served): it holds the list
// of window layout callbacks.
package io.flutter.plugin.platform;

import tracking.LayoutCallbackList;

public class WindowBackend {
    public final LayoutCallbackList layoutCallbacks = new LayoutCallbackList();
}
