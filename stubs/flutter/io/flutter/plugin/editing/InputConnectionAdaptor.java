// Stand-in for the Flutter engine's input connection (outside code, not served): the horizontal
// movement moves the caret one character, the vertical one line, shift extending the selection.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

public class InputConnectionAdaptor extends BaseInputConnection {
    public final SpannableStringBuilder editable = new SpannableStringBuilder();
    public final EditorInfo editorInfo;
    public int editorAction = -1;

    public InputConnectionAdaptor(View view, EditorInfo editorInfo) {
        super(view, true);
        this.editorInfo = editorInfo;
        Selection.setSelection(editable, 0);
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    /**
     * Records the action in editorAction instead of sending it to Flutter's text input channel.
     */
    @Override
    public boolean performEditorAction(int action) {
        editorAction = action;
        return true;
    }

    public boolean handleHorizontalMovement(boolean left, boolean shift) {
        // Steps one char from the selection end, where Flutter's adaptor steps over a whole
        // grapheme, such as an emoji.
        return moveTo(Selection.getSelectionEnd(editable) + (left ? -1 : 1), shift);
    }

    public boolean handleVerticalMovement(boolean up, boolean shift) {
        String text = editable.toString();
        int end = Selection.getSelectionEnd(editable);
        int lineStart = text.lastIndexOf('\n', end - 1) + 1;
        int column = end - lineStart;
        if (up) {
            if (lineStart == 0) return moveTo(0, shift);
            int previousStart = text.lastIndexOf('\n', lineStart - 2) + 1;
            return moveTo(Math.min(previousStart + column, lineStart - 1), shift);
        }
        int lineEnd = text.indexOf('\n', end);
        if (lineEnd < 0) return moveTo(text.length(), shift);
        int nextEnd = text.indexOf('\n', lineEnd + 1);
        return moveTo(Math.min(lineEnd + 1 + column, nextEnd < 0 ? text.length() : nextEnd), shift);
    }

    private boolean moveTo(int offset, boolean shift) {
        offset = Math.max(0, Math.min(editable.length(), offset));
        if (shift) Selection.extendSelection(editable, offset);
        else Selection.setSelection(editable, offset);
        return true;
    }
}
