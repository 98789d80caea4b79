package de.brilaro.jkvc;

/**
 * One named, typed value of an {@link Entry}.
 */
public abstract class Field {

	private final String mName;

	/**
	 * The name is fixed for the life of the field.
	 */
	protected Field(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public abstract Type getType();

	/**
	 * The value as an object a session can store.
	 */
	public abstract Object getGenericValue();
}
