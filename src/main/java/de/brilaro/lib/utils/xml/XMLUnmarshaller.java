/*
 * Builds a new instance of a class from a DOM element, using per-field annotation information that
 * a ReflectionCache supplies. unmarshal instantiates the class, then fills each annotated field
 * according to its kind: from an attribute, from the element's own text or CDATA, from a single
 * named child, or from a list of named descendants. Child objects and list entries are built by
 * calling unmarshal again, so nesting in the XML turns into nested objects. Scalar strings go
 * through parseValue, which hands them to the TypeConverter in mConverter that accepts the field's
 * declared type.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.AnnotationInformation;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.xml.AnnotationScanProvider.AAttributeInformation;
import de.brilaro.lib.utils.xml.AnnotationScanProvider.AElementInformation;
import de.brilaro.lib.utils.xml.AnnotationScanProvider.AElementListInformation;
import de.brilaro.lib.utils.xml.AnnotationScanProvider.ATextInformation;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.NodeList;

/*
 * This class is able to unmarshall simple xml document to a given object.
 */
public class XMLUnmarshaller {

    /**
     * Converters tried by parseValue and hasConverter. Each one accepts a different set of
     * classes, so at most one of them matches any given field type.
     */
    private TypeConverter[] mConverter;

    /**
     * Supplies the annotation information for each field. It is obtained in the constructor and
     * shared by every recursive unmarshal call.
     */
    private ReflectionCache mAnnotationCache;

    public XMLUnmarshaller() {
        // Primitive types and their wrapper classes are handled by the same converter, so both int
        // and Integer fields go through TInt.
        mConverter = new TypeConverter[] { //
                new TInt(), //
                        new TString(), //
                        new TBool(), //
                        new TDate(), //
                        new TShort(), //
                        new TByte(), //
                        new TChar(), //
                        new TFloat(), //
                        new TDouble(), //
                        new TLong() //
                };
        // An existing cache from getInstance is reused. Only when it returns null is one created
        // with a fresh AnnotationScanProvider.
        mAnnotationCache = ReflectionCache.getInstance();
        if (mAnnotationCache == null) {
            mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
        }
    }

    /*
     * Unmarshall the top element and decending every child-element. Your
     * provided class must have implemented @Element annotations per field.
     */
    @SuppressWarnings("unchecked")
    public <E> E unmarshal(org.w3c.dom.Element source, Class<E> c) throws Exception {
        // The class is handed to the cache's scan before its field information is looked up.
        // Recursive calls scan each nested or list entry type the same way.
        mAnnotationCache.scan(c);
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (c == null) {
            throw new IllegalArgumentException("no way, don't bother me with null classes");
        }

        ReflectedFieldInformation fieldsInfo = mAnnotationCache
                .getFieldInformation(c);
        Object target = null;
        // With no field information the result is null, and the caller stores that null in its own
        // field.
        if (fieldsInfo == null) {
            Log.w(getClass(), "TODO: warning, no fieldsinfo for this guy " + c);
            target = null;
        } else {
            // Requires an accessible no-argument constructor; any exception from newInstance
            // propagates out of unmarshal.
            target = c.newInstance();

            ArrayList<AnnotationInformation> fields = fieldsInfo.getFields();
            int s = fields.size();
            for (int i = 0; i < s; i++) {
                AnnotationInformation annotationInfo = fields.get(i);
                Field f = annotationInfo.field;

                switch (annotationInfo.type) {
                case AnnotationScanProvider.TYPE_ATTRIBUTE: {

                    AAttributeInformation info = (AAttributeInformation) annotationInfo;

                    String name;
                    // An empty annotation name falls back to the Java field name, so a field width
                    // with name "" reads the attribute width.
                    if (info.name.length() == 0) {
                        name = f.getName();
                    } else {
                        name = info.name;
                    }

                    // A missing attribute leaves attribValue null, and parseValue turns null into
                    // null without consulting any converter.
                    Attr attr = source.getAttributeNode(name);
                    String attribValue = null;
                    if (attr != null) {
                        attribValue = attr.getValue();
                    }

                    // The attribute information is passed through so that TDate can read its
                    // datePattern.
                    Object value = parseValue(attribValue, info, f);
                    // Only this branch catches set failures. A null value on a primitive field,
                    // for example, is logged and the field keeps its constructed value; in the
                    // other branches the exception propagates.
                    try {
                        f.set(target, value);
                    } catch (Exception e) {
                        Log.w(getClass(), "can't set attribute ", target.getClass().getSimpleName(),
                                ".", name, "=", "" + value, ", reason: ", e.getMessage());
                    }
                    break;
                }
                case AnnotationScanProvider.TYPE_TEXT: {

                    ATextInformation info = (ATextInformation) annotationInfo;

                    // Reads the text of source itself, not of a child element.
                    String content = XMLHelper.getTextContent(source);
                    Object value = parseValue(content, info, f);
                    f.set(target, value);
                    break;
                }
                case AnnotationScanProvider.TYPE_CDATA: {

                    // CDATA is stored as a raw String without any converter, so the field must
                    // accept a String.
                    String content = XMLHelper.getCDATAContent(source);
                    f.set(target, content);
                    break;
                }

                case AnnotationScanProvider.TYPE_ELEMENT: {
                    AElementInformation info = (AElementInformation) annotationInfo;

                    // determine name
                    String name;
                    if (info.name.length() == 0) {
                        name = f.getName();
                    } else {
                        name = info.name;
                    }

                    // misuse XMLHHelper, not very performant way to parse very
                    // large structures with multiple nested childs
                    org.w3c.dom.Element[] childs = XMLHelper.getImmediateChilds(source, name);
                    // A missing child leaves the field at whatever value the constructor gave it.
                    if (childs.length == 0) {
                        // child not found, ignore
                    } else {

                        // Only immediate children are counted, and exactly one may match; two such
                        // children abort the whole unmarshal.
                        if (childs.length > 1) {
                            throw new IllegalStateException(
                                    "check your document structure or your Element annotation, there are multiple childs of: "
                                            + name);
                        }

                        // parse the result
                        org.w3c.dom.Element child = childs[0];
                        Object value;
                        // Types with a converter, apart from Date, are parsed from the child's
                        // text. Every other type, Date included, is unmarshalled recursively as a
                        // nested annotated class.
                        if (f.getType() != Date.class && hasConverter(f.getType())) {
                            value = parseValue(XMLHelper.getTextContent(child), info, f);
                        } else {
                            value = unmarshal(child, f.getType());
                        }
                        f.set(target, value);
                    }

                    break;
                }

                case AnnotationScanProvider.TYPE_ELEMENTLIST: {

                    AElementListInformation info = (AElementListInformation) annotationInfo;
                    String entryNames;
                    if (info.entry.length() == 0) {
                        entryNames = f.getName();
                    } else {
                        entryNames = info.entry;
                    }

                    // getElementsByTagName returns every descendant with that tag in document
                    // order, not only direct children, so entries inside wrapper elements are
                    // found as well.
                    NodeList childs = source.getElementsByTagName(entryNames);
                    // The entry class comes from the field's first type argument; for example, a
                    // List<Photo> field yields Photo.
                    Class<?> genType = getFirstGenericType(f);

                    // A new list always replaces the field's value and is empty when no entries
                    // match, so the field must accept an ArrayList.
                    ArrayList elemsList = new ArrayList();
                    int ls = childs.getLength();
                    for (int l = 0; l < ls; l++) {
                        org.w3c.dom.Element child = (org.w3c.dom.Element) childs.item(l);
                        // Skips entries nested inside another entry of the same name. For an item
                        // inside an item under source, the inner one finds the outer item before
                        // reaching source and is dropped; only the outer one is unmarshalled.
                        if (hasAncestorNamed(child, source, entryNames)) {
                            continue;
                        }
                        Object value = unmarshal(child, genType);
                        elemsList.add(value);
                    }
                    f.set(target, elemsList);
                    break;
                }

                // Reached for an annotation type that none of the cases handle; this aborts the
                // whole unmarshal.
                default:
                    throw new RuntimeException("field has an invalid annotation type: " //
                            + c.getName() + "." + f.getName() + " type:" + annotationInfo.type);
                }
            }
        }
        return (E) target;
    }

    /**
     * Throws for a raw or non-generic field. The cast fails with a ClassCastException when the
     * first argument is a wildcard or type variable rather than a concrete class.
     */
    private Class<?> getFirstGenericType(Field f) {
        Type genericFieldType = f.getGenericType();

        if (genericFieldType instanceof ParameterizedType) {
            ParameterizedType aType = (ParameterizedType) genericFieldType;

            Type[] fieldArgTypes = aType.getActualTypeArguments();
            if (fieldArgTypes.length > 0) {
                return (Class<?>) fieldArgTypes[0];
            }
        }

        throw new RuntimeException("field has no generic declaration: " + f);
    }

    /**
     * Walks parent links from node upward and stops before stop or at the document root. The node
     * itself and stop are never compared against name.
     */
    private static boolean hasAncestorNamed(org.w3c.dom.Node node, org.w3c.dom.Node stop, String name) {
        org.w3c.dom.Node p = node.getParentNode();
        while (p != null && p != stop) {
            if (name.equals(p.getNodeName())) {
                return true;
            }
            p = p.getParentNode();
        }
        return false;
    }

    /**
     * Used to decide between parsing a child's text and recursing into it.
     */
    private boolean hasConverter(Class<?> type) {
        for (int i = 0; i < mConverter.length; i++) {
            if (mConverter[i].isType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the field's declared type, not the type of the value. A non-null string whose type has
     * no converter throws, while null always yields null.
     */
    private Object parseValue(String value, AnnotationInformation info, Field f) {
        if (value != null) {
            int s = mConverter.length;

            Class<?> type = f.getType();
            for (int i = 0; i < s; i++) {
                TypeConverter converter = mConverter[i];
                if (converter.isType(type)) {
                    return converter.convert(info, value);
                }
            }

            // there is no converter for the given type
            throw new RuntimeException("there is no type converter for " + type);
        }
        return null;
    }

    /**
     * convert receives the annotation information so that a converter can read extra settings such
     * as a date pattern.
     */
    private static interface TypeConverter {
        public boolean isType(Class<?> c);

        public Object convert(AnnotationInformation info, String value);
    }

    /**
     * An unparseable number is logged and yields null, which a primitive int field cannot take.
     */
    private static class TInt implements TypeConverter {
        public Object convert(AnnotationInformation info, String value) {
            Integer i = null;
            if (value != null) {
                try {
                    i = Integer.parseInt(value);
                } catch (Exception e) {
                    Log.w(getClass(), "can' parse the int ", value, " ", e.getMessage());
                }
            }
            return i;

        }

        public boolean isType(Class<?> c) {
            return (c == Integer.class) || (c == Integer.TYPE);
        }

    }

    /**
     * Returns the text unchanged, including an empty string.
     */
    private static class TString implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            return value;
        }

        public boolean isType(Class<?> c) {
            return (c == String.class);
        }

    }

    /**
     * Matching is case-insensitive: "TRUE" and "1" give true, and any other text, such as "yes" or
     * "0", gives false.
     */
    private static class TBool implements TypeConverter {
        public Object convert(AnnotationInformation info, String value) {
            Boolean b = null;
            try {
                value = value.toLowerCase();
                if (value.equals("true") || value.equals("1")) {
                    b = true;
                } else {
                    b = false;
                }
            } catch (Exception e) {
                Log.w(getClass(), "can' parse the boolean ", value, " ", e.getMessage());

            }
            return b;
        }

        public boolean isType(Class<?> c) {
            return c == Boolean.class || c == Boolean.TYPE;
        }
    }

    /**
     * A single formatter is reused by all date fields of this unmarshaller, so its pattern is
     * reapplied on every call.
     */
    private static class TDate implements TypeConverter {
        private SimpleDateFormat mSdf;

        public TDate() {
            mSdf = new SimpleDateFormat();
        }

        /**
         * Only attribute and text information carry a pattern; for any other kind the pattern
         * stays "". A parse failure is logged and yields new Date(0), the epoch, rather than null.
         */
        public Object convert(AnnotationInformation info, String value) {
            Date d;
            String pattern = "";
            if (info instanceof AAttributeInformation) {
                pattern = ((AAttributeInformation) info).datePattern;
            } else if (info instanceof ATextInformation) {
                pattern = ((ATextInformation) info).datePattern;
            }
            mSdf.applyPattern(pattern);
            try {
                d = mSdf.parse(value);
            } catch (ParseException e) {
                Log.w(getClass(), "can' parse the date", value, " ", e.getMessage());
                d = new Date(0);
            }
            return d;
        }

        public boolean isType(Class<?> c) {
            return c == Date.class;
        }
    }

    /**
     * A parse failure is logged and the initial value 0 is returned rather than null.
     */
    private static class TShort implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            Number n = 0;
            try {
                n = Short.parseShort(value);
            } catch (Exception e) {
                Log.w(getClass(), "can' parse the short ", value, " ", e.getMessage());
            }
            return n;
        }

        public boolean isType(Class<?> c) {
            return c == Short.class || c == Short.TYPE;
        }
    }

    /**
     * Like TShort, an unparseable value is logged and the initial 0 is returned.
     */
    private static class TByte implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            Number n = 0;
            try {
                n = Byte.parseByte(value);
            } catch (Exception e) {
                Log.w(getClass(), "can' parse the byte ", value, " ", e.getMessage());
            }
            return n;
        }

        public boolean isType(Class<?> c) {
            return c == Byte.class || c == Byte.TYPE;
        }
    }

    /**
     * Only the first character is kept, so "abc" yields 'a'; an empty string yields the character
     * 0.
     */
    private static class TChar implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            char p = 0;
            if (value.length() > 0) {
                p = value.charAt(0);
            }
            return p;
        }

        public boolean isType(Class<?> c) {
            return c == Character.class || c == Character.TYPE;
        }

    }

    /**
     * An unparseable value is logged and yields null.
     */
    private static class TFloat implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            Float f = null;
            try {
                f = Float.parseFloat(value);
            } catch (Exception e) {
                Log.w(getClass(), "can' parse the float ", value, " ", e.getMessage());
            }
            return f;
        }

        public boolean isType(Class<?> c) {
            return c == Float.class || c == Float.TYPE;
        }

    }

    /**
     * An unparseable value is logged and yields null.
     */
    private static class TDouble implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            Double d = null;
            try {
                d = Double.parseDouble(value);
            } catch (Exception e) {
                Log.w(getClass(), "can' parse the double ", value, " ", e.getMessage());
            }
            return d;
        }

        public boolean isType(Class<?> c) {
            return c == Double.class || c == Double.TYPE;
        }

    }

    /**
     * An unparseable value is logged and yields null.
     */
    private static class TLong implements TypeConverter {

        public Object convert(AnnotationInformation info, String value) {
            Long l = null;
            try {
                l = Long.parseLong(value);
            } catch (Exception e) {
                Log.w(getClass(), "can' parse the long ", value, " ", e.getMessage());
            }
            return l;
        }

        public boolean isType(Class<?> c) {
            return c == Long.class || c == Long.TYPE;
        }

    }
}
