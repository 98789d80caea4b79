/*
 * A mutable filter property that keeps its value as a string and parses it through its
 * FilterPropertyType on each getAsX call, so a getter of the wrong type throws
 * IllegalArgumentException.
 */
package com.brilaro.wdg.filter;

public class DefaultSettableFilterProperty implements SettableFilterProperty {
	private FilterPropertyType type;
	private String name;
	private String value;
	private boolean enabled;
	
	public DefaultSettableFilterProperty(FilterPropertyType type, String name, String value, boolean enabled) {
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
	
	
	/**
	 * Both setters replace the type along with the value, so a TInt property set to 0.5f becomes
	 * TFloat holding "0.5", and getAsInt then throws.
	 */
	@Override
	public void setAsFloat(float v) {
		this.type = FilterPropertyType.TFloat;
		this.value = Float.toString(v);
	}
	
	@Override
	public void setAsBoolean(boolean b) {
		this.type = FilterPropertyType.TBool;
		this.value = Boolean.toString(b);
	}

	@Override
	public long getAsLong() {
		return getType().asLong(value);
	}
}
