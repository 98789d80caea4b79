/*
 * Turns annotated Java objects into DOM nodes by reflection, using the per-class field information
 * that a ReflectionCache backed by an AnnotationScanProvider holds. The public marshal scans the
 * object's class, then the private recursive marshal walks that class's scanned fields and, by
 * each field's annotation type, writes a child element, an attribute, a list of child elements, a
 * text node or a CDATA section into the parent. Non-simple element values and list entries are
 * marshalled again by recursion into the new element. The static getRootName resolves the root
 * element name of a Root-annotated class; XMLHelper.XMLMeta uses it.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.AnnotationInformation;
import de.brilaro.lib.utils.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals annotated objects into DOM elements, using the annotation information scanned by the
 * {@link AnnotationScanProvider}.
 */
public class XMLMarshaller {

    /**
     * Shared cache of scanned annotation information; when getInstance returns null, the
     * constructor replaces it with a new instance built on an AnnotationScanProvider.
     */
    private ReflectionCache mAnnotationCache = ReflectionCache.getInstance();

    public XMLMarshaller() {
        if (mAnnotationCache == null) {
            mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
        }
    }

    /**
     * Converts the object to a dom element. Will scan for the java class annotations
     *
     * @param target
     *                to insert the marshalling into
     * @param obj
     *                the object to marshal. May not be null.
     * @throws Exception
     */
    public void marshal(Element target, Object obj) throws Exception {
        // The scan has to run before the lookup in the private marshal so that information for the
        // top-level class is there; all new nodes are created by target's owner document, so
        // target must belong to a document.
        mAnnotationCache.scan(obj.getClass());
        marshal(target.getOwnerDocument(), target, obj);
    }

    /**
     * Recursive worker: attributes, text and CDATA of obj go onto parent itself, while element and
     * list fields become new children of parent.
     */
    private void marshal(Document doc, Element parent, Object obj) throws Exception {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (obj == null) {
            throw new IllegalArgumentException("no way, don't bother me with null objects");
        }

        // the object's fields themselves do not hold the mapping information, so the
        // scanned field information of the object's class is used to run through all fields

        ReflectedFieldInformation fieldsInfo = mAnnotationCache.getFieldInformation(obj.getClass());
        // With no field information for the class, only a warning is logged and obj adds nothing,
        // so parent stays as it was.
        if (fieldsInfo == null) {
            Log.w(getClass(), "TODO: warning, no fieldsinfo for this guy " + obj.getClass());
        } else {
            ArrayList<AnnotationInformation> fields = fieldsInfo.getFields();
            int fieldCount = fields.size();
            // Fields are handled in the order the scanned information lists them, which is also
            // the order of the appended child elements.
            for (int i = 0; i < fieldCount; i++) {
                AnnotationInformation annotationInfo = fields.get(i);
                Field f = annotationInfo.field;

                switch (annotationInfo.type) {
                    case AnnotationScanProvider.TYPE_ELEMENT: {
                        AnnotationScanProvider.AElementInformation info = (AnnotationScanProvider.AElementInformation) annotationInfo;
                        String name;

                        // An empty annotation name falls back to the Java field name, e.g. a field
                        // title with name "" becomes an element named title.
                        if (info.name.length() == 0) {
                            name = f.getName();
                        } else {
                            name = info.name;
                        }

                        // An IllegalAccessException from Field.get is not caught here and
                        // propagates to the caller of marshal.
                        Object value = f.get(obj);

                        // A null value that is not required is skipped entirely: continue moves on
                        // to the next field and no empty element is written.
                        if (value == null) {
                            if (info.required) {
                                throw new IllegalArgumentException(
                                        "got an element which is null but is required: " + obj.getClass().getName()
                                        + "." + f.getName());
                            }
                            continue;
                        }

                        // The element is attached before its content is filled in, so the
                        // recursive call writes into a node that is already part of the tree.
                        Element elem = doc.createElement(name);
                        parent.appendChild(elem);
                        // String, Number, Boolean and Character values become a text child, e.g.
                        // an Integer 5 in field count gives <count>5</count>; any other type is
                        // marshalled as a nested annotated object.
                        if (value instanceof String || value instanceof Number || value instanceof Boolean
                                || value instanceof Character) {
                            XMLHelper.setTextContent(elem, convert(info, value));
                        } else {
                            marshal(doc, elem, value); // do recursion
                        }

                        break;
                    }
                    case AnnotationScanProvider.TYPE_ATTRIBUTE: {
                        AnnotationScanProvider.AAttributeInformation info = (AnnotationScanProvider.AAttributeInformation) annotationInfo;
                        String name;

                        // The same naming rule as for elements: an empty name means the field name
                        // is used.
                        if (info.name.length() == 0) {
                            name = f.getName();
                        } else {
                            name = info.name;
                        }
                        Object value = f.get(obj);
                        if (value == null) {
                            if (info.required) {
                                throw new IllegalArgumentException(
                                        "got an attribute which is null but is required: " + obj.getClass().getName()
                                        + "." + f.getName());
                            }
                            continue;
                        }

                        if (value != null) {
                            // The attribute goes onto parent, not onto a new element; since DOM
                            // setAttribute replaces, a second field with the same attribute name
                            // overwrites the first.
                            String converted = convert(info, value);
                            parent.setAttribute(name, converted);
                        }
                        break;
                    }
                    case AnnotationScanProvider.TYPE_ELEMENTLIST: {
                        AnnotationScanProvider.AElementListInformation info = (AnnotationScanProvider.AElementListInformation) annotationInfo;
                        String entryNames;

                        // Each entry becomes its own element named after entry, or after the field
                        // when entry is empty, appended directly to parent with no wrapping
                        // element; e.g. field items with two entries and entry "" gives two
                        // sibling items elements.
                        if (info.entry.length() == 0) {
                            entryNames = f.getName();
                        } else {
                            entryNames = info.entry;
                        }

                        Object value = f.get(obj);
                        if (value == null) {
                            if (info.required) {
                                throw new IllegalArgumentException(
                                        "got an elementlist which is null but is required: " + obj.getClass().getName()
                                        + "." + f.getName());
                            }
                            continue;
                        }
                        if (value instanceof List<?>) {
                            List<?> list = (List<?>) value;
                            int listSize = list.size();
                            for (int j = 0; j < listSize; j++) {
                                // Each entry is marshalled as an annotated object; a null entry
                                // makes the recursive call throw IllegalArgumentException.
                                Object converted = list.get(j);
                                Element elem = doc.createElement(entryNames);
                                parent.appendChild(elem);
                                marshal(doc, elem, converted); // do recursion

                            }
                        } else {
                            // Only java.util.List values are accepted, so arrays and other
                            // collections are rejected here.
                            throw new IllegalArgumentException(
                                    "got an elementlist but is not of type java.util.List<?>: "
                                            + obj.getClass().getName() + "." + f.getName());
                        }
                        break;
                    }
                    case AnnotationScanProvider.TYPE_TEXT: {
                        AnnotationScanProvider.ATextInformation info = (AnnotationScanProvider.ATextInformation) annotationInfo;
                        Object value = f.get(obj);
                        if (value == null) {
                            if (info.required) {
                                throw new IllegalArgumentException(
                                        "got a text which is null but is required: " + obj.getClass().getName() + "."
                                                + f.getName());
                            }
                            continue;
                        }

                        if (value != null) {
                            // A new text node is appended to parent, so several text fields give
                            // adjacent text nodes in field order.
                            String valueText = convert(info, value);
                            XMLHelper.setTextContent(parent, valueText);
                        }
                        break;
                    }
                    case AnnotationScanProvider.TYPE_CDATA: {
                        AnnotationScanProvider.ACDATAInformation info = (AnnotationScanProvider.ACDATAInformation) annotationInfo;
                        Object value = f.get(obj);
                        if (value == null) {
                            if (info.required) {
                                throw new IllegalArgumentException(
                                        "got a cdata which is null but is required: " + obj.getClass().getName() + "."
                                                        + f.getName());
                            }
                            continue;
                        }

                        if (value != null) {
                            // The CDATA content is the plain toString of the value; convert is not
                            // used here.
                            String valueText = value.toString();
                            XMLHelper.setCDATACOntent(parent, valueText);
                        }
                        break;
                    }
                    default:
                        // Any annotation type other than the five handled above stops marshalling
                        // with a RuntimeException.
                        throw new RuntimeException("field has an invalid annotation type: " + obj.getClass().getName() + "." +
                                f.getName() + " type:" + annotationInfo.type);
                }

            }

        }
    }

    /**
     * Only attribute values of type Boolean whose annotation sets boolNumber are mapped,
     * Boolean.TRUE to "1" and FALSE to "0"; every other value uses toString, e.g. a Boolean TRUE
     * elsewhere gives "true".
     */
    private String convert(AnnotationInformation info, Object value) {
        // attributes may write booleans as 1/0
        if (info.type == AnnotationScanProvider.TYPE_ATTRIBUTE) {
            AnnotationScanProvider.AAttributeInformation ainfo = (AnnotationScanProvider.AAttributeInformation) info;
            Class<?> clazz = value.getClass();
            if (Boolean.class == clazz) {
                if (ainfo.boolNumber) {
                    Boolean b = (Boolean) value;
                    return b ? "1" : "0";
                }
            }
        }
        return value.toString();
    }

    /**
     * Scans the class first, then requires its class annotation to be Root, otherwise
     * IllegalArgumentException is thrown; an empty Root name falls back to the simple class name,
     * e.g. a class Person annotated with name "" yields "Person".
     */
    public static String getRootName(Class<?> c) {
        ReflectionCache cache = ReflectionCache.getInstance();
        if (cache == null) {
            cache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
        }

        cache.scan(c);
        Annotation annotation = cache.getClassInformation(c).getClassAnnotations();
        if (annotation == null || (!(annotation instanceof Root))) {
            throw new IllegalArgumentException("the class is not annotated with the root annotation: " + c.getName());
        }
        String name = ((Root) annotation).name();

        if (name.length() == 0) {
            name = c.getSimpleName();
        }

        return name;
    }

    /**
     * obj must not be null; the name is resolved from its runtime class.
     */
    public static String getRootName(Object obj) {
        Class<?> clazz = obj.getClass();
        return getRootName(clazz);
    }
}
