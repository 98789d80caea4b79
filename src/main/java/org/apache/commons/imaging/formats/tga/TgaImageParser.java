/*
 * Declares a public class in the TGA format package with no fields or methods.
 */
package org.apache.commons.imaging.formats.tga;

public class TgaImageParser {
}
