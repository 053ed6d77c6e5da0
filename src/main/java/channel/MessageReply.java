/*
 * Callback that receives one answer, possibly null, for a sent or received message.
 */
package channel;

public interface MessageReply {
    void reply(Object reply);
}
