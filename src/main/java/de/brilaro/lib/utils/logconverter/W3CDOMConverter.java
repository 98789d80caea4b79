/*
 * Renders a W3C DOM node tree as indented XML-like text for logging. convert writes a leading line
 * break and starts a recursive walk at indent 2. Each element gets an opening tag with
 * single-quoted attributes, then its children two spaces deeper, then a closing tag. A document
 * node prints no tags of its own, and text nodes are written raw, with no indent or line break.
 */
package de.brilaro.lib.utils.logconverter;

import de.brilaro.lib.utils.LogFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class W3CDOMConverter implements LogFactory.MessageObjectConverter<Node> {

	private void toString(StringBuilder sb, Node root, int ind) {
		if (root.getNodeType() == Node.TEXT_NODE) {
			sb.append(root.getNodeValue());
		} else {
			if (root.getNodeType() != Node.DOCUMENT_NODE) {
				indent(sb, ind);
				sb.append("<");
				sb.append(root.getNodeName());

				// getAttributes is null for nodes without attributes, so it is checked before each
				// read.
				for (int k = 0; root.getAttributes() != null && k < root.getAttributes().getLength(); k++) {
					sb.append(" ");
					sb.append(root.getAttributes().item(k).getNodeName());
					sb.append("='");
					sb.append(root.getAttributes().item(k).getNodeValue());
					sb.append("'");
				}

				sb.append(">");
				sb.append("\n");
			}

			NodeList nodes = root.getChildNodes();
			int j = nodes.getLength();
			for (int i = 0; i < j; i++) {
				Node node = nodes.item(i);
				toString(sb, node, ind + 2);
			}
			if (root.getNodeType() != Node.DOCUMENT_NODE) {
				indent(sb, ind);
				sb.append("</");
				sb.append(root.getNodeName());
				sb.append(">");
				sb.append("\n");
			}

		}

	}

	private void indent(StringBuilder sb, int count) {
		for (int i = 0; i < count; i++) {
			sb.append(" ");
		}
	}

	@Override
	public String convert(Node node) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		toString(sb, node, 2);

		return sb.toString();
	}

	@Override
	public boolean isConvertible(Object o) {
		return o != null && o instanceof Node;
	}
}
