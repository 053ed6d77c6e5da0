// Stand-in for the Flutter engine's accessibility bridge (outside code, not served): only its
// semantics actions.
package io.flutter.view;

public class AccessibilityBridge {
    /**
     * Three of Flutter's actions, without their bit values.
     */
    public enum Action {
        TAP,
        LONG_PRESS,
        SET_TEXT
    }
}
