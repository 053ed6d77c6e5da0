/*
 * Each responder must reply exactly once per event, because PendingKeyEvent counts the replies.
 */
package shop.http;

import android.view.KeyEvent;

/**
 * Tells the Dart side of a key event; the reply says whether it was handled there.
 */
public interface KeyResponder {
  void handleEvent(KeyEvent event, ResponderReply reply);
}
