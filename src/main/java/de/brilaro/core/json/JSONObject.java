/*
 * Wraps an org.json object as its delegate and forwards each call, rethrowing the library's
 * checked JSONException as this package's unchecked one. Stored values are unwrapped to their
 * delegates and read values are wrapped again, so JSONObject and JSONArray wrappers nest and share
 * data both ways. It also adds UTF-8 stream reading and writing and key-set helpers.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import de.brilaro.core.text.UtilText;

/**
 * org.json's JSONObject (which does the work) with unchecked exceptions. Nested objects and arrays
 * that are read are views of the same data.
 */
public class JSONObject {
	/**
	 * Package-visible so JSONArray and unwrap can hand the delegate straight to org.json.
	 */
	final org.json.JSONObject mDelegate;

	public JSONObject() {
		mDelegate = new org.json.JSONObject();
	}

	public JSONObject(String json) {
		try {
			mDelegate = new org.json.JSONObject(json);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject delegate) {
		mDelegate = delegate;
	}

	/**
	 * Turns a wrapper into the org.json value it holds before storing, so org.json never sees
	 * these wrapper classes; other values, null included, pass through unchanged.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).mDelegate;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).mDelegate;
		}
		return value;
	}

	/**
	 * The reverse of unwrap for values read out: a nested org.json container gets a new wrapper on
	 * the same delegate, so edits through it change this object; everything else is returned as
	 * is.
	 */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	public JSONObject put(String name, Object value) {
		try {
			mDelegate.put(name, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/**
	 * Puts nothing when name or value is null.
	 */
	public JSONObject putOpt(String name, Object value) {
		try {
			mDelegate.putOpt(name, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public Object remove(String name) {
		// The removed value is wrapped as get does; wrap passes a null result through unchanged.
		return wrap(mDelegate.remove(name));
	}

	public boolean has(String name) {
		return mDelegate.has(name);
	}

	public int length() {
		return mDelegate.length();
	}

	public Iterator<String> keys() {
		// The delegate's own iterator; keySet copies it when a stable set is needed.
		return mDelegate.keys();
	}

	public Object get(String name) {
		try {
			return wrap(mDelegate.get(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Object opt(String name) {
		return wrap(mDelegate.opt(name));
	}

	public String getString(String name) {
		try {
			return mDelegate.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String name) {
		try {
			return mDelegate.getInt(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String name) {
		try {
			return mDelegate.getLong(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String name) {
		try {
			return new JSONObject(mDelegate.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String name) {
		try {
			return new JSONArray(mDelegate.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String optString(String name) {
		return mDelegate.optString(name);
	}

	public String optString(String name, String fallback) {
		return mDelegate.optString(name, fallback);
	}

	public int optInt(String name) {
		return mDelegate.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return mDelegate.optInt(name, fallback);
	}

	public long optLong(String name) {
		return mDelegate.optLong(name);
	}

	public long optLong(String name, long fallback) {
		return mDelegate.optLong(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		// Null when the name is missing or holds no object, otherwise a wrapper sharing the nested
		// delegate.
		org.json.JSONObject o = mDelegate.optJSONObject(name);
		return o == null ? null : new JSONObject(o);
	}

	public JSONArray optJSONArray(String name) {
		org.json.JSONArray a = mDelegate.optJSONArray(name);
		return a == null ? null : new JSONArray(a);
	}

	@Override
	public String toString() {
		return mDelegate.toString();
	}

	public String toString(int indentSpaces) {
		try {
			return mDelegate.toString(indentSpaces);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Parses the rest of the stream as UTF-8 JSON text; the stream is left open.
	 */
	public static JSONObject read(InputStream in) {
		try {
			// Only read failures arrive here as java.io.IOException; parse errors already come
			// unchecked from the String constructor.
			return new JSONObject(UtilText.readUTF(in));
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Writes the compact JSON text as UTF-8.
	 */
	public void write(OutputStream out) throws IOException {
		// Encodes the compact form from toString; the stream is neither flushed nor closed, and
		// its IOException passes through unwrapped.
		out.write(toString().getBytes(StandardCharsets.UTF_8));
	}

	public Set<String> keySet() {
		// A LinkedHashSet keeps the delegate iterator's order, and the copy stays valid if the
		// object changes afterwards.
		Set<String> names = new LinkedHashSet<String>();
		for (Iterator<String> it = keys(); it.hasNext();) {
			names.add(it.next());
		}
		return names;
	}

	/**
	 * The names of the object, or null if it has none.
	 */
	public static String[] getNames(JSONObject object) {
		Set<String> names = object.keySet();
		// An empty object yields null rather than an empty array, so callers must check for it.
		return names.isEmpty() ? null : names.toArray(new String[names.size()]);
	}
}
