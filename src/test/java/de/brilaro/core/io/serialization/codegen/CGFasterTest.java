/*
 * Checks the source text that CGFaster.generateSerializer produces for a bean with a primitive
 * double, a boxed Short and an enum. Number properties are written and read with the matching
 * typed calls. The enum goes through name() on write and valueOf on a UTF string on read. The
 * index checks at the end allow at most one " new " in the generated source.
 */
package de.brilaro.core.io.serialization.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CGFasterTest {

	public enum Kind {
		A, B
	}

	public static class Bean {
		private double d;
		private Short s;
		private Kind kind;

		public double getD() { return d; }
		public void setD(double d) { this.d = d; }
		public Short getS() { return s; }
		public void setS(Short s) { this.s = s; }
		public Kind getKind() { return kind; }
		public void setKind(Kind kind) { this.kind = kind; }
	}

	@Test
	public void valueAndEnumPropertiesAreWrittenAsValues() {
		String src = new CGFaster().generateSerializer(Bean.class);
		// The source is the assert message, so a failure prints all of it.
		assertTrue(src, src.contains("out.writeDouble(entity.getD());"));
		assertTrue(src, src.contains("entity.setD(in.readDouble());"));
		// The four leading spaces also pin the statement's indentation in the generated method.
		assertTrue(src, src.contains("    entity.setS(in.readShort());"));
		assertTrue(src, src.contains("    out.writeUTF(entity.getKind().name());"));
		// valueOf is called on the enum's fully qualified name, with the nested class joined by a
		// dot.
		assertTrue(src, src.contains("    entity.setKind(de.brilaro.core.io.serialization.codegen.CGFasterTest.Kind.valueOf(in.readUTF()));"));
		// only the bean itself is built with new
		assertEquals(src, src.indexOf(" new "), src.lastIndexOf(" new "));
	}
}
