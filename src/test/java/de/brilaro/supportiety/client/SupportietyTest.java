/*
 * Runs the support client against a JDK HttpServer on a free localhost port. The handler records
 * each request as "METHOD path query body" and answers from the answers map, keyed by "METHOD
 * path", or else with {"errorCode":0}. The tests cover creating a ticket (authenticate, create,
 * upload the attachment, destroy the session), a nonzero errorCode turning into a
 * SupportietyException, and a ticket's attachment list exposed as a virtual file system with
 * nested folders.
 */
package de.brilaro.supportiety.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.io.UtilIO;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client against a small support server on this machine, which answers from the map
 * "METHOD path" -> JSON and records what it was sent.
 */
public class SupportietyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer http;
	private Server server;
	private final Map<String, String> answers = new HashMap<String, String>();
	/**
	 * Synchronized because the server's handler threads add to the list while the test thread
	 * reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the default.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A single context at "/" receives every path.
		http.createContext("/", this::handle);
		http.start();
		server = new Server(new URL("http://localhost:" + http.getAddress().getPort() + "/"));
	}

	@After
	public void stop() {
		// stop(0) shuts the server down without waiting for open exchanges.
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The key holds the method and path only, so a scripted answer matches whatever query the
		// client sends.
		String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String body = new String(UtilIO.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
		// getRawQuery is null when there is no query, which is why the destroy request is recorded
		// as "... null " with an empty body after the last space.
		requests.add(key + " " + exchange.getRequestURI().getRawQuery() + " " + body);
		String answer = answers.containsKey(key) ? answers.get(key) : "{\"errorCode\":0}";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		// The length is known in advance, so the response is sent with a fixed content length.
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@Test
	public void crashTicketIsCreatedWithItsFilesAndTheSessionClosed() throws Exception {
		// Scripts the whole flow: the session id s1, ticket 7 with varKey K-7, and the upload of
		// report.txt to ticket 7.
		answers.put("GET /session/authenticate", "{\"errorCode\":0,\"sessionId\":\"s1\"}");
		answers.put("POST /ticket/create", "{\"errorCode\":0,\"createdAt\":1,\"varKey\":\"K-7\",\"id\":7,"
				+ "\"versionCode\":3,\"appId\":\"app\"}");
		answers.put("POST /attachment/upload/7/report.txt", "{\"errorCode\":0,\"content\":{\"name\":\"report.txt\"}}");
		File report = tmp.newFile("report.txt");
		Files.write(report.toPath(), "stack trace".getBytes(StandardCharsets.UTF_8));
		Map<String, String> values = new HashMap<String, String>();
		values.put("email", "a@b.c");

		String trackingNumber = SupportietyService.createTicket(server, new ApiKey("key1"), new AppInfo("app", 3, "pc"),
				values, new TicketAttachmentsBuilder().addFile(report).build()).get();

		// The tracking number returned is the varKey from the create answer.
		assertEquals("K-7", trackingNumber);
		// Four requests: authenticate, create, upload and destroy, in that order.
		assertEquals(4, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /session/authenticate key=key1"));
		String create = requests.get(1);
		assertTrue(create, create.startsWith("POST /ticket/create sid=s1"));
		// The email value reaches the server URL-encoded, with @ as %40.
		for (String param : new String[] { "app_id=app", "app_version=3", "prefix=pc", "email=a%40b.c",
				"category=REPORTING", "type=ERROR" }) {
			assertTrue(create, create.contains(param));
		}
		// The upload body carries the file's content.
		assertTrue(requests.get(2), requests.get(2).contains("stack trace"));
		assertEquals("DELETE /session/destroy/s1 null ", requests.get(3));
	}

	@Test
	public void errorCodeOfTheServerFailsTheCall() {
		answers.put("GET /session/authenticate", "{\"errorCode\":2,\"errorDescription\":\"unknown key\"}");
		try {
			new Supportiety().connect(server, "bad");
			fail();
		} catch (SupportietyException expected) {
			// The exception message ends with the error code and the description from the answer.
			assertTrue(expected.getMessage(), expected.getMessage().endsWith("errorCode 2: unknown key"));
		}
	}

	@Test
	public void attachmentsOfATicketAreAFileSystem() throws Exception {
		answers.put("GET /attachment/list/7", "{\"errorCode\":0,\"content\":[{\"name\":\"log.txt\",\"path\":\"/log.txt\","
				+ "\"size\":3,\"lastMod\":1000}]}");
		// The download path is the ticket id followed by the entry's path "/log.txt", hence the
		// double slash.
		answers.put("GET /attachment/download/7//log.txt", "abc");
		VirtualFileSystem vfs = new Supportiety().getAttachments(server, "s1", 7);

		VirtualDataObject root = vfs.getRoot();
		assertTrue(root.isContainer());
		VirtualDataObject log = root.getChild("log.txt");
		assertEquals("vfs://attachments/log.txt", log.getURI().getURI());
		// The size and last-modified values come from the list answer, and no extra request is
		// made for them.
		assertEquals(3, log.getAbstraction(OperationMeta.class).getBlobSize());
		assertEquals(1000, log.getAbstraction(OperationMeta.class).getLastModified());
		InputStream in = log.getAbstraction(OperationStreamRead.class).readStream();
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), UtilIO.read(in));
		// The download stream is closed once it has been read.
		in.close();
	}

	@Test
	public void entriesAfterAFolderStandOnlyUnderTheirOwnFolder() throws Exception {
		// a.txt lies under /logs while b.txt follows it in the list but lies at /, so entries must
		// be placed by their path and not by list order.
		answers.put("GET /attachment/list/7", "{\"errorCode\":0,\"content\":[{\"name\":\"logs\",\"path\":\"/logs\",\"folder\":true},"
				+ "{\"name\":\"a.txt\",\"path\":\"/logs/a.txt\"},{\"name\":\"b.txt\",\"path\":\"/b.txt\"}]}");
		VirtualDataObject root = new Supportiety().getAttachments(server, "s1", 7).getRoot();

		// The root holds only logs and b.txt; a.txt sits under logs.
		assertEquals(2, root.getChildren().size());
		VirtualDataObject logs = root.getChild("logs");
		assertEquals(1, logs.getChildren().size());
		assertEquals("vfs://attachments/logs/a.txt", logs.getChild("a.txt").getURI().getURI());
		assertEquals("vfs://attachments/b.txt", root.getChild("b.txt").getURI().getURI());
	}
}
