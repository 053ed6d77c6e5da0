/*
 * Dispatch runs synchronously on the caller's thread: send looks up the handler and calls it
 * directly, so a reply can arrive before send returns.
 */
package engine;

import channel.ChannelHandler;
import channel.MessageReply;
import channel.MessageSender;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The channel hub between this side and the engine's Dart side: a message sent on a channel goes
 * to the handler set for it, and one with no handler is answered with null at once.
 */
public final class EngineMessenger implements MessageSender {
    /**
     * A ConcurrentHashMap, so setHandler and send may be called from different threads.
     */
    private final ConcurrentHashMap<String, ChannelHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, byte[] message, MessageReply reply) {
        ChannelHandler handler = handlers.get(channel);
        // A null reply is replaced by a no-op, so handlers can always call reply without checking
        // for null.
        MessageReply answer = reply == null ? ignored -> { } : reply;
        if (handler == null) answer.reply(null);
        else handler.onMessage(message, answer);
    }

    @Override
    public void setHandler(String channel, ChannelHandler handler) {
        handlers.put(channel, handler);
    }
}
