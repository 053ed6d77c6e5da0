/*
 * ReplyAdapter calls exactly one of these three methods for each decoded answer envelope.
 */
package callback;

/**
 * The outcome of one method call on a channel.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
