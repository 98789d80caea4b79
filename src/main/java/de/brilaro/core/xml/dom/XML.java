package de.brilaro.core.xml.dom;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A parsed XML document, seen as its root element.
 */
public class XML extends XMLElement {

	private XML(Element root) {
		super(root);
	}

	/**
	 * Parses the whole stream; the stream is left open.
	 */
	public static XML load(InputStream in) throws IOException {
		// Parser configuration errors and parse errors both come out as IOException, so callers
		// handle one exception type.
		try {
			return new XML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}
}
