// Stand-in for the Flutter engine's input connection (outside code, not served): d is the text,
// e the editor's settings; d(left, shift) moves the caret one character, e(up, shift) one line,
// shift extending the selection.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

public class c_2 extends BaseInputConnection {
    public final SpannableStringBuilder d = new SpannableStringBuilder();
    public final EditorInfo e;
    public int editorAction = -1;

    public c_2(View view, EditorInfo editorInfo) {
        super(view, true);
        e = editorInfo;
        Selection.setSelection(d, 0);
    }

    @Override
    public Editable getEditable() {
        return d;
    }

    @Override
    public boolean performEditorAction(int action) {
        editorAction = action;
        return true;
    }

    public boolean d(boolean left, boolean shift) {
        return moveTo(Selection.getSelectionEnd(d) + (left ? -1 : 1), shift);
    }

    public boolean e(boolean up, boolean shift) {
        String text = d.toString();
        int end = Selection.getSelectionEnd(d);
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
        offset = Math.max(0, Math.min(d.length(), offset));
        if (shift) Selection.extendSelection(d, offset);
        else Selection.setSelection(d, offset);
        return true;
    }
}
