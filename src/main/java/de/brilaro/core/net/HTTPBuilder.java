/*
 * Builds one HTTP request on HttpURLConnection and collects its response. Header setters fill a
 * sorted map, and setBody stores the body and copies its content type into that map. get and post
 * open a connection, apply every header, stream the body if one is set, and copy the decoded
 * response body into a sink. The String variants do this into a buffer and decode it as UTF-8.
 * Failures during the exchange are recorded in the returned HTTPResponse instead of being thrown.
 * A reset connection before any response byte is written gets one retry, guarded by mRetrying.
 */
package de.brilaro.core.net;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.ExpectedBytesConsumer;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.text.UtilText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ************************************* \brief Builder to construct a HTTP
 * Request and to handle the response.
 * 
 * 
 */
public class HTTPBuilder {

	/**
	 * TreeMap keeps header names sorted, and a second put with the same name replaces the earlier
	 * value.
	 */
	private Map<String, String> mHeaders = new TreeMap<String, String>();
	private HTTPBody mBody;
	/**
	 * Instance state, so it is shared by all requests sent through the same builder; it is true
	 * only while a retry is running.
	 */
	private boolean mRetrying;
	private static Logger sLogger = LoggerFactory.getLogger(HTTPBuilder.class);

	public HTTPBuilder() {
		// empty
	}

	public HTTPBuilder setHeader(String key, String value) {
		mHeaders.put(key, value);
		return this;
	}

	public HTTPBuilder setHeaderConnectionKeepAlive(boolean b) {
		if (b) {
			mHeaders.put(Headers.CONNECTION, Values.KEEP_ALIVE);
		}
		else {
			mHeaders.remove(Headers.CONNECTION);
		}
		return this;
	}

	public HTTPBuilder setHeaderUserAgent(String agent) {
		return setHeader(Headers.USER_AGENT, agent);
	}

	public HTTPBuilder setAcceptEncodingGZipDeflate() {
		return setHeader(Headers.ACCEPT_ENCODING, "gzip, deflate");
	}

	public HTTPBuilder setAccept(String v) {
		return setHeader(Headers.ACCEPT, v);
	}

	public HTTPBuilder setAcceptJSON() {
		return setHeader(Headers.ACCEPT, "application/json");
	}

	public HTTPBuilder setBody(HTTPBody body) throws HTTPBuilderException {
		this.mBody = body;
		String contentType = body.getContentType();
		if (contentType != null) {
			setHeader(Headers.CONTENT_TYPE, contentType);
		}
		return this;
	}

	public HTTPResponse<Void> post(String url, OutputStream sinkForResponseBody) throws HTTPBuilderException {
		return httpRequest(url, "POST", sinkForResponseBody);
	}

	public HTTPResponse<String> post(String url) throws HTTPBuilderException {
		return httpRequest(url, "POST");
	}

	public HTTPResponse<Void> get(String url, OutputStream sinkForResponseBody) throws HTTPBuilderException {
		return httpRequest(url, "GET", sinkForResponseBody);
	}

	public HTTPResponse<String> get(String url) throws HTTPBuilderException {
		return httpRequest(url, "GET");
	}

	private HTTPResponse<String> httpRequest(String url, String method) throws HTTPBuilderException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		HTTPResponse<Void> res = httpRequest(url, method, buffer);

		String text;
		try {
			// Only the first getSize bytes of the backing array were written, so the stream is
			// limited to that range.
			text = UtilText.readUTF(new ByteArrayInputStream(buffer.getBackingBuffer(), 0, buffer.getSize()));
		}
		catch (IOException e) {
			throw new HTTPBuilderException(e);
		}

		return new HTTPResponse<String>(res, text);
	}

	private HTTPResponse<Void> httpRequest(String url, String method, OutputStream sinkForResponseBody)
			throws HTTPBuilderException {
		try {
			HTTPResponse<Void> response = new HTTPResponse<Void>();
			// A malformed URL or a failing openConnection throws here, outside the inner catch,
			// and ends up wrapped by the outer catch.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Stays false until the response body starts flowing to the sink; the retry check
			// relies on it.
			boolean transferStarted = false;
			try {
				conn.setRequestMethod(method);

				// Headers are applied before any output is opened, since the connection cannot
				// take request properties once it is connected.
				for (Map.Entry<String, String> property : mHeaders.entrySet()) {
					conn.setRequestProperty(property.getKey(), property.getValue());
				}

				boolean doesOuput = mBody != null;
				conn.setDoInput(true);
				conn.setDoOutput(doesOuput);
				conn.setUseCaches(false);

				if (doesOuput) {
					if (mBody.getLength() != -1) {// fixed-length streaming takes an int length
						int size = (int) mBody.getLength();
						conn.setFixedLengthStreamingMode(size);
					}

					// send the data
					OutputStream out = conn.getOutputStream();
					try {
						UtilIO.transfer(mBody.getData(), out);
					}
					finally {
						out.close();
					}
				}

				// read the data
				response.code = conn.getResponseCode();

				// Returning when the stream is null still runs disconnect, but leaves headers
				// unset on the response.
				InputStream in;
				// Any status other than 2xx reads the error stream, which can be null.
				if (response.code >= 200 && response.code < 300) {
					in = conn.getInputStream();
				}
				else {
					in = conn.getErrorStream();
				}

				if (in == null) {
					return response;
				}
				try {
					response.headers = conn.getHeaderFields();

					if (response.getFirstHeader(Headers.CONTENT_ENCODING) != null) {
						// gzip and deflate bodies are decoded.
						if (response.getFirstHeader(Headers.CONTENT_ENCODING).toLowerCase().contains("gzip")) {
							in = new GZIPInputStream(in);
						}
						else if (response.getFirstHeader(Headers.CONTENT_ENCODING).toLowerCase().contains("deflate")) {
							in = new InflaterInputStream(in);
						}
					}

					// Content-Length is passed on only when the header is present and parses as a
					// number.
					if (sinkForResponseBody instanceof ExpectedBytesConsumer) {
						ExpectedBytesConsumer consumer = (ExpectedBytesConsumer) sinkForResponseBody;

						Long l = response.getFirstHeaderAsLong(Headers.CONTENT_LENGTH);
						if (l != null) {
							consumer.setExpectedTotalBytes(l);
						}
					}
					// Set before the transfer starts, so a failure partway through the body is
					// never retried and the sink never gets data twice.
					transferStarted = true;
					UtilIO.transfer(in, sinkForResponseBody);
				}
				finally {
					in.close();
				}

			}
			catch (Exception e) {
				sLogger.warn("request failed", e);

				// The request is retried once on a reset-by-peer message, and only if no response
				// data has been written to the sink yet.
				if (!transferStarted && !mRetrying && e.getMessage() != null && e.getMessage().endsWith("Connection reset by peer")) {
					sLogger.warn("detected ssl-timeout bug, retry again...");
					// The flag stops the nested call from retrying again, and the finally resets
					// it even if that call throws.
					mRetrying = true;
					try {
						// The nested call opens a fresh connection, and its result replaces the
						// response built here.
						response = httpRequest(url, method, sinkForResponseBody);
					}
					finally {
						mRetrying = false;
					}
				}
				else {
					try {
						// Asking for the code again may itself fail, so that failure is only
						// logged and the original exception is kept.
						response.code = conn.getResponseCode();
					}
					catch (IOException ee) {
						sLogger.error("failed to get response in exception case", ee);
					}
					response.exception = e;
				}

			}
			finally {
				conn.disconnect();
			}
			return response;
		}
		catch (Exception e) {
			// Anything that escapes the inner handling, such as URL errors or a failing retry, is
			// rethrown unchecked.
			throw new HTTPBuilderException(e);
		}
	}

	public static class Headers {
		public static final String USER_AGENT = "User-Agent";
		public static final String CONTENT_TYPE = "Content-Type";
		public static final String CONTENT_ENCODING = "Content-Encoding";
		public static final String CONNECTION = "Connection";
		public static final String CONTENT_LENGTH = "Content-Length";
		public static final String ACCEPT_ENCODING = "Accept-Encoding";
		public static final String ACCEPT = "Accept";

		private Headers() {
		}
	}

	public static class Values {
		public static final String KEEP_ALIVE = "keep-alive";

		private Values() {
		}
	}

	@Override
	public String toString() {
		return "HTTPBuilder [mHeaders=" + mHeaders + ", mBody=" + mBody + "]";
	}
}
