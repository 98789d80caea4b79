package std;

/**
 * A collection of utilities to deal with {@link Predicate}.
 */
public abstract class Predicate$<T> implements Function<Boolean, T> {
	/**
	 * logical or
	 */
	public static <T> Predicate<T> or(Predicate<T> root, final Predicate<T> next2) {
		// Short-circuits: next2 runs only when root returns false.
		return t -> root.apply(t) || next2.apply(t);
	}

	/**
	 * logical and
	 */
	public static <T> Predicate<T> and(final Predicate<T> next1, final Predicate<T> next2) {
		// Short-circuits: next2 runs only when next1 returns true.
		return t -> next1.apply(t) && next2.apply(t);
	}

	/**
	 * logical xor.
	 */
	public static <T> Predicate<T> xor(final Predicate<T> next1, final Predicate<T> next2) {
		// Both predicates always run.
		return t -> next1.apply(t) ^ next2.apply(t);
	}

	/**
	 * logical not
	 */
	public static <T> Predicate<T> not(final Predicate<T> next1) {
		return t -> !next1.apply(t);
	}
}
