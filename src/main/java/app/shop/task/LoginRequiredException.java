/*
 * An IOException whose message is always the same fixed Korean text, with no cause attached.
 */
package app.shop.task;

import java.io.IOException;

/**
 * The shop answered 401 with loginRequired; the bridge reports it as error code "login".
 */
public final class LoginRequiredException extends IOException {
    public LoginRequiredException() {
        super("로그인이 필요합니다.");
    }
}
