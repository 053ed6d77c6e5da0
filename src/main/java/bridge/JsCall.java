/*
 * Bridges three paths through one type: method calls that a sender serializes, incoming channel
 * messages, and key events bound for the Dart side. Which fields are set depends on the
 * constructor. The call form fills method and arguments and leaves target and handler null; the
 * other forms do the reverse. Because target and handler are transient, a deserialized JsCall only
 * ever carries mode, method and arguments, so onMessage and handleEvent work only on instances
 * built on this side.
 */
package bridge;

import channel.ChannelHandler;
import channel.MessageReply;
import channel.PayloadCodec;
import messaging.KeyChannel;
import shop.http.KeyResponder;
import shop.http.ResponderReply;
import shop.http.ShopSession;

import android.view.KeyEvent;

import java.io.Serializable;
import java.util.Map;

/**
 * Three roles, chosen by constructor: a method call (method and arguments, the only role that is
 * serialized), the incoming handler of a channel (modes 11 and 13: decodes with the channel's
 * codec and encodes the handler's answer), and the key responder over a KeyChannel.
 */
public final class JsCall implements Serializable, ChannelHandler, KeyResponder {
    public final int mode;
    public final String method;
    public final Object arguments;
    private final transient Object target;
    private final transient ChannelHandler handler;

    public JsCall(String method, Object arguments, int mode, boolean unused) {
        this.mode = mode;
        this.method = method;
        this.arguments = arguments;
        this.target = null;
        this.handler = null;
    }

    public JsCall(int mode, Object channel, ChannelHandler handler) {
        this.mode = mode;
        this.method = null;
        this.arguments = null;
        this.target = channel;
        this.handler = handler;
    }

    public JsCall(KeyChannel keyChannel) {
        // Key-responder form with mode 0 and no handler, so handleEvent is the only method this
        // instance can serve.
        this(0, keyChannel, null);
    }

    /**
     * The value under key when the arguments are a Map, else null.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-Map arguments, such as a String or null, give null for every key, and so does a
        // missing key. The cast is unchecked, so a wrong T only fails where the caller uses the
        // value.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }

    @Override
    public void onMessage(Object message, MessageReply reply) {
        // The codec is read from the session's csrfToken field, so target must be a ShopSession
        // whose csrfToken holds a PayloadCodec.
        PayloadCodec codec = (PayloadCodec) ((ShopSession) target).csrfToken;
        // Raw bytes are decoded before the handler sees them. The handler's answer is encoded with
        // the same codec before it is replied, and an answer that is not Serializable fails the
        // cast.
        handler.onMessage(codec.decode((byte[]) message), answer -> reply.reply(codec.encode((Serializable) answer)));
    }

    /**
     * Handled only when the Dart side answers {"handled": true}; null is unhandled.
     */
    @Override
    public void handleEvent(KeyEvent event, ResponderReply reply) {
        ((KeyChannel) target).sendKeyEvent(event, answer -> reply.onKeyEventHandled(
                answer instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) answer).get("handled"))));
    }
}
