/*
 * Snapshots a throwable and its chain of causes into plain objects, each level holding message,
 * class name and frames, and serializes that tree as JSON or as nested XML; a static helper
 * formats a live throwable as text instead. The constructor recurses through getCause, so the
 * snapshot holds one nested JThrowable per cause.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

public class JThrowable
{
	private JThrowable mCause;
	private String mMessage;
	private JStackTraceElement[] mStackTrace;
	private String mThrowableClass;
	
	/**
	 * The throwable must be non-null; the cause is snapshotted first, so the whole chain below
	 * this level exists before this level's own fields are set.
	 */
	public JThrowable(Throwable t)
	{
		if (t.getCause() != null)
		{
			mCause = new JThrowable(t.getCause());
		}
		mMessage = t.getMessage();
		mThrowableClass = t.getClass().getName();
		mStackTrace = new JStackTraceElement[t.getStackTrace().length];
		for (int i = 0; i < mStackTrace.length; i++)
		{
			mStackTrace[i] = new JStackTraceElement(t.getStackTrace()[i]);
		}
	}
	
	public JThrowable getCause()
	{
		return mCause;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public JStackTraceElement[] getStackTrace()
	{
		return mStackTrace;
	}
	
	public String getThrowableClass()
	{
		return mThrowableClass;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.putOpt("message", mMessage);
		obj.putOpt("class", mThrowableClass);
		
		JSONArray trace = new JSONArray();
		for (JStackTraceElement e : mStackTrace)
		{
			trace.put(e.toJSON());
		}
		obj.put("stacktrace", trace);
		if (mCause != null)
		{
			obj.put("cause", mCause.toJSON());
		}
		return obj;
	}
	
	@Override
	public String toString()
	{
		try
		{
			// Pretty-prints with an indent of two, and a JSONException is rethrown unchecked so
			// that toString keeps the Object signature.
			return toJSON().toString(2);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static String toString(Throwable t)
	{
		String NL = System.getProperty("line.separator");
		if (t == null)
		{
			return "no throwable";
		}
			
		StringBuilder buf = new StringBuilder("");
		buf.append(t.toString());
		buf.append(NL);
		for (StackTraceElement el : t.getStackTrace())
		{
			buf.append(el);
			buf.append(NL);
		}
		
    	// Each cause follows as a "Caused by:" line with its frames indented by five spaces and
    	// two empty lines after it, so an exception with one cause gives its own line and frames,
    	// then that one cause block.
    	Throwable cause = t;
        while((cause=cause.getCause())!=null)
        {
        	buf.append("Caused by: ");
        	buf.append(cause.toString());
        	buf.append(NL);
        	for (StackTraceElement el : cause.getStackTrace())
    		{
        		buf.append("     ");
    			buf.append(el);
    			buf.append(NL);
    		}
        	buf.append(NL);
        	buf.append(NL);
        }
		
		return buf.toString();
	}

	public void toXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Nesting is throwable, then stacktrace holding one stack element per frame, then an
		// optional cause element wrapping the cause's own throwable element, so the depth grows by
		// two per cause.
		serializer.startTag(null, "throwable");
		serializer.attribute(null, "message", mMessage);
		serializer.attribute(null, "class", mThrowableClass);
		
		serializer.startTag(null, "stacktrace");
		for (JStackTraceElement e : mStackTrace)
		{
			e.toXML(serializer);
		}
		serializer.endTag(null, "stacktrace");
		
		if (mCause != null)
		{
			serializer.startTag(null, "cause");
			mCause.toXML(serializer);
			serializer.endTag(null, "cause");
		}
		
		serializer.endTag(null, "throwable");
	}
	
	
}
