/*
 * Mutable holder of a start and end offset, with no range checks.
 */
package app.linkage;

public class Span {
   public int startOffset;
   public int endOffset;
}
