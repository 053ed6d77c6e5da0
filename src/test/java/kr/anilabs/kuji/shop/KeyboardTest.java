/*
 * Feeds KeyEvents through ShopActivity.dispatchKeyEvent and checks the text and selection of the
 * InputConnectionAdaptor that HostView created in start. Key events go first to the Dart-side
 * responders over the shared messenger. Only when none of them reports an event as handled does
 * the keyboard apply it to the editor, and the tests observe that through editable and
 * editorAction.
 */
package kr.anilabs.kuji.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import channel.DefaultCodec;
import shop.http.ShopSession;

import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import io.flutter.plugin.editing.InputConnectionAdaptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private ShopActivity activity;
    private InputConnectionAdaptor input;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        var info = new EditorInfo();
        // Search as the IME action lets the Enter test see which action was performed.
        info.imeOptions = EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The returned adaptor is the same object that HostView stores as
        // textInput.lastInputConnection.
        input = (InputConnectionAdaptor) activity.hostView.onCreateInputConnection(info);
    }

    private void press(int keyCode, int metaState) {
        // Each press is a down event followed by an up event with the same meta state.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
    }

    private String text() {
        // Prints the text, a space, then the selection start and end; for example, "ab 1-0" means
        // text ab with anchor 1 and caret 0.
        return input.editable + " " + Selection.getSelectionStart(input.editable) + "-" + Selection.getSelectionEnd(input.editable);
    }

    @Test
    public void typingAndCaretMoves() {
        press(KeyEvent.KEYCODE_A, 0);
        press(KeyEvent.KEYCODE_B, 0);
        // Two letters insert ab and leave the caret after them at 2.
        assertEquals("ab 2-2", text());
        press(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals("ab 1-1", text());
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
        // Shift extends the selection: the anchor stays at 1 and the moving end goes to 0.
        assertEquals("ab 1-0", text());
        press(KeyEvent.KEYCODE_X, 0);
        // Typing replaces the selected a with x and leaves the caret at 1.
        assertEquals("xb 1-1", text());
        input.editable.append("\nlonger");
        press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        // Down from column 1 of the first line lands on column 1 of "longer", which is offset 3 +
        // 1 = 4.
        assertEquals("xb\nlonger 4-4", text());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON);
        // Shift-right moves the end to 5, and shift-up then moves it to column 2 of the first
        // line, offset 2, while the anchor stays at 4.
        assertEquals("xb\nlonger 4-2", text());
    }

    @Test
    public void enterPerformsTheActionUnlessMultiLine() {
        press(KeyEvent.KEYCODE_NUMPAD_ENTER, 0);
        // On a single-line field, numpad Enter performs the EditorInfo action, here search.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, input.editorAction);
        input.editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        input.editorAction = -1;
        press(KeyEvent.KEYCODE_ENTER, 0);
        // With the multi-line flag, Enter inserts a newline instead and editorAction stays at -1.
        assertEquals(-1, input.editorAction);
        assertEquals("\n 1-1", text());
    }

    @Test
    public void keysHandledOnTheDartSideLeaveTheText() {
        new ShopSession(activity.messenger, "flutter/keyevent", DefaultCodec.INSTANCE)
                .setMessageHandler((message, reply) -> reply.reply(new HashMap<>(Map.of("handled", true))));
        press(KeyEvent.KEYCODE_A, 0);
        // The text stays empty with the caret at 0.
        assertEquals(" 0-0", text());
    }

    @Test
    public void untakenEventIsResentOnceWithoutWarning() {
        var sent = new ArrayList<Object>();
        new ShopSession(activity.messenger, "flutter/keydata", DefaultCodec.INSTANCE)
                .setMessageHandler((message, reply) -> {
                    // Records each event's type; replying false leaves the event unhandled by this
                    // responder.
                    sent.add(((Map<?, ?>) message).get("type"));
                    reply.reply(false);
                });
        press(KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        // Shift down and shift up each reach flutter/keydata exactly once.
        assertEquals(List.of("keydown", "keyup"), sent);
        // An unhandled shift changes no text.
        assertEquals(" 0-0", text());
        // Nothing may be logged under the KeyboardManager tag for the unhandled event.
        assertTrue(ShadowLog.getLogsForTag("KeyboardManager").isEmpty());
    }
}
