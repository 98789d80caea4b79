/*
 * Builds Java source text for an ISerializer implementation of a bean class by reflecting over its
 * getter and setter pairs and emitting DataOutput and DataInput calls for each property.
 * generateSerializer writes the class header and the serialize and deserialize entry points, then
 * calls process on the root class. process walks that class and, recursively, every nested bean
 * type and List element type it reaches, storing one static marshal_ and unmarshal_ method pair
 * per class in the shared classes map. All stored pairs are then appended into the one generated
 * class, so nested types need no serializer of their own. The map is never cleared, so a later
 * generateSerializer call on the same instance also emits the pairs registered by earlier calls.
 */
package de.brilaro.core.io.serialization.codegen;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Generates all the required marshaller in an optimized manner. The generated code uses fully qualified names only
 * (no imports). Nested object types are written by generated marshal/unmarshal methods for those types as well.
 * <p/>
 * Serializeable classes must have a constructor without arguments, in order to instantiate those. Every property
 * needs a getter and a setter.
 */
public class CGFaster {

    /**
     * Keyed by class identity. A null value marks a class whose properties are still being
     * processed, so a type that refers back to itself stops the recursion instead of looping.
     */
    private Map<Class<?>, Serializer> classes;

    public CGFaster() {
        classes = new IdentityHashMap<Class<?>, CGFaster.Serializer>();
    }

    /**
     * Generates a Serializer implementation for the given class.
     * 
     * @param out
     * @param cls
     * @throws IOException
     */
    public void generateSerializer(File out, Class<?> cls) throws IOException {
        // The generated source carries no package statement. The file name is built from the
        // simple name, so class a.b.Person ends up in SerializerPerson.java inside the directory
        // out.
        String src = generateSerializer(cls);
        File file = new File(out, "Serializer" + cls.getSimpleName() + ".java");
        UtilText.writeUTF(file, src);
    }

    /**
     * Generates a Serializer implementation for the given class.
     * 
     * @param cls
     * @return
     */
    public String generateSerializer(Class<?> cls) {
        // Class names are turned into source form by getCName and into method names by
        // gen*MethodName, so for nested class a.B$C the class implements ISerializer<a.B.C> and
        // delegates to marshal_a_B_C and unmarshal_a_B_C.
        SourceBuilder src = new SourceBuilder();
        src.appendLine(
                "public class ",
                "Serializer",
                cls.getSimpleName(),
                " implements ",
                ISerializer.class.getName(),
                "<",
                getCName(cls),
                "> {");

        src.appendLine("public void serialize(java.io.DataOutput out, ", getCName(cls),
                " e) throws Exception {");
        src.appendLine(genMarshalMethodName(cls), "(out,e);");
        src.endMethod();

        src.appendLine("public ", getCName(cls), " deserialize(java.io.DataInput in) throws Exception {");
        src.appendLine("  return ", genUnmarshalMethodName(cls), "(in);");
        src.endMethod();

        // Must run before the loop below, because it is process that fills classes with the method
        // pairs of the root type and of every type it reaches.
        process(cls);

        // IdentityHashMap has no defined iteration order, so the order of the emitted method pairs
        // may differ between runs; Java does not care where a static method is declared inside the
        // class.
        for (Serializer ser : classes.values()) {

            src.appendLine(ser.marshaller.toString());
            src.appendLine(ser.unmarshaller.toString());

        }

        src.endClass();
        return src.toString();
    }

    /**
     * Process a specific class. Afterwards, it is registered already, because the process involves more. However it may
     * happen, that this method is called quite often, but only a hashtable lookup recognizes that, so do not worry
     * about looping.
     * 
     * @param cls
     */
    private void process(Class<?> cls) {
        // A raw List property reaches this point with a null element type, because
        // getFirstGenericType finds no type argument.
        if (cls == null) {
            throw new IllegalArgumentException();
        }

        // Also true for a class still in progress, whose value is only the null placeholder.
        if (classes.containsKey(cls)) {
            // already processed
            return;
        }

        // register already, because of loops
        classes.put(cls, null);

        List<BeanProperty> properties = listProperties(cls);

        SourceBuilder marshaller = new SourceBuilder();
        marshaller.appendLine("public static void ", genMarshalMethodName(cls),
                "(java.io.DataOutput out, ", getCName(cls), " entity) throws java.io.IOException {");
        SourceBuilder unmarshaller = new SourceBuilder();
        unmarshaller.appendLine("public static ", getCName(cls), " ", genUnmarshalMethodName(cls),
                " (java.io.DataInput in) throws java.io.IOException {");
        // The generated code calls the no-arg constructor directly, so a class without an
        // accessible one yields source that does not compile.
        unmarshaller.appendLine(getCName(cls), " entity = new ", getCName(cls), "();");

        for (BeanProperty p : properties) {

            genProperty(p, marshaller, unmarshaller);

            // For a List property, a bean element type gets its own methods, because writeAsList and
            // readAsList call marshal_/unmarshal_ of such an element class. A raw List yields a null
            // element type, and process rejects null with IllegalArgumentException.
            if (List.class.isAssignableFrom(p.type)) {
                Class<?> element = getFirstGenericType(p.genericType);
                // Only String, Integer, Long, Date, Boolean and Float elements are written inline;
                // any other element class, including Double or an enum, is processed as a bean
                // with its own method pair.
                if (!p.isValueElement(element)) {
                    process(element);
                }
            } else if (!p.directlySupported(p.type)) {
                // Everything directlySupported does not accept, for example a user bean type,
                // becomes a nested object that needs its own marshal_ and unmarshal_ methods.
                process(p.type);
            }

        }

        marshaller.endMethod();

        unmarshaller.appendLine("return entity;");
        unmarshaller.endMethod();
        // Replaces the null placeholder, so lookups and the emitting loop in generateSerializer
        // see the finished builders.
        Serializer ser = new Serializer();
        ser.setMarshaller(marshaller);
        ser.setUnmarshaller(unmarshaller);
        ser.setMarshallerName(genMarshalMethodName(cls));
        ser.setUnmarshallerName(genUnmarshalMethodName(cls));
        classes.put(cls, ser);
    }

    /**
     * Workaround to use nested classes as well, which in java are coded as "a.B$C"
     * 
     * @param cls
     * @return
     */
    private String getCName(Class<?> cls) {
        // Pattern.quote is needed because "$" is a regex anchor; for example "a.B$C" becomes
        // "a.B.C", the spelling Java source uses for a nested class.
        return cls.getName().replaceAll(Pattern.quote("$"), ".");
    }

    private String genMarshalMethodName(Class<?> cls) {
        // Dots and dollars both become underscores to form a legal identifier, for example
        // de.x.Foo$Bar gives marshal_de_x_Foo_Bar.
        return "marshal_" + cls.getName().replaceAll(Pattern.quote("."), "_").replaceAll(Pattern.quote("$"), "_");
    }

    private String genUnmarshalMethodName(Class<?> cls) {
        return "unmarshal_" + cls.getName().replaceAll(Pattern.quote("."), "_").replaceAll(Pattern.quote("$"), "_");
    }

    /**
     * Emits the write line and the read line for the same property together, so the marshal and
     * unmarshal methods handle properties in the same order. The byte layout depends on that order
     * matching. The result is whatever read returns, which is always true.
     */
    private static boolean genProperty(BeanProperty p, SourceBuilder marshaller, SourceBuilder unmarshaller) {

        p.write(marshaller, "entity", "out");
        return p.read(unmarshaller, "entity", "in");

    }

    /**
     * For List<String> this yields String.class. A raw List, or a type with no arguments, yields
     * null. An argument that is not a plain Class, such as a wildcard or List<List<X>>, fails the
     * cast with ClassCastException.
     */
    private static Class<?> getFirstGenericType(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            Type[] args = ptype.getActualTypeArguments();
            if (args.length > 0) {
                return (Class<?>) args[0];
            }

        }

        return null;

    }

    /**
     * Collects the bean properties (getter and setter pairs) of the given class and its parents.
     * 
     * @param cls
     * @return
     */
    public List<BeanProperty> listProperties(Class<?> cls) {
        // Properties come out in the order of their first method in the collected list, and
        // methods of the class come before those of its parents.
        List<BeanProperty> list = new ArrayList<BeanProperty>();
        LinkedList<Method> methods = new LinkedList<Method>();
        listRecursiveAllPublicMethods(cls, methods);
        // by removing matched methods, we guarantee that we dont double add the same property

        while (methods.size() > 0) {
            BeanProperty p = new BeanProperty();
            Method method = methods.removeFirst();

            // The bean name keeps the case after the prefix, so getFoo, setFoo and isFoo all give
            // "Foo" and are matched as one property.
            p.name = getBeanName(method);
            // The first method decides the role. Anything that is not a get or is method is taken
            // as the setter.
            if (isBoolGetter(method.getName()) || isGetter(method.getName())) {
                p.getter = method.getName();
            } else {
                p.setter = method.getName();
            }

            // For a setter this is void; it is replaced once a matching getter is found, and a
            // property with no getter is dropped at the end anyway.
            p.type = method.getReturnType();
            p.parent = cls;
            p.genericType = method.getGenericReturnType();

            // Scans the remaining methods for the same bean name. When a getter appears in both
            // class and parent, the one met later, the parent's, sets the getter name and the
            // type.
            Iterator<Method> it = methods.iterator();
            while (it.hasNext()) {
                Method m = it.next();
                if (getBeanName(m).equals(p.name)) {
                    if (isBoolGetter(m.getName()) || isGetter(m.getName())) {
                        p.getter = m.getName();
                        // the getter defines the property type
                        p.type = m.getReturnType();
                        p.genericType = m.getGenericReturnType();
                    } else if (p.setter == null && isSetter(m.getName())) { // we only want 1 setter..
                        p.setter = m.getName();
                    }
                    // Every method with this bean name is removed, used or not, so each name
                    // yields at most one BeanProperty.
                    it.remove();
                }
            }

            // Only a full getter and setter pair becomes a property; a read-only or write-only
            // name is only logged.
            if (p.getter != null && p.setter != null) {
                list.add(p);
                log("found " + p);
            } else {
                log("not a complete bean property " + p);
            }

        }

        return list;
    }

    /**
     * Prints each found or rejected property to standard output during generation.
     */
    private static void log(String string) {
        System.out.println(string);

    }

    /**
     * Collects all the public getter and setter methods of the current class and its parents recursively.
     * 
     * @param cls
     * @param methods
     */
    public static void listRecursiveAllPublicMethods(Class<?> cls, List<Method> methods) {

        // getDeclaredMethods returns methods of every access level declared on this class only,
        // which is why the modifier filter and the superclass recursion below are needed.
        Method[] publicMethods = cls.getDeclaredMethods();
        if (publicMethods == null) {
            return;
        }

        for (Method m : publicMethods) {

            // Abstract methods are skipped; only the prefix of the name is checked, so any public
            // method starting with get, set or is passes.
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers())
                    && (m.getName().startsWith("get") == true || m.getName().startsWith("set") == true || m.getName().startsWith("is") == true)) {
                methods.add(m);
            }
        }

        // Stops before Object, so Object.getClass is never taken as a property, and stops at null,
        // which getSuperclass returns for interfaces and primitives.
        if (cls.getSuperclass() != Object.class && cls.getSuperclass() != null) {
            listRecursiveAllPublicMethods(cls.getSuperclass(), methods);
        }

    }

    private static boolean isGetter(String name) {
        return name.startsWith("get");
    }

    private static boolean isSetter(String name) {
        return name.startsWith("set");
    }

    private static boolean isBoolGetter(String name) {
        return name.startsWith("is");
    }

    /**
     * The get prefix is checked before the is prefix. The exception cannot be reached for methods
     * from listRecursiveAllPublicMethods, since they are already filtered by the same prefixes.
     */
    private static String getBeanName(Method m) {
        String name = m.getName();
        if (isGetter(name)) {
            return name.substring(3);
        }
        if (isSetter(name)) {
            return name.substring(3);
        }
        if (isBoolGetter(name)) {
            return name.substring(2);
        }

        throw new IllegalArgumentException("not a bean pattern: " + name);
    }

    /**
     * Kept as an inner class because its code generators call the enclosing getCName,
     * genMarshalMethodName and genUnmarshalMethodName. The parent field holds the class passed to
     * listProperties even when the methods were declared on a superclass.
     */
    public class BeanProperty {
        private String name;
        private Class<?> type;
        private Type genericType;
        private String getter;
        private String setter;
        private Class<?> parent;

        public BeanProperty() {

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Class<?> getType() {
            return type;
        }

        public void setType(Class<?> type) {
            this.type = type;
        }

        public String getGetter() {
            return getter;
        }

        public void setGetter(String getter) {
            this.getter = getter;
        }

        public String getSetter() {
            return setter;
        }

        public void setSetter(String setter) {
            this.setter = setter;
        }

        public Class<?> getParent() {
            return parent;
        }

        public void setParent(Class<?> parent) {
            this.parent = parent;
        }

        @Override
        public String toString() {
            return "BeanProperty [parent=" + parent + ", name=" + name + ", type=" + type + ", genericType=" + genericType + ", getter=" + getter
                    + ", setter=" + setter + "]";
        }

        public Type getGenericType() {
            return genericType;
        }

        public void setGenericType(Type genericType) {
            this.genericType = genericType;
        }

        /**
         * True for every type write and read handle inline. Any other type is treated as a nested
         * bean, and process generates its methods. Lists count as supported because process
         * handles their element type separately before this check.
         */
        private boolean directlySupported(Class<?> type) {
            if (type == Integer.TYPE) {
                return true;
            }
            if (type == Integer.class) {
                return true;
            }
            if (type == String.class) {
                return true;
            }
            if (type == Long.TYPE) {
                return true;
            }
            if (type == Long.class) {
                return true;
            }
            if (type == Boolean.TYPE) {
                return true;
            }
            if (type == Boolean.class) {
                return true;
            }
            if (type == Date.class) {
                return true;
            }
            if (List.class.isAssignableFrom(type)) {
                return true;
            }
            if (type == Float.TYPE) {
                return true;
            }
            if (type == Float.class) {
                return true;
            }
            if (valueKind(type) != null || type.isEnum()) {
                return true;
            }

            return false;
        }

        /**
         * The DataOutput/DataInput method suffix for double, short, byte, char and their wrappers,
         * for example "Double" for writeDouble and readDouble; null for any other type.
         */
        private String valueKind(Class<?> type) {
            if (type == Double.TYPE || type == Double.class) {
                return "Double";
            }
            if (type == Short.TYPE || type == Short.class) {
                return "Short";
            }
            if (type == Byte.TYPE || type == Byte.class) {
                return "Byte";
            }
            if (type == Character.TYPE || type == Character.class) {
                return "Char";
            }
            return null;
        }

        /**
         * The order of checks here must be the same as in read, so that both choose the same
         * encoding for every type; otherwise the reader would take the wrong number of bytes from
         * the stream. Always returns true.
         */
        public boolean write(SourceBuilder out, String entity, String stream) {

            if (this.type == Integer.TYPE) {
                writeAsInt(out, entity, stream);
                return true;
            }
            if (this.type == Integer.class) {
                writeAsInteger(out, entity, stream);
                return true;
            }
            if (this.type == String.class) {
                writeAsString(out, entity, stream);
                return true;
            }

            if (this.type == Long.TYPE) {
                writeAsLong(out, entity, stream);
                return true;
            }
            if (this.type == Long.class) {
                writeAsLongO(out, entity, stream);
                return true;
            }
            if (this.type == Boolean.TYPE) {
                writeAsBool(out, entity, stream);
                return true;
            }
            if (this.type == Boolean.class) {
                writeAsBoolean(out, entity, stream);
                return true;
            }
            if (this.type == Date.class) {
                writeAsDate(out, entity, stream);
                return true;
            }
            if (List.class.isAssignableFrom(this.type)) {
                writeAsList(out, entity, stream, getFirstGenericType(this.genericType));
                return true;
            }
            if (this.type == Float.TYPE) {
                writeAsFloat(out, entity, stream);
                return true;
            }
            if (this.type == Float.class) {
                writeAsFloatO(out, entity, stream);
                return true;
            }
            // Primitive double, short, byte and char cannot be null and are written without a
            // flag; their wrappers fall to the next branch and get a presence flag.
            if (valueKind(this.type) != null && this.type.isPrimitive()) {
                writeAsValue(out, entity, stream, valueKind(this.type));
                return true;
            }
            if (valueKind(this.type) != null) {
                writeAsValueO(out, entity, stream, valueKind(this.type));
                return true;
            }
            if (this.type.isEnum()) {
                writeAsEnum(out, entity, stream);
                return true;
            }

            // Any other type falls through to the nested-object path.
            writeAsObject(out, entity, stream, this.type);

            return true;
        }

        /**
         * Mirror of write: each branch emits the reading counterpart of the matching write branch,
         * in the same order. Always returns true.
         */
        public boolean read(SourceBuilder out, String entity, String stream) {

            if (this.type == Integer.TYPE) {
                readAsInt(out, entity, stream);
                return true;
            }
            if (this.type == Integer.class) {
                readAsInteger(out, entity, stream);
                return true;
            }
            if (this.type == String.class) {
                readAsString(out, entity, stream);
                return true;
            }
            if (this.type == Long.TYPE) {
                readAsLong(out, entity, stream);
                return true;
            }
            if (this.type == Long.class) {
                readAsLongO(out, entity, stream);
                return true;
            }
            if (this.type == Boolean.TYPE) {
                readAsBool(out, entity, stream);
                return true;
            }
            if (this.type == Boolean.class) {
                readAsBoolean(out, entity, stream);
                return true;
            }
            if (this.type == Date.class) {
                readAsDate(out, entity, stream);
                return true;
            }
            if (List.class.isAssignableFrom(this.type)) {
                readAsList(out, entity, stream, getFirstGenericType(this.genericType));
                return true;
            }
            if (this.type == Float.TYPE) {
                readAsFloat(out, entity, stream);
                return true;
            }
            if (this.type == Float.class) {
                readAsFloatO(out, entity, stream);
                return true;
            }
            if (valueKind(this.type) != null && this.type.isPrimitive()) {
                readAsValue(out, entity, stream, valueKind(this.type));
                return true;
            }
            if (valueKind(this.type) != null) {
                readAsValueO(out, entity, stream, valueKind(this.type));
                return true;
            }
            if (this.type.isEnum()) {
                readAsEnum(out, entity, stream);
                return true;
            }
            readAsObject(out, entity, stream, this.type);
            return true;
        }

        private void writeAsInt(SourceBuilder out, String entity, String stream) {
            // For getter getAge this emits "out.writeInt(entity.getAge());".
            out.appendLine(stream, ".writeInt(", entity, ".", this.getter, "());");
        }

        private void readAsInt(SourceBuilder out, String entity, String stream) {
            out.appendLine(entity, ".", this.setter, "(", stream, ".readInt());");
        }

        private void writeAsFloat(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeFloat(", entity, ".", this.getter, "());");
        }

        private void readAsFloat(SourceBuilder out, String entity, String stream) {
            out.appendLine(entity, ".", this.setter, "(", stream, ".readFloat());");
        }

        private void writeAsBool(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", this.getter, "());");
        }

        private void readAsBool(SourceBuilder out, String entity, String stream) {
            out.appendLine(entity, ".", this.setter, "(", stream, ".readBoolean());");
        }

        private void writeAsLong(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeLong(", entity, ".", this.getter, "());");
        }

        private void readAsLong(SourceBuilder out, String entity, String stream) {
            out.appendLine(entity, ".", this.setter, "(", stream, ".readLong());");
        }

        /**
         * Layout for a nullable wrapper: one presence boolean, then the value only when it is
         * present. The generated code calls the getter up to three times.
         */
        private void writeAsInteger(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeInt(", entity, ".", getter, "());");
        }

        /**
         * When the flag is false the setter is not called, so the property keeps whatever value
         * the no-arg constructor gave it.
         */
        private void readAsInteger(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", stream, ".readInt());");
        }

        private void writeAsLongO(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeLong(", entity, ".", getter, "());");
        }

        private void readAsLongO(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", stream, ".readLong());");
        }

        private void writeAsFloatO(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeFloat(", entity, ".", getter, "());");
        }

        private void readAsFloatO(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", stream, ".readFloat());");
        }

        private void writeAsString(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeUTF(", entity, ".", getter, "());");
        }

        private void readAsString(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", stream, ".readUTF());");
        }

        private void writeAsBoolean(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeBoolean(", entity, ".", getter, "());");
        }

        private void readAsBoolean(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", stream, ".readBoolean());");
        }

        /**
         * A Date is stored as its epoch milliseconds from getTime, behind a presence flag, and
         * read back through new java.util.Date(long).
         */
        private void writeAsDate(SourceBuilder out, String entity, String stream) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeLong(", entity, ".", getter, "().getTime());");
        }

        private void readAsDate(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(new java.util.Date(", stream, ".readLong()));");
        }

        /**
         * The kind is used as a method suffix, for example "Short" gives
         * out.writeShort(entity.getX()); DataOutput takes an int for short, byte and char, so the
         * value is widened.
         */
        private void writeAsValue(SourceBuilder out, String entity, String stream, String kind) {
            out.appendLine(stream, ".write", kind, "(", entity, ".", this.getter, "());");
        }

        private void readAsValue(SourceBuilder out, String entity, String stream, String kind) {
            out.appendLine(entity, ".", this.setter, "(", stream, ".read", kind, "());");
        }

        /**
         * Same as writeAsValue behind a presence flag; the wrapper value is unboxed at the
         * generated call.
         */
        private void writeAsValueO(SourceBuilder out, String entity, String stream, String kind) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".write", kind, "(", entity, ".", getter, "());");
        }

        private void readAsValueO(SourceBuilder out, String entity, String stream, String kind) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", stream, ".read", kind, "());");
        }

        private void writeAsEnum(SourceBuilder out, String entity, String stream) {
            // An enum constant is written by name, so reordering the constants keeps old data readable.
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", stream, ".writeUTF(", entity, ".", getter, "().name());");
        }

        /**
         * valueOf is called on the enum's source name, so a stored name that no constant of the
         * enum has fails at runtime with IllegalArgumentException.
         */
        private void readAsEnum(SourceBuilder out, String entity, String stream) {
            out.appendLine("if (", stream, ".readBoolean())");
            out.appendLine("    ", entity, ".", setter, "(", getCName(this.type), ".valueOf(", stream, ".readUTF()));");
        }

        /**
         * These six element classes must match the inline branches of writeElement and
         * readElement. Any other class is sent to marshal_ and unmarshal_ methods that process has
         * generated for it.
         */
        private boolean isValueElement(Class<?> cls) {
            return cls == String.class || cls == Integer.class || cls == Long.class || cls == Date.class
                    || cls == Boolean.class || cls == Float.class;
        }

        /**
         * Returns an expression without a semicolon. For String and value
         * "entity.getTags().get(i)" it is "out.writeUTF(entity.getTags().get(i))". Elements carry
         * no null flag of their own.
         */
        private String writeElement(Class<?> cls, String stream, String value) {
            if (cls == String.class) {
                return stream + ".writeUTF(" + value + ")";
            }
            if (cls == Integer.class) {
                return stream + ".writeInt(" + value + ")";
            }
            if (cls == Long.class) {
                return stream + ".writeLong(" + value + ")";
            }
            if (cls == Date.class) {
                return stream + ".writeLong(" + value + ".getTime())";
            }
            if (cls == Boolean.class) {
                return stream + ".writeBoolean(" + value + ")";
            }
            if (cls == Float.class) {
                return stream + ".writeFloat(" + value + ")";
            }
            return genMarshalMethodName(cls) + "(" + stream + "," + value + ")";
        }

        /**
         * Returns the matching read expression. A bean element calls its unmarshal_ method
         * directly, with no presence flag.
         */
        private String readElement(Class<?> cls, String stream) {
            if (cls == String.class) {
                return stream + ".readUTF()";
            }
            if (cls == Integer.class) {
                return stream + ".readInt()";
            }
            if (cls == Long.class) {
                return stream + ".readLong()";
            }
            if (cls == Date.class) {
                return "new java.util.Date(" + stream + ".readLong())";
            }
            if (cls == Boolean.class) {
                return stream + ".readBoolean()";
            }
            if (cls == Float.class) {
                return stream + ".readFloat()";
            }
            return genUnmarshalMethodName(cls) + "(" + stream + ")";
        }

        /**
         * Layout: presence boolean, then the int size, then each element in index order through
         * get(i).
         */
        private void writeAsList(SourceBuilder out, String entity, String stream, Class<?> cls) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null){");
            out.appendLine("    ", stream, ".writeInt(", entity, ".", getter, "().size());");
            out.appendLine("    for (int i=0;i<", entity, ".", getter, "().size();i++)");
            out.appendLine("           ", writeElement(cls, stream, entity + "." + getter + "().get(i)"), ";");
            out.appendLine("}");
        }

        /**
         * The list is always a new ArrayList handed to the setter, whatever List type was
         * declared. The names s, list and i live in the if block, so several list properties in
         * one method do not clash.
         */
        private void readAsList(SourceBuilder out, String entity, String stream, Class<?> cls) {
            out.appendLine("if (", stream, ".readBoolean()) {");
            out.appendLine("    final int s = ", stream, ".readInt();");
            out.appendLine("    java.util.ArrayList<", getCName(cls), "> list = new java.util.ArrayList<", getCName(cls), ">();");
            out.appendLine("    for (int i=0;i<s;i++)");
            out.appendLine("           list.add(", readElement(cls, stream), ");");
            out.appendLine("    ", entity, ".", setter, "(list);");
            out.appendLine("}");
        }

        /**
         * A nested bean is written behind a presence flag by the marshal_ method of its class,
         * which process generated because the type is not directly supported.
         */
        private void writeAsObject(SourceBuilder out, String entity, String stream, Class<?> cls) {
            out.appendLine(stream, ".writeBoolean(", entity, ".", getter, "() != null);");
            out.appendLine("if (", entity, ".", getter, "() != null)");
            out.appendLine("    ", genMarshalMethodName(cls), "(", stream, ",", entity, ".", getter, "());");
        }

        /**
         * On reading, a false flag skips the setter, so the property stays as the constructor left
         * it.
         */
        private void readAsObject(SourceBuilder out, String entity, String stream, Class<?> cls) {
            out.appendLine("if (", stream, ".readBoolean())");
            String method = genUnmarshalMethodName(cls);
            out.appendLine("    ", entity, ".", setter, "(", method, "(", stream, "));");
        }

    }

    /**
     * The value stored in classes for one class: the source builders of its marshal and unmarshal
     * methods, plus their names.
     */
    private static class Serializer {
        private SourceBuilder marshaller;
        private String marshallerName;
        private SourceBuilder unmarshaller;
        private String unmarshallerName;

        public Serializer() {

        }

        public String getMarshallerName() {
            return marshallerName;
        }

        public void setMarshallerName(String marshallerName) {
            this.marshallerName = marshallerName;
        }

        public String getUnmarshallerName() {
            return unmarshallerName;
        }

        public void setUnmarshallerName(String unmarshallerName) {
            this.unmarshallerName = unmarshallerName;
        }

        public SourceBuilder getMarshaller() {
            return marshaller;
        }

        public void setMarshaller(SourceBuilder marshaller) {
            this.marshaller = marshaller;
        }

        public SourceBuilder getUnmarshaller() {
            return unmarshaller;
        }

        public void setUnmarshaller(SourceBuilder unmarshaller) {
            this.unmarshaller = unmarshaller;
        }

    }
}
