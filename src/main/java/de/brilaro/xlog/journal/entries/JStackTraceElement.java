/*
 * Copies the five values of a Java stack frame into its own fields so they outlive the frame, and
 * writes them either as a JSON object or as one XML element that carries them as attributes.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

public class JStackTraceElement
{
	private String mClassName;
	private String mFileName;
	private int mLineNumber;
	private String mMethodName;
	private boolean mNativeMethod;
	
	public JStackTraceElement(StackTraceElement element)
	{
		mClassName = element.getClassName();
		mFileName = element.getFileName();
		// getLineNumber is negative when the frame has no line information, and that negative
		// value is kept and written unchanged.
		mLineNumber = element.getLineNumber();
		mMethodName = element.getMethodName();
		mNativeMethod = element.isNativeMethod();
	}

	public String getClassName()
	{
		return mClassName;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public int getLineNumber()
	{
		return mLineNumber;
	}

	public String getMethodName()
	{
		return mMethodName;
	}

	public boolean isNativeMethod()
	{
		return mNativeMethod;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.putOpt("class", mClassName);
		obj.putOpt("file", mFileName);
		obj.putOpt("line", mLineNumber);
		obj.putOpt("method", mMethodName);
		obj.putOpt("native", mNativeMethod);
		return obj;
	}

	public void toXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag(null, "stack");

		serializer.attribute(null, "class", mClassName);
		serializer.attribute(null, "file", mFileName);
		// The XML form writes the line as decimal text and the native flag as 1 or 0, while the
		// JSON form keeps a number and a boolean.
		serializer.attribute(null, "line", "" + mLineNumber);
		serializer.attribute(null, "method", mMethodName);
		serializer.attribute(null, "native", mNativeMethod ? "1" : "0");

		serializer.endTag(null, "stack");
	}

}
