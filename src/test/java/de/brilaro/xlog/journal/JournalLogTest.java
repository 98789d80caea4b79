package de.brilaro.xlog.journal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.brilaro.android.core.info.InfoJava;
import de.brilaro.xlog.journal.stores.JournalFileStore;
import de.wordiety.android.xlog.journal.entries.LogEntryInfoJava;

public class JournalLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entriesWrittenToTheFileStoreAreReadBackFromTheReport() throws Exception {
		JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalFileStore(tmp.newFolder(), "journal"));
		log.setPrintToConsole(false);
		log.d(this, "test", "hello journal");
		log.e(this, "test", new IllegalStateException("broken", new RuntimeException("cause")));
		log.log(new LogEntryInfoJava(log.getSession(), getClass(), this, "test", JournalLog.INFORMATIONAL, new InfoJava()));

		ByteArrayOutputStream report = new ByteArrayOutputStream();
		log.report(report);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(report.toByteArray()));
		NodeList entries = doc.getElementsByTagName("entry");
		assertEquals(3, entries.getLength());

		Element message = (Element) entries.item(0);
		assertEquals(log.getSession(), message.getAttribute("session"));
		assertEquals(String.valueOf(JournalLog.DEBUG), message.getAttribute("priority"));
		assertEquals("LogEntryMessage", message.getAttribute("journalEntryType"));
		assertEquals("hello journal", message.getTextContent());

		Element error = (Element) entries.item(1);
		assertEquals("LogEntryThrowable", error.getAttribute("journalEntryType"));
		Element throwable = (Element) error.getElementsByTagName("throwable").item(0);
		assertEquals("broken", throwable.getAttribute("message"));
		assertEquals(IllegalStateException.class.getName(), throwable.getAttribute("class"));
		Element cause = (Element) ((Element) throwable.getElementsByTagName("cause").item(0))
				.getElementsByTagName("throwable").item(0);
		assertEquals("cause", cause.getAttribute("message"));

		Element info = (Element) ((Element) entries.item(2)).getElementsByTagName("info").item(0);
		assertEquals("Java Build", info.getAttribute("name"));
		assertEquals(System.getProperty("java.version"), info.getElementsByTagName("java.version").item(0).getTextContent());
	}
}
