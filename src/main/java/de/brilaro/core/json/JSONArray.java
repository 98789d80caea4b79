/*
 * Keeps an org.json array as its delegate and forwards each call, rethrowing the library's checked
 * JSONException as this package's unchecked one. Values go in through JSONObject.unwrap and come
 * out through JSONObject.wrap, so wrappers nest and read-outs share data with this array.
 */
package de.brilaro.core.json;

/**
 * org.json's JSONArray (which does the work) with unchecked exceptions.
 */
public class JSONArray {
	final org.json.JSONArray mDelegate;

	public JSONArray() {
		mDelegate = new org.json.JSONArray();
	}

	/**
	 * Copies the elements of the given array.
	 */
	public JSONArray(Object[] values) {
		// Each element is unwrapped, so a wrapper in the input is stored as its delegate and stays
		// shared with that wrapper.
		mDelegate = new org.json.JSONArray();
		for (Object v : values) {
			mDelegate.put(JSONObject.unwrap(v));
		}
	}

	JSONArray(org.json.JSONArray delegate) {
		mDelegate = delegate;
	}

	public int length() {
		return mDelegate.length();
	}

	public JSONArray put(Object value) {
		mDelegate.put(JSONObject.unwrap(value));
		return this;
	}

	public Object get(int index) {
		try {
			// A nested org.json container comes back as a new wrapper on the same delegate.
			return JSONObject.wrap(mDelegate.get(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) {
		try {
			return mDelegate.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(int index) {
		try {
			return mDelegate.getInt(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(int index) {
		try {
			return new JSONObject(mDelegate.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject o = mDelegate.optJSONObject(index);
		return o == null ? null : new JSONObject(o);
	}

	public String optString(int index) {
		return mDelegate.optString(index);
	}

	@Override
	public String toString() {
		return mDelegate.toString();
	}
}
