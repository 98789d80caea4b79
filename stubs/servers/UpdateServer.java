package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Replacement for the maker's update server, which can't be had: a small HTTP server on this
 * machine. It is given the description of the newest build (the JSON that VersionControl documents:
 * package, url, date, java_dateformat, error_code, error_text) and, optionally, that build's
 * package file. An update check (a form post with the field "package") gets the description if it
 * asks for the described package, else an error; any GET gets the package file.
 * Run: java -cp target/classes:ANDROID_ALL_JAR servers.UpdateServer PORT DESCRIPTION_JSON [PACKAGE_APK]
 */
public class UpdateServer {
	private final HttpServer mServer;
	private final String mDescription;
	private final File mPackageFile;

	public UpdateServer(int port, String description, File packageFile) throws IOException {
		mDescription = description;
		mPackageFile = packageFile;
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

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				String asked = formField(exchange.getRequestBody(), "package");
				String described = new JSONObject(mDescription).optString("package");
				body = (described.equals(asked) ? mDescription
						: new JSONObject().put("error_code", 1).put("error_text", "unknown package " + asked).toString())
						.getBytes(StandardCharsets.UTF_8);
			} else if (mPackageFile != null) {
				body = Files.readAllBytes(mPackageFile.toPath());
			} else {
				status = 404;
				body = new byte[0];
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * @return the decoded value of the field in a url-encoded form, null if it is not there
	 */
	static String formField(InputStream form, String name) throws IOException {
		String data = new String(form.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : data.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(Integer.parseInt(args[0]), new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8),
				args.length > 2 ? new File(args[2]) : null);
	}
}
