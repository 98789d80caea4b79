/*
 * Implements TagSoup's AutoDetector so the parser reads input in a fixed character set instead of
 * detecting one. setCharSet must be called before parsing, and an unknown charset name ends in a
 * RuntimeException.
 */
package de.brilaro.lib.utils.xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.ccil.cowan.tagsoup.AutoDetector;

/**
 * helper class to activate a given character set
 */
public class ForceCharsetReader implements AutoDetector {
  private String charSet;

  @Override
  public Reader autoDetectingReader(InputStream i) {
    try {
      return new InputStreamReader(i, charSet);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      throw new RuntimeException("Readererror");
    }
  }

  public String getCharSet() {
    return charSet;
  }

  public void setCharSet(String charSet) {
    this.charSet = charSet;
  }

}
