/*
 * Counts down one reply per responder in keyboard.store, and ORs the handled answers together.
 */
package shop.http;

import android.view.KeyEvent;

/**
 * Waits for every responder; when all have answered and none handled the event, the editor gets it.
 */
public final class PendingKeyEvent {
  public final ShopSession keyboard;
  public final KeyEvent event;
  private int remaining;
  private boolean handled;

  public PendingKeyEvent(ShopSession keyboard, KeyEvent event) {
    this.keyboard = keyboard;
    this.event = event;
    // keyboard.store must hold a KeyResponder array, and its length fixes how many replies are
    // awaited.
    remaining = ((KeyResponder[]) keyboard.store).length;
  }

  public void onResponse(boolean handled) {
    this.handled |= handled;
    // With two responders answering false and then true, remaining goes 2, 1, 0 and handled ends
    // true, so the editor never gets the key. Any reply after zero drives remaining negative and
    // does nothing.
    if (--remaining == 0 && !this.handled) keyboard.applyKeyToEditor(event);
  }
}
