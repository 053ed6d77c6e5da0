/*
 * Holds one mutable flag, false until a caller sets it.
 */
package shop.http;

public final class Toggle {
  public boolean enabled;
}
