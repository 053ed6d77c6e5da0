/*
 * Forwards a responder's verdict to the PendingKeyEvent it was built for, which does the counting.
 */
package shop.http;

/**
 * One responder's answer for a pending key event.
 */
public final class ResponderReply {
  public final PendingKeyEvent pending;

  public ResponderReply(PendingKeyEvent pending) {
    this.pending = pending;
  }

  public void onKeyEventHandled(boolean handled) {
    pending.onResponse(handled);
  }
}
