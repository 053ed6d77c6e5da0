/*
 * Pair of inverse operations; DefaultCodec maps null to null in both directions.
 */
package channel;

import java.io.Serializable;

public interface PayloadCodec {
    byte[] encode(Serializable message);

    Object decode(byte[] message);
}
