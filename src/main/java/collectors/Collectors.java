package collectors;

import java.util.Collections;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public final class Collectors {

    /**
     * Having no characteristics means the finisher always runs and encounter order is kept.
     */
    private static final Set<Collector.Characteristics> NO_CHARACTERISTICS
            = Collections.emptySet();

    /**
     * Implementation class used by Collectors. Instances of this class are created
     * by the factory methods of Collectors.
     *
     * @param <T> the type of elements to be collected
     * @param <R> the type of the result
     */
    private static final class CollectorImpl<T, A, R> implements Collector<T, A, R> {
        private final Supplier<A> supplier;
        private final BiConsumer<A, T> accumulator;
        private final BinaryOperator<A> combiner;
        private final Function<A, R> finisher;
        private final Set<Characteristics> characteristics;

        private CollectorImpl(Supplier<A> supplier,
                      BiConsumer<A, T> accumulator,
                      BinaryOperator<A> combiner,
                      Function<A,R> finisher,
                      Set<Characteristics> characteristics) {
            this.supplier = supplier;
            this.accumulator = accumulator;
            this.combiner = combiner;
            this.finisher = finisher;
            this.characteristics = characteristics;
        }

        @Override
        public BiConsumer<A, T> accumulator() {
            return accumulator;
        }

        @Override
        public Set<Characteristics> characteristics() {
            return characteristics;
        }

        @Override
        public BinaryOperator<A> combiner() {
            return combiner;
        }

        @Override
        public Function<A, R> finisher() {
            return finisher;
        }

        @Override
        public Supplier<A> supplier() {
            return supplier;
        }
    }
    /**
     * Returns a {@code Collector} that maps the input elements to strings and joins
     * them with the given delimiter, prefix and suffix, in encounter order.
     *
     * @return A {@code Collector} that joins the mapped input elements into a
     * {@code String}, in encounter order
     */
    public static Collector<Object, ?, String> joining(CharSequence delimiter, CharSequence prefix, CharSequence suffix, Function<Object, String> mapping) {
        // Each accumulation gets its own StringJoiner. Parallel partial results are joined with
        // merge, which adds the other joiner's elements without its prefix or suffix. For example,
        // ", " with "[" and "]" over 1 and 2 gives "[1, 2]". Empty input gives "[]".
        return new CollectorImpl<Object, StringJoiner, String>(
                () -> new StringJoiner(delimiter, prefix, suffix),
                (a, t) -> a.add(mapping.apply(t)),
                StringJoiner::merge,
                StringJoiner::toString,
                NO_CHARACTERISTICS
        );
    }
}
