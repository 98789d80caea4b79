package de.brilaro.imageeffects;

import java.util.HashMap;
import java.util.Map;

/**
 * The various possible types for some {@link FilterProperty} with the according
 * Java native type.
 * 
 * 
 */
public enum FilterPropertyType {
	// java primitives
	TLong(long.class), TInt(int.class), TFloat(float.class), TDouble(
			double.class), TString(String.class), TBool(boolean.class);
	
	/**
	 * Keys are the constant names, for example "TFloat", which is what toString returns for an
	 * enum.
	 */
	private static final Map<String, FilterPropertyType> stringToEnum = new HashMap<String, FilterPropertyType>();
    static { // Initialize map from constant name to enum constant
        for (FilterPropertyType op : values())
            stringToEnum.put(op.toString(), op);
    }
    // Returns the type for the given name, or null if the name is unknown
    public static FilterPropertyType fromString(String symbol) {
        // Lookup is case-sensitive.
        return stringToEnum.get(symbol);
    }

	private final Class<?> type;

	private FilterPropertyType(Class<?> type) {
		this.type = type;
	}

	/**
	 * Each conversion first checks that the constant matches the requested Java type, so
	 * TLong.asInt("5") throws even though the text parses.
	 */
	public int asInt(String v) throws IllegalArgumentException {
		if (type != int.class) {
			throw new IllegalArgumentException("int expected");
		}

		try {
			return Integer.parseInt(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}
	
	public String toIntString(int v) {
		if (type != int.class) {
			throw new IllegalArgumentException("int expected");
		}

		return Integer.toString(v);
	}
	
	public String toLongString(long v) {
		if (type != long.class) {
			throw new IllegalArgumentException("long expected");
		}

		return Long.toString(v);
	}
	public long asLong(String v) throws IllegalArgumentException {
		if (type != long.class) {
			throw new IllegalArgumentException("long expected");
		}

		try {
			return Long.parseLong(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}

	public float asFloat(String v) throws IllegalArgumentException {
		if (type != float.class) {
			throw new IllegalArgumentException("float expected");
		}

		try {
			return Float.parseFloat(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}
	
	public String toFloatString(float v) {
		if (type != float.class) {
			throw new IllegalArgumentException("float expected");
		}

		return Float.toString(v);
	}

	public double asDouble(String v) throws IllegalArgumentException {
		if (type != double.class) {
			throw new IllegalArgumentException("double expected");
		}

		try {
			return Double.parseDouble(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}
	
	public String toDoubleString(double v) {
		if (type != double.class) {
			throw new IllegalArgumentException("double expected");
		}

		return Double.toString(v);
	}

	public boolean asBool(String v) throws IllegalArgumentException {
		if (type != boolean.class) {
			throw new IllegalArgumentException("boolean expected");
		}

		try {
			// parseBoolean never throws; any text other than a case-insensitive "true", including
			// null, gives false.
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			throw new IllegalArgumentException("not able to parse " + v, e);
		}
	}
	
	public String toBoolString(boolean v) {
		if (type != boolean.class) {
			throw new IllegalArgumentException("boolean expected");
		}

		return Boolean.toString(v);
	}

	public String asString(String v) throws IllegalArgumentException {
		if (type != String.class) {
			throw new IllegalArgumentException("String expected");
		}

		// Returned unchanged, null included.
		return v;
	}
	
	public String toStringString(String v) {
		if (type != String.class) {
			throw new IllegalArgumentException("String expected");
		}

		return v;
	}
}
