/*
 * Pairs a size with an array of ranges; both fields are final.
 */
package shop.http;

public final class Batch {
  public final int size;
  public final Range[] items;
  public Batch(int size, Range[] items) {
    this.size = size;
    this.items = items;
  }
}
