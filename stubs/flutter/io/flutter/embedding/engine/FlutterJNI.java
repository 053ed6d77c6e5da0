// Stand-in for the Flutter engine's native interface (outside code, not served): it keeps each
// semantics action it is handed, so that a run can see what reached the engine.
package io.flutter.embedding.engine;

import io.flutter.view.AccessibilityBridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FlutterJNI {
    public final List<Object[]> semanticsActions = new ArrayList<>();

    public void dispatchSemanticsAction(int nodeId, AccessibilityBridge.Action action) {
        dispatchSemanticsAction(nodeId, action, null);
    }

    /**
     * Only records the call, unlike Flutter, which passes the action on to the engine.
     */
    public void dispatchSemanticsAction(int nodeId, AccessibilityBridge.Action action, Serializable arguments) {
        semanticsActions.add(new Object[]{nodeId, action, arguments});
    }
}
