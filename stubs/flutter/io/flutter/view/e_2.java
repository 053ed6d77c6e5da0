// Stand-in for the Flutter engine's semantics actions (outside code, not served).
package io.flutter.view;

public enum e_2 {
    TAP,
    LONG_PRESS,
    SET_TEXT
}
