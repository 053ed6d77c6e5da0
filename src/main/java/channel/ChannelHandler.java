/*
 * Receives one incoming channel message and answers it through the given MessageReply.
 */
package channel;

public interface ChannelHandler {
    void onMessage(Object message, MessageReply reply);
}
