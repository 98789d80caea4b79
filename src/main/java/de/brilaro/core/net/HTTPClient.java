/*
 * Sends one HTTP request per call over HttpURLConnection and blocks until the reader function has
 * consumed the response body. The public methods only pick method, content type and body, then all
 * funnel into request. Bodies follow the private Body contract of a length plus a writer, which
 * lets request choose fixed-length or chunked streaming. Multipart uploads write a header, payload
 * and CRLF per part through CountingOutputStream for progress and cancellation.
 */
package de.brilaro.core.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;

/**
 * Simple blocking HTTP requests on {@link HttpURLConnection}. Each request hands the response body to
 * a reader function and returns its result; a status of 400 or above fails with an IOException.
 */
public class HTTPClient {

	private final String mUserAgent;

	public HTTPClient() {
		this(null);
	}

	public HTTPClient(String userAgent) {
		mUserAgent = userAgent;
	}

	public <T> T get(URL url, Function<InputStream, T> reader) throws IOException {
		return request(url, "GET", null, null, null, reader);
	}

	public <T> T delete(URL url, Function<InputStream, T> reader) throws IOException {
		return request(url, "DELETE", null, null, null, reader);
	}

	public <T> T postForm(URL url, Map<String, String> params, Function<InputStream, T> reader) throws IOException {
		// The form goes out as a bare PartText: its writeTo emits only the encoded bytes, since
		// part headers are written only by a multipart entity.
		return request(url, "POST", "application/x-www-form-urlencoded",
				new PartText(null, urlEncode(params)), null, reader);
	}

	public <T> T postXML(URL url, String xml, Function<InputStream, T> reader) throws IOException {
		return request(url, "POST", "text/xml; charset=UTF-8", new PartText(null, xml), null, reader);
	}

	/**
	 * Sends the parts as multipart/form-data. The progress callback, if given, receives the sent
	 * bytes; interrupting it aborts the upload.
	 */
	public <T> T postMultipart(URL url, MultiPartEntity entity, ProgressCallback<ProgressByteStream.ProgressBytes> progress,
			Function<InputStream, T> reader) throws IOException {
		return request(url, "POST", "multipart/form-data; boundary=" + entity.mBoundary, entity, progress, reader);
	}

	/**
	 * "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8.
	 */
	public static String urlEncode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private <T> T request(URL url, String method, String contentType, Body body,
			ProgressCallback<ProgressByteStream.ProgressBytes> progress, Function<InputStream, T> reader) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			// Properties and streaming modes are set before getOutputStream or getResponseCode,
			// since HttpURLConnection rejects such changes once it has connected.
			c.setRequestMethod(method);
			if (mUserAgent != null) {
				c.setRequestProperty("User-Agent", mUserAgent);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				long length = body.getContentLength();
				// A known length streams the body under a Content-Length header instead of
				// buffering it; -1 switches to chunked transfer in 8192-byte chunks.
				if (length >= 0) {
					c.setFixedLengthStreamingMode(length);
				} else {
					c.setChunkedStreamingMode(8192);
				}
				OutputStream out = c.getOutputStream();
				try {
					// The wrapper gets the declared length, -1 included, for progress reports; if
					// the callback is interrupted it throws, and the finally blocks still close
					// the stream and disconnect.
					body.writeTo(new CountingOutputStream(out, length, progress));
				} finally {
					out.close();
				}
			}
			int code = c.getResponseCode();
			// Error statuses stop here without reading the error body, so reader sees only
			// successful responses.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " for " + url);
			}
			InputStream in = c.getInputStream();
			try {
				// The stream is closed right after reader returns, so reader must finish all
				// reading before returning its result.
				return reader.apply(in);
			} finally {
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * getContentLength must equal exactly the bytes writeTo writes, because a non-negative value
	 * is sent as the fixed length.
	 */
	private interface Body {
		/**
		 * @return the number of bytes writeTo writes, or -1 if unknown
		 */
		long getContentLength();

		void writeTo(OutputStream out) throws IOException;
	}

	/**
	 * One field of a multipart request.
	 */
	public static abstract class Part implements Body {
		final String mName;
		final String mFileName;
		final String mMimeType;

		Part(String name, String fileName, String mimeType) {
			mName = name;
			mFileName = fileName;
			mMimeType = mimeType;
		}

		/**
		 * Builds the boundary line, the Content-Disposition line, an optional Content-Type line
		 * and the blank line ending the headers; for name a with no file name or type that is 44 +
		 * 42 + 2 = 88 bytes.
		 */
		byte[] header(String boundary) {
			StringBuilder sb = new StringBuilder("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(mName).append('"');
			if (mFileName != null) {
				sb.append("; filename=\"").append(mFileName).append('"');
			}
			sb.append("\r\n");
			if (mMimeType != null) {
				sb.append("Content-Type: ").append(mMimeType).append("\r\n");
			}
			return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	public static class PartText extends Part {
		private final byte[] mValue;

		public PartText(String name, String value) {
			super(name, null, null);
			mValue = value.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public long getContentLength() {
			return mValue.length;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			out.write(mValue);
		}
	}

	public static class PartStream extends Part {
		private final InputStream mIn;
		private final long mLength;

		public PartStream(String name, InputStream in) {
			// With no length the part reports -1, which makes the whole multipart entity unknown
			// in length and sends it chunked.
			this(name, in, name, "application/octet-stream", -1);
		}

		public PartStream(String name, InputStream in, String fileName, String mimeType, long length) {
			super(name, fileName, mimeType);
			mIn = in;
			mLength = length;
		}

		@Override
		public long getContentLength() {
			return mLength;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// Copies until end of stream in 8 KiB steps; the input stream is left open for the
			// caller.
			byte[] buf = new byte[8192];
			int n;
			while ((n = mIn.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
	}

	public static class PartFile extends Part {
		private final File mFile;

		public PartFile(String name, File file) {
			this(name, file, file.getName(), "application/octet-stream");
		}

		public PartFile(String name, File file, String fileName, String mimeType) {
			super(name, fileName, mimeType);
			mFile = file;
		}

		@Override
		public long getContentLength() {
			// The size is read when the length is asked for; the file must keep that size until it
			// is written, since it becomes the fixed Content-Length.
			return mFile.length();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// Opens a fresh stream per write and closes it afterwards, reusing PartStream's copy
			// loop.
			InputStream in = new FileInputStream(mFile);
			try {
				new PartStream(mName, in).writeTo(out);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * The parts of a multipart/form-data request.
	 */
	public static class MultiPartEntity implements Body {
		/**
		 * A random boundary per entity: "----" plus a 36-character UUID, 40 characters in all.
		 */
		final String mBoundary = "----" + UUID.randomUUID();
		private final List<Part> mParts = new ArrayList<Part>();

		public MultiPartEntity add(Part part) {
			mParts.add(part);
			return this;
		}

		@Override
		public long getContentLength() {
			// Mirrors writeTo byte for byte: one text part named a holding "abc" gives an end line
			// of 2 + 40 + 4 = 46 bytes plus 88 + 3 + 2 = 93 for the part, 139 in all; any part of
			// unknown length makes it -1.
			long length = end().length;
			for (Part part : mParts) {
				long partLength = part.getContentLength();
				if (partLength < 0) {
					return -1;
				}
				length += part.header(mBoundary).length + partLength + 2;
			}
			return length;
		}

		private byte[] end() {
			return ("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			for (Part part : mParts) {
				out.write(part.header(mBoundary));
				part.writeTo(out);
				out.write('\r');
				out.write('\n');
			}
			out.write(end());
		}
	}

	/**
	 * Reports the bytes passed through to the progress callback and aborts when it is interrupted.
	 */
	private static class CountingOutputStream extends OutputStream {
		private final OutputStream mOut;
		private final long mTotal;
		private final ProgressCallback<ProgressByteStream.ProgressBytes> mProgress;
		private long mTransferred;

		CountingOutputStream(OutputStream out, long total, ProgressCallback<ProgressByteStream.ProgressBytes> progress) {
			mOut = out;
			mTotal = total;
			mProgress = progress;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			mOut.write(b, off, len);
			// Counted after forwarding, so a stop request is noticed only after the current chunk
			// has gone out; each write then reports the running total against mTotal.
			mTransferred += len;
			if (mProgress != null) {
				if (mProgress.isInterrupted()) {
					throw new InterruptedIOException("upload interrupted");
				}
				mProgress.notifyProgress(new ProgressByteStream.ProgressBytes(mTransferred, mTotal));
			}
		}
	}
}
