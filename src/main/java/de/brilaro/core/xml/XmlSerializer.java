package de.brilaro.core.xml;

/**
 * The XML pull API's serializer, under the library's name.
 */
public interface XmlSerializer extends org.xmlpull.v1.XmlSerializer {
}
