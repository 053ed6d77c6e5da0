/*
 * Encodes any Serializable value to bytes with ObjectOutputStream and reads it back with
 * ObjectInputStream, so both ends need the same classes available. One shared INSTANCE serves
 * every channel. encodeCall reuses encode, because JsCall is itself Serializable.
 */
package channel;

import bridge.JsCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of messages and method calls; null stays null.
 */
public final class DefaultCodec implements PayloadCodec, CallCodec {
    public static final DefaultCodec INSTANCE = new DefaultCodec();

    @Override
    public byte[] encode(Serializable message) {
        if (message == null) return null;
        var output = new ByteArrayOutputStream();
        try (var stream = new ObjectOutputStream(output)) {
            stream.writeObject(message);
        } catch (IOException e) {
            // Stream failures, such as a field that cannot be serialized, surface as an unchecked
            // IllegalArgumentException, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
        return output.toByteArray();
    }

    @Override
    public Object decode(byte[] message) {
        if (message == null) return null;
        try (var stream = new ObjectInputStream(new ByteArrayInputStream(message))) {
            return stream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A truncated byte array and an unknown class both become an IllegalArgumentException
            // that wraps the cause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] encodeCall(JsCall call) {
        return encode(call);
    }
}
