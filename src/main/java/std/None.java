package std;

/**
 * The one value of a result that carries no value.
 */
public final class None {
	public static final None NIL = new None();

	/**
	 * Private so NIL stays the only instance and can be compared with ==.
	 */
	private None() {
	}

	@Override
	public String toString() {
		return "None";
	}
}
