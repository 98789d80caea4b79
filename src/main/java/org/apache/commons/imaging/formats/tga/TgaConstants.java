/*
 * Declares an empty public class in the TGA format package, with no members.
 */
package org.apache.commons.imaging.formats.tga;

public class TgaConstants {
}
