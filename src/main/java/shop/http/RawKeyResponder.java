/*
 * Both this responder and KeyChannel build their payload with describe, so the Dart side sees the
 * same map shape on "flutter/keydata" and "flutter/keyevent".
 */
package shop.http;

import channel.DefaultCodec;
import engine.EngineMessenger;

import android.view.KeyEvent;

import java.util.HashMap;

/**
 * Sends key events on "flutter/keydata"; the Dart side answers true when it handled one.
 */
public final class RawKeyResponder implements KeyResponder {
  public final ShopSession channel;

  public RawKeyResponder(EngineMessenger messenger) {
    channel = new ShopSession(messenger, "flutter/keydata", DefaultCodec.INSTANCE);
  }

  public static HashMap<String, Object> describe(KeyEvent event) {
    var message = new HashMap<String, Object>();
    // Any action other than ACTION_DOWN, including ACTION_MULTIPLE, is reported as keyup.
    message.put("type", event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup");
    message.put("keyCode", event.getKeyCode());
    message.put("metaState", event.getMetaState());
    // getUnicodeChar gives 0 for keys with no printable character, such as shift.
    message.put("character", event.getUnicodeChar());
    return message;
  }

  @Override
  public void handleEvent(KeyEvent event, ResponderReply reply) {
    // Only a Boolean true counts as handled. False, null or any other answer leaves the event
    // unhandled, and that includes the null reply EngineMessenger gives when the channel has no
    // handler.
    channel.sendEncodedMessage(describe(event), answer -> reply.onKeyEventHandled(Boolean.TRUE.equals(answer)));
  }
}
