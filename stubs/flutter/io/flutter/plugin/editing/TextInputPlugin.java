// Stand-in for the Flutter engine's text input (outside code, not served): lastInputConnection is
// the input connection that the input method made, and inputMethod, the input method's view of
// it, accepts text once one exists.
package io.flutter.plugin.editing;

public class TextInputPlugin {
    public final TextInputPlugin inputMethod = this;
    public InputConnectionAdaptor lastInputConnection;

    public boolean isAcceptingText() {
        return lastInputConnection != null;
    }
}
