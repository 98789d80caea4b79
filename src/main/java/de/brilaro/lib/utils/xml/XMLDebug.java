/*
 * Debug helpers for DOM documents, active by default until setDebug(false) is called.
 * debugPrintWrite serialises a document into a new file named after the method and the current
 * time in milliseconds, and swallows any error. debugPrint logs the serialised text and lets
 * serialisation errors propagate.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.TextUtils;

import java.io.File;

import org.w3c.dom.Document;

public class XMLDebug {
  private static boolean m_debug = true;

  public static void setDebug(boolean set) {
    m_debug = set;
  }

  public static void debugPrintWrite(String method, Document doc) {
    if (m_debug) {
      try {
        String xml = XMLHelper.transform(doc);
        TextUtils.storeTextToFile(new File("/sdcard/" + method + "_" + System.currentTimeMillis() + ".xml"), xml);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void debugPrint(String method, Document doc) throws Exception {
    if (m_debug) {
      if (doc == null) {
        Log.w(XMLDebug.class, "CANT DEBUG PRINT, IT IS NULL");
      } else {
        Log.d(XMLDebug.class, method, XMLHelper.transform(doc));
      }
    }
  }
}
