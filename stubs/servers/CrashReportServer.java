package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Replacement for the maker's crash report server, which can't be had: a small HTTP server on this
 * machine that receives crash reports (a form post with the field "report") and keeps each one as a
 * file report-N.xml in the folder it is given.
 * Run: java -cp target/classes servers.CrashReportServer PORT FOLDER
 */
public class CrashReportServer {
	private final HttpServer mServer;
	private final File mFolder;

	public CrashReportServer(int port, File folder) throws IOException {
		mFolder = folder;
		mFolder.mkdirs();
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String report = "POST".equals(exchange.getRequestMethod())
				? UpdateServer.formField(exchange.getRequestBody(), "report") : null;
		byte[] body;
		int status;
		if (report == null) {
			status = 400;
			body = "no report".getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(mFolder, "report-" + (mFolder.list().length + 1) + ".xml");
			Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
			status = 200;
			body = ("kept as " + file.getName()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new CrashReportServer(Integer.parseInt(args[0]), new File(args[1]));
	}
}
