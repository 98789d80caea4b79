package de.brilaro.lib.view.dnd;

/**
 * Nearly a copy of DataFlavor from awt<br>
 * <br>
 * Also kind like a MimeType
 */
public class DataFlavor {
	/**
	 * the type or mime type
	 */
	private String mType;

	/**
	 * Creates a new flavor by name
	 * 
	 * @param flavor
	 */
	public DataFlavor(String flavor) {
		mType = flavor;
	}

	/**
	 * Creates a new flavor by class
	 * 
	 * @param clazz
	 */
	public DataFlavor(Class<?> clazz) {
		// Takes the fully qualified class name, so two classes with the same simple name in
		// different packages give different flavors.
		mType = clazz.getName();
	}

	/**
	 * Returns the "flavor"
	 * 
	 * @return
	 */
	public String getFlavor() {
		return mType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only mType counts, so equality and hashing agree; a null type hashes to 31.
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain DataFlavor with the same
		// type.
		if (getClass() != obj.getClass())
			return false;
		DataFlavor other = (DataFlavor) obj;
		if (mType == null) {
			if (other.mType != null)
				return false;
		} else if (!mType.equals(other.mType))
			return false;
		return true;
	}

}
