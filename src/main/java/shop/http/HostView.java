package shop.http;

import engine.EngineMessenger;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import io.flutter.plugin.editing.c_2;
import io.flutter.plugin.editing.l_2;

/**
 * The view the engine draws in. Every key event that reaches it goes to the keyboard part.
 */
public final class HostView extends View implements KeyboardHost {
  public final EngineMessenger messenger;
  public final l_2 textInput = new l_2();
  public final ShopSession keyboard;

  public HostView(Context context, EngineMessenger messenger) {
    super(context);
    this.messenger = messenger;
    keyboard = new ShopSession(this);
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  @Override
  public EngineMessenger getBinaryMessenger() {
    return messenger;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return keyboard.handleKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    textInput.j = new c_2(this, outAttrs);
    return textInput.j;
  }
}
