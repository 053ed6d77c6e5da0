/*
 * Wraps a "flutter/keyevent" ShopSession on the given messenger. Each key event is turned into a
 * map by RawKeyResponder.describe and sent encoded, and the reply is passed straight back to the
 * caller.
 */
package messaging;

import channel.DefaultCodec;
import channel.MessageReply;
import engine.EngineMessenger;
import shop.http.RawKeyResponder;
import shop.http.ShopSession;

import android.view.KeyEvent;

/**
 * Sends key events to the Dart side on "flutter/keyevent".
 */
public final class KeyChannel {
    public final ShopSession channel;

    public KeyChannel(EngineMessenger messenger) {
        channel = new ShopSession(messenger, "flutter/keyevent", DefaultCodec.INSTANCE);
    }

    public void sendKeyEvent(KeyEvent event, MessageReply reply) {
        channel.sendEncodedMessage(RawKeyResponder.describe(event), reply);
    }
}
