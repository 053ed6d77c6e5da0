/*
 * Sits between a sent message and its caller: the raw reply bytes come in and the channel's codec
 * decodes them. Mode then decides whether the result passes on unchanged or is split into a
 * ResultCallback outcome.
 */
package channel;

import callback.ResultCallback;
import shop.http.ShopSession;

import java.util.List;

/**
 * Decodes an encoded answer with the channel's codec. Mode 0 passes it to a MessageReply; mode 1
 * reads the answer envelope: [result] is a success, [code, message, details] an error, and null
 * means the method is not implemented.
 */
public final class ReplyAdapter implements MessageReply {
    public final int mode;
    public final ShopSession channel;
    public final Object callback;

    public ReplyAdapter(int mode, ShopSession channel, Object callback) {
        this.mode = mode;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        // The codec is the PayloadCodec held in channel.csrfToken, the same place JsCall.onMessage
        // reads it from, so both directions use one codec.
        Object answer = ((PayloadCodec) channel.csrfToken).decode((byte[]) reply);
        if (mode == 0) {
            ((MessageReply) callback).reply(answer);
            return;
        }
        ResultCallback result = (ResultCallback) callback;
        if (answer == null) {
            result.notImplemented();
        } else {
            List<?> envelope = (List<?>) answer;
            // The envelope's size picks the outcome. [5] succeeds with 5, and ["bad", "no", 7]
            // calls error with code bad, message no and details 7. Any size other than 1 is read
            // as an error, so such a list needs at least three elements.
            if (envelope.size() == 1) result.success(envelope.get(0));
            else result.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
        }
    }
}
