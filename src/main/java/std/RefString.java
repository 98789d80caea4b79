/*
 * Mutable holder for a String that may be null; get reports a null value as an empty Optional.
 */
package std;

public class RefString {
	private String mValue;

	public RefString() {
	}

	public RefString(final String value) {
		mValue = value;
	}

	public void setValue(final String value) {
		mValue = value;
	}

	public Optional<String> get() {
		return Optional.some(mValue);
	}
}
