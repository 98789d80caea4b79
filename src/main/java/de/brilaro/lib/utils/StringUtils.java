package de.brilaro.lib.utils;

import java.util.ArrayList;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Splits s at each separator; empty parts (from leading, trailing or repeated separators) are
     * left out, so "/a//b/" gives {"a", "b"}.
     * 
     * @return the parts, or null if s is null
     */
    public static String[] split(String s, char separator) {
        if (s == null) {
            return null;
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // Treating the end of s as a separator adds the last part inside the loop, with no
            // extra step after it.
            if (i == s.length() || s.charAt(i) == separator) {
                // Empty parts are skipped, so an empty s gives an empty array, not an array
                // holding one empty string.
                if (i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }
}
