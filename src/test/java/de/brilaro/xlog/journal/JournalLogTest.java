/*
 * Writes three kinds of entries, a debug message, an error with a nested cause and a Java info
 * entry, through a JournalLog backed by a file store in a temporary folder. It then renders the
 * report and parses it back as XML to check the entries' order, their attributes and the nesting
 * of the throwable's cause.
 */
package de.brilaro.xlog.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.android.core.info.InfoJava;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.xlog.journal.stores.JournalFileStore;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoJava;

public class JournalLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entriesWrittenToTheFileStoreAreReadBackFromTheReport() throws Exception {
		// The session id from the provider is stamped on every entry, and the test checks it.
		JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalFileStore(tmp.newFolder(), "journal"));
		// Turning off console output keeps the test output quiet; the file store still receives
		// every entry.
		log.setPrintToConsole(false);
		log.d(this, "test", "hello journal");
		log.e(this, "test", new IllegalStateException("broken", new RuntimeException("cause")));
		log.log(new LogEntryInfoJava(log.getSession(), getClass(), this, "test", JournalLog.INFORMATIONAL, new InfoJava()));

		ByteArrayOutputStream report = new ByteArrayOutputStream();
		log.report(report);
		// read back as the crash reporter does
		XML xml = XML.load(new ByteArrayInputStream(report.toByteArray()));
		List<XMLElement> entries = xml.getChildElementByPath("journal").getChildElements();
		// The three entries come back in the order they were written.
		assertEquals(3, entries.size());

		XMLElement message = entries.get(0);
		assertEquals(log.getSession(), message.getAttribute("session"));
		// The priority is stored as the number of the level, written as a string.
		assertEquals(String.valueOf(JournalLog.DEBUG), message.getAttribute("priority"));
		assertEquals("LogEntryMessage", message.getAttribute("journalEntryType"));

		XMLElement error = entries.get(1);
		assertEquals("LogEntryThrowable", error.getAttribute("journalEntryType"));
		XMLElement throwable = error.getChildElement("throwable");
		assertEquals("broken", throwable.getAttribute("message"));
		assertEquals(IllegalStateException.class.getName(), throwable.getAttribute("class"));
		// A cause is nested as a throwable element inside a cause element of its parent throwable.
		assertEquals("cause", throwable.getChildElementByPath("cause/throwable").getAttribute("message"));

		XMLElement info = entries.get(2).getChildElement("info");
		// The info entry is stored under the name "Java Build" and has a java.version child.
		assertEquals("Java Build", info.getAttribute("name"));
		assertNotNull(info.getChildElement("java.version"));
	}
}
