package de.brilaro.lib.utils.html;

import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the declarations of an inline style attribute ("name: value; ...") into a map, and writes
 * the map back into the attribute.
 */
public class SimpleCSSInlineParser {
    private Element mElement;
    /**
     * Linked, so updateDOM writes the declarations back in parse order; a repeated name keeps its
     * first position but takes the last value.
     */
    private final LinkedHashMap<String, String> mProperties = new LinkedHashMap<String, String>();

    /**
     * Property names are lower cased; declarations without a colon are skipped.
     */
    public void parse(Element elem, String style) {
        mElement = elem;
        mProperties.clear();
        if (style == null) {
            return;
        }
        for (String decl : style.split(";")) {
            int colon = decl.indexOf(':');
            // colon > 0 skips a declaration that starts with a colon; a name of only spaces still
            // gives an empty key after the trim.
            if (colon > 0) {
                mProperties.put(decl.substring(0, colon).trim().toLowerCase(), decl.substring(colon + 1).trim());
            }
        }
    }

    public Map<String, String> getCSSProperties() {
        return mProperties;
    }

    /**
     * Writes the properties into the style attribute of the parsed element.
     */
    public void updateDOM() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mProperties.entrySet()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e.getKey()).append(": ").append(e.getValue()).append(';');
        }
        // Needs an earlier parse call, which sets the element that is written to.
        mElement.setAttribute("style", sb.toString());
    }
}
