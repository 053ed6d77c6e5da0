/*
 * Holds two final long values, start and end, set only by the constructor.
 */
package shop.http;

public final class Range {
  public final long start;
  public final long end;
  public Range(long start, long end) {
    this.start = start;
    this.end = end;
  }
}
