/*
 * Final subclass of IntRangeBase that adds no members of its own.
 */
package ranges;

public final class EmptyIntRange extends IntRangeBase {
}
