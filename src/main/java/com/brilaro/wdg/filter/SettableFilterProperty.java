package com.brilaro.wdg.filter;

/**
 * A property setter for a filter setting.
 * 
 * 
 */
public interface SettableFilterProperty extends FilterProperty {

	/**
	 * Each setter also changes the property type to that of its argument.
	 */
	public void setAsFloat(float v);
	public void setAsBoolean(boolean v);
	

}
