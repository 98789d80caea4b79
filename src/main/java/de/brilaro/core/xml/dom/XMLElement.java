package de.brilaro.core.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A read view of an element of a parsed XML document.
 */
public class XMLElement {

	private final Element mElement;

	XMLElement(Element element) {
		mElement = element;
	}

	public String getName() {
		return mElement.getTagName();
	}

	/**
	 * The attribute's value, or null if the element has no such attribute.
	 */
	public String getAttribute(String name) {
		// DOM's getAttribute gives an empty string for a missing attribute, so hasAttribute keeps
		// missing (null) apart from empty.
		return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
	}

	/**
	 * Only direct children that are elements, in document order. Text and comments are skipped,
	 * and each call builds a new list.
	 */
	public List<XMLElement> getChildElements() {
		List<XMLElement> children = new ArrayList<XMLElement>();
		for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add(new XMLElement((Element) n));
			}
		}
		return children;
	}

	/**
	 * The first child element of the given name, or null.
	 */
	public XMLElement getChildElement(String name) {
		for (XMLElement child : getChildElements()) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Follows child elements by name, e.g. "journal/entry", or returns null where one is missing.
	 */
	public XMLElement getChildElementByPath(String path) {
		XMLElement current = this;
		// A leading slash gives an empty first name, which no element has, so the result is null.
		for (String name : path.split("/")) {
			if (current == null) {
				return null;
			}
			current = current.getChildElement(name);
		}
		return current;
	}
}
