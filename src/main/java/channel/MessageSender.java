/*
 * EngineMessenger implements it; a later setHandler for the same channel replaces the earlier
 * handler.
 */
package channel;

/**
 * Sends encoded messages on named channels and takes the handlers of incoming ones.
 */
public interface MessageSender {
    void send(String channel, byte[] message, MessageReply reply);

    void setHandler(String channel, ChannelHandler handler);
}
