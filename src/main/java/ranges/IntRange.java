/*
 * Closed int range from start to endInclusive with step 1, built on IntProgression. It is empty
 * when start exceeds the end, and all empty ranges compare equal and hash alike. One shared empty
 * instance is returned by emptyRange and Companion.getEmpty.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
    /**
     * 1..0 has its start above its end, so it is empty.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);
    public static final Companion Companion = new Companion(null);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange emptyRange() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two empty ranges are equal whatever their bounds, so 5..2 equals 1..0; otherwise
            // both bounds must match.
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (getStart() == ((IntRange) other).getStart()) {
                    if (getEndInclusive() == ((IntRange) other).getEndInclusive()) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // 2..5 hashes to 2 * 31 + 5 = 67.
        return (getStart() * 31) + getEndInclusive();
    }

    @Override
    public boolean isEmpty() {
        return getStart() > getEndInclusive();
    }

    public boolean contains(int value) {
        // Both ends are inclusive: 3..3 contains 3, and 1..0 contains nothing.
        return getStart() <= value && value <= getEndInclusive();
    }

    public Integer getLast() {
        return Integer.valueOf(getEndInclusive());
    }

    public Integer getFirst() {
        return Integer.valueOf(getStart());
    }

    public String toString() {
        return getStart() + ".." + getEndInclusive();
    }

    public static final class Companion {
        private Companion() {
        }

        public final IntRange getEmpty() {
            return IntRange.emptyRange();
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
