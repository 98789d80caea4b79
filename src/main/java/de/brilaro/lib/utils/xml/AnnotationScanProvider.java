/*
 * Turns the field annotations Attribute, Element, ElementList, Text and CDATA into plain
 * information objects that the reflection code can sort and read. The constructor fills a list
 * with one scanner per annotation type. A caller hands an annotation to each scanner in turn. Each
 * scanner returns null unless the annotation is of its own type, so the first non-null result
 * identifies the kind. Each result carries one of the TYPE_ codes below in its type field, plus
 * the annotation's settings copied into public fields.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.AnnotationInformation;
import de.brilaro.lib.utils.AnnotationScanner;
import de.brilaro.lib.utils.IAnnotationScanProvider;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class AnnotationScanProvider implements IAnnotationScanProvider {
  /**
   * Codes written into AnnotationInformation.type so readers can branch on the kind without
   * instanceof checks; ReflectedFieldInformation compares against TYPE_TEXT to allow only one text
   * field per class.
   */
  public static final int TYPE_ELEMENT = 0;
  public static final int TYPE_ATTRIBUTE = 1;
  public static final int TYPE_ELEMENTLIST = 2;
  public static final int TYPE_ROOT = 3;
  public static final int TYPE_TEXT = 4;
  public static final int TYPE_CDATA = 5;

  public static class ARootInformation extends AnnotationInformation {
    public String name;
  }

  public static class AElementInformation extends AnnotationInformation {
    public String name;
    public boolean required;
  }

  public static class AElementListInformation extends AnnotationInformation {
    public String entry;
    public boolean required;
  }

  public static class AAttributeInformation extends AnnotationInformation {
    public String name;
    public boolean required;
    public int chars;
    public boolean boolNumber;
    public String datePattern;
  }

  public static class ATextInformation extends AnnotationInformation {
    public boolean required;
    public String datePattern;
  }

  public static class ACDATAInformation extends AnnotationInformation {
    public boolean required;
  }

  /**
   * Scanners are tried in this list's order. Each one matches a different annotation type, so the
   * order decides only how many scanners run before a match, not which one matches.
   */
  private ArrayList<AnnotationScanner> mScanner = new ArrayList<>();

  public AnnotationScanProvider() {
    mScanner.add(new ASAttribute());
    mScanner.add(new ASElement());
    mScanner.add(new ASElementList());
    mScanner.add(new ASText());
    mScanner.add(new ASCDATA());
  }

  /**
   * Returns the live list, not a copy, so a caller can add or remove scanners and change what
   * later scans recognise.
   */
  @Override public List<AnnotationScanner> getScanner() {
    return mScanner;
  }

  public static class ASAttribute implements AnnotationScanner {
    /**
     * Copies every Attribute setting, including chars (default -1) and datePattern (empty by
     * default). The inherited order field is not set here, unlike in the Element and ElementList
     * scanners.
     */
    @Override public AAttributeInformation scan(Annotation annotation) {
      AAttributeInformation retval = null;
      if (annotation instanceof Attribute) {
        Attribute elem = (Attribute) annotation;
        retval = new AAttributeInformation();
        retval.name = elem.name();
        retval.required = elem.required();
        retval.type = TYPE_ATTRIBUTE;
        retval.datePattern = elem.datePattern();
        retval.chars = elem.chars();
        retval.boolNumber = elem.boolNumber();
      }
      return retval;
    }
  }

  public static class ASElement implements AnnotationScanner {
    @Override public AElementInformation scan(Annotation annotation) {
      AElementInformation retval = null;
      if (annotation instanceof Element) {
        Element elem = (Element) annotation;
        retval = new AElementInformation();
        retval.name = elem.name();
        retval.required = elem.required();
        retval.type = TYPE_ELEMENT;
        // Only the Element and ElementList scanners copy an order value into the inherited order
        // field.
        retval.order = elem.order();
      }
      return retval;
    }
  }

  public static class ASElementList implements AnnotationScanner {
    @Override public AElementListInformation scan(Annotation annotation) {
      AElementListInformation retval = null;
      if (annotation instanceof ElementList) {
        ElementList elem = (ElementList) annotation;
        retval = new AElementListInformation();
        retval.entry = elem.entry();
        retval.required = elem.required();
        retval.type = TYPE_ELEMENTLIST;
        retval.order = elem.order();
      }
      return retval;
    }
  }

  public static class ASText implements AnnotationScanner {
    @Override public ATextInformation scan(Annotation annotation) {
      ATextInformation retval = null;
      if (annotation instanceof Text) {
        Text elem = (Text) annotation;
        retval = new ATextInformation();
        retval.required = elem.required();
        retval.type = TYPE_TEXT;
        retval.datePattern = elem.datePattern();
      }
      return retval;
    }
  }

  public static class ASCDATA implements AnnotationScanner {
    @Override public ACDATAInformation scan(Annotation annotation) {
      ACDATAInformation retval = null;
      if (annotation instanceof CDATA) {
        CDATA elem = (CDATA) annotation;
        retval = new ACDATAInformation();
        retval.required = elem.required();
        // CDATA carries nothing but required, so the result holds just that flag and the type
        // code.
        retval.type = TYPE_CDATA;
      }
      return retval;
    }
  }

}
