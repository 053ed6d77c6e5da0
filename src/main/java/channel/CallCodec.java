/*
 * Turns a JsCall into the bytes sent on a channel; DefaultCodec serializes it.
 */
package channel;

import bridge.JsCall;

public interface CallCodec {
    byte[] encodeCall(JsCall call);
}
