/*
 * Accumulates Java source text in one StringBuilder; each method appends to it and returns this so
 * calls can be chained, and toString gives everything appended so far. Nothing tracks indentation
 * or nesting: endMethod and endClass both append a bare closing brace, so callers must balance the
 * braces themselves.
 */
package de.brilaro.core.io.serialization.codegen;

public class SourceBuilder {
    /**
     * Java spellings of return types that startMethod writes into a method signature.
     */
    public enum Return {
        VOID("void"), INT("int"), STRING("String"), BYTE("byte"), BYTEARRAY("byte[]");

        private String name;

        Return(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    public enum Modifier {
        PUBLIC("public"),
        PRIVATE("private"),
        PROTECTED("protected"),
        /**
         * NONE gives an empty prefix, so startClass then emits " class X {" with a leading space.
         */
        NONE(""),
        PUBLIC_STATIC("public static"),
        PRIVATE_STATIC("private static"),
        PROTECTED_STATIC("protected static"),
        NONE_STATIC("static");

        private String name;

        Modifier(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private StringBuilder sb;

    public SourceBuilder() {
        sb = new StringBuilder(1024);
    }

    public SourceBuilder startClass(Modifier modifier, String cname) {
        sb.append(modifier.getName()).append(" class ").append(cname).append(" {\n");
        return this;
    }

    public SourceBuilder endClass() {
        sb.append("}\n");
        return this;
    }

    public SourceBuilder startMethod(Modifier modifier, Return returnType, String methodName, String... parameters) {
        // No opening brace is emitted here, so the caller must append "{" itself.
        sb.append(modifier.getName()).append(" ").append(returnType.getName()).append(" ").append(methodName).append("(");
        // Joins the parameters with commas and no spaces; with no parameters this gives "()".
        for (int i = 0; i < parameters.length; i++) {
            sb.append(parameters[i]);
            if (i < parameters.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        return this;
    }

    public SourceBuilder startMethod(Modifier modifier, Class<?> returnType, String methodName) {

        return this;
    }

    public SourceBuilder endMethod() {
        sb.append("}\n");
        return this;
    }

    /**
     * Emits a complete statement, for example call("out", "writeInt", "x") gives
     * "out.writeInt(x);".
     */
    public SourceBuilder call(String obj, String methodName, String... parameters) {
        sb.append(obj).append(".").append(methodName).append("(");
        for (int i = 0; i < parameters.length; i++) {
            sb.append(parameters[i]);
            if (i < parameters.length - 1) {
                sb.append(",");
            }
        }
        sb.append(");\n");
        return this;
    }

    /**
     * Joins the pieces with no separator and ends the line; with no arguments it appends an empty
     * line.
     */
    public SourceBuilder appendLine(String... code) {
        for (String s : code) {
            sb.append(s);
        }
        sb.append("\n");
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
