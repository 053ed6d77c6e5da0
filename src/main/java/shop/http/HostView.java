/*
 * A focusable View that sends key events to its keyboard ShopSession before the default dispatch
 * runs. It also creates the InputConnectionAdaptor that editor input goes through. The messenger
 * it is given is the one the keyboard reaches through getBinaryMessenger.
 */
package shop.http;

import engine.EngineMessenger;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import io.flutter.plugin.editing.InputConnectionAdaptor;
import io.flutter.plugin.editing.TextInputPlugin;

/**
 * The view the engine draws in. Every key event that reaches it goes to the keyboard part.
 */
public final class HostView extends View implements KeyboardHost {
  public final EngineMessenger messenger;
  public final TextInputPlugin textInput = new TextInputPlugin();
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
    // If the keyboard reports the event as handled, the default View dispatch is skipped;
    // otherwise it runs as usual.
    return keyboard.handleKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // Each call replaces lastInputConnection, so textInput only refers to the newest connection,
    // and the same adaptor is returned to the system.
    textInput.lastInputConnection = new InputConnectionAdaptor(this, outAttrs);
    return textInput.lastInputConnection;
  }
}
