package ranges;

/**
 * Common base of the range helper classes; holds nothing yet.
 */
public abstract class IntRangeBase {
}
