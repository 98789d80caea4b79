package de.brilaro.lib.view;

import android.graphics.Bitmap;
import android.graphics.Paint;

import de.brilaro.lib.widget.interfaces.IUIDelegate;

import java.util.HashMap;

/**
 * A class that maps String to UI defaults, that are parameter values e.g. resources like drawables, ids, 
 * animations and so on. These UI parameter depend sensitive on the current look and feel
 * @hide
 */
public class UIDefaults extends HashMap<String, Object> {	
	private static final long serialVersionUID = 5674840349795914460L;

	/**
	 * Throws instead of returning null, whether the key is absent or mapped to null, so the typed
	 * getters below never return null.
	 */
	public Object get(String key) {		
		Object res = super.get(key);
		if(res==null){
			throw new RuntimeException("the key " + key + " does not exist in the current map, please setup the LookAndFeel which generated this map properly or check your call code"); 
		}		
		return res;
	}
	
	public int getInt(String key){
		// The unboxing cast throws ClassCastException if the stored value is not an Integer.
		// Colors and resource ids must therefore be stored as Integer too.
		return (Integer)get(key);
	}
	
	public float getFloat(String key){
		return (Float)get(key);
	}
	
	public boolean getBoolean(String key){
		return (Boolean)get(key);
	}
	
	public Paint getPaint(String key){
		return (Paint)get(key);
	}
	
	public String getString(String key){		
		return (String)get(key);
	}
	
	public int getRessourceID(String key){
		return getInt(key);
	}

	public int getColor(String key){
		return getInt(key);
	}
	
	public Bitmap getBitmap(String key){
		return (Bitmap)get(key);
	}

	public IUIDelegate getUIDelegate(String key) {
		return (IUIDelegate) get(key);
	}
}
