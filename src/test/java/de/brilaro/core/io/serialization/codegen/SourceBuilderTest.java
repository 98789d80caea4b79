/*
 * Checks that SourceBuilder.call joins target, method and comma-joined arguments without spaces
 * into one statement ending in a semicolon and newline.
 */
package de.brilaro.core.io.serialization.codegen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SourceBuilderTest {

	@Test
	public void generatedCallIsAClosedStatement() {
		assertEquals("out.writeInt(a,b);\n", new SourceBuilder().call("out", "writeInt", "a", "b").toString());
	}
}
