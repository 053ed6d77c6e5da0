// Stand-in for the Flutter engine's text input (outside code, not served): j is the input
// connection that the input method made, and b, the input method's view of it, accepts text once
// one exists.
package io.flutter.plugin.editing;

public class l_2 {
    public final l_2 b = this;
    public c_2 j;

    public boolean isAcceptingText() {
        return j != null;
    }
}
