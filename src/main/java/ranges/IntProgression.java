package ranges;

/**
 * Ints from start towards endInclusive in steps of step.
 */
public class IntProgression {
    private final int start;
    private final int endInclusive;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.start = start;
        this.endInclusive = endInclusive;
        this.step = step;
    }

    public final int getStart() {
        return start;
    }

    public final int getEndInclusive() {
        return endInclusive;
    }

    public boolean isEmpty() {
        return step > 0 ? start > endInclusive : start < endInclusive;
    }
}
