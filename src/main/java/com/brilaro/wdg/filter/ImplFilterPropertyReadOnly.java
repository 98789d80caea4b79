/*
 * An immutable filter property whose value is kept as text and parsed through its
 * FilterPropertyType on each getter call; FilterPropertyTemplate builds its defaults, limits and
 * snap from it. Equality and hashing cover the type, name, value text and enabled flag.
 */
package com.brilaro.wdg.filter;

/**
 * A read-only filter property.
 * 
 * 
 */
class ImplFilterPropertyReadOnly implements FilterProperty {
	private final FilterPropertyType type;
	private final String name;
	private final String value;
	private final boolean enabled;

	public ImplFilterPropertyReadOnly(FilterPropertyType type, String name,String value, boolean enabled) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.enabled = enabled;
	}

	@Override
	public FilterPropertyType getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Getters for another type throw IllegalArgumentException, e.g. getAsInt on a TFloat property.
	 */
	@Override
	public int getAsInt() {
		return getType().asInt(value);
	}
	
	@Override
	public float getAsFloat() {
		return getType().asFloat(value);
	}
	
	@Override
	public double getAsDouble() {
		return getType().asDouble(value);

	}
	
	@Override
	public boolean getAsBoolean() {
		return getType().asBool(value);
	}
	
	@Override
	public String getAsString() {
		return getType().asString(value);

	}
	

	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public long getAsLong() {
		return getType().asLong(value);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the hash codes Boolean gives for true and false.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImplFilterPropertyReadOnly other = (ImplFilterPropertyReadOnly) obj;
		if (enabled != other.enabled)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type != other.type)
			return false;
		// Values are compared as text, so "1.0" and "1" differ even where both parse to the same
		// float.
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}



	

}
