/*
 * Implements this library's XmlSerializer by forwarding every call to an org.xmlpull serializer
 * obtained from XmlPullParserFactory. The usual pull-serializer order applies: setOutput first,
 * then startDocument, nested startTag, attribute, text and endTag calls, and endDocument last. The
 * tag, attribute and text methods return this wrapper, not the inner serializer, so chained calls
 * stay on this interface.
 */
package de.brilaro.core.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes XML with the platform's XML pull serializer, which does the work.
 */
public class FastXMLSerializer implements XmlSerializer {

	/**
	 * Created once per wrapper and kept for its life; state such as depth, namespace and prefixes
	 * lives in it.
	 */
	private final org.xmlpull.v1.XmlSerializer mSerializer;

	public FastXMLSerializer() {
		try {
			mSerializer = XmlPullParserFactory.newInstance().newSerializer();
		} catch (XmlPullParserException e) {
			// The factory's checked XmlPullParserException becomes unchecked, so constructing
			// needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param indent
	 *            whether the output is indented
	 */
	public FastXMLSerializer(boolean indent) {
		this();
		// Sets the XmlPull indentation feature right after construction, before any output is set.
		mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", indent);
	}

	@Override
	public void setFeature(String name, boolean state) {
		mSerializer.setFeature(name, state);
	}

	@Override
	public boolean getFeature(String name) {
		return mSerializer.getFeature(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		mSerializer.setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return mSerializer.getProperty(name);
	}

	@Override
	public void setOutput(OutputStream os, String encoding) throws IOException {
		mSerializer.setOutput(os, encoding);
	}

	@Override
	public void setOutput(Writer writer) throws IOException {
		mSerializer.setOutput(writer);
	}

	@Override
	public void startDocument(String encoding, Boolean standalone) throws IOException {
		mSerializer.startDocument(encoding, standalone);
	}

	@Override
	public void endDocument() throws IOException {
		// Closes any start tags still open and flushes the output.
		mSerializer.endDocument();
	}

	@Override
	public void setPrefix(String prefix, String namespace) throws IOException {
		// A prefix binding applies to the next startTag, so it must be set before the element it
		// belongs to.
		mSerializer.setPrefix(prefix, namespace);
	}

	@Override
	public String getPrefix(String namespace, boolean generatePrefix) {
		return mSerializer.getPrefix(namespace, generatePrefix);
	}

	@Override
	public int getDepth() {
		return mSerializer.getDepth();
	}

	@Override
	public String getNamespace() {
		return mSerializer.getNamespace();
	}

	@Override
	public String getName() {
		return mSerializer.getName();
	}

	@Override
	public XmlSerializer startTag(String namespace, String name) throws IOException {
		mSerializer.startTag(namespace, name);
		return this;
	}

	@Override
	public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
		// Attributes belong to the start tag still open, so they must come before any text or
		// child tag.
		mSerializer.attribute(namespace, name, value);
		return this;
	}

	@Override
	public XmlSerializer endTag(String namespace, String name) throws IOException {
		mSerializer.endTag(namespace, name);
		return this;
	}

	@Override
	public XmlSerializer text(String text) throws IOException {
		mSerializer.text(text);
		return this;
	}

	@Override
	public XmlSerializer text(char[] buf, int start, int len) throws IOException {
		mSerializer.text(buf, start, len);
		return this;
	}

	@Override
	public void cdsect(String text) throws IOException {
		mSerializer.cdsect(text);
	}

	@Override
	public void entityRef(String text) throws IOException {
		mSerializer.entityRef(text);
	}

	@Override
	public void processingInstruction(String text) throws IOException {
		mSerializer.processingInstruction(text);
	}

	@Override
	public void comment(String text) throws IOException {
		mSerializer.comment(text);
	}

	@Override
	public void docdecl(String text) throws IOException {
		mSerializer.docdecl(text);
	}

	@Override
	public void ignorableWhitespace(String text) throws IOException {
		mSerializer.ignorableWhitespace(text);
	}

	@Override
	public void flush() throws IOException {
		mSerializer.flush();
	}
}
