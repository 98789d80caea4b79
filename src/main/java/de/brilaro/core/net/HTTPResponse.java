/*
 * Holds the outcome of one request: status code, headers, an optional exception and content of
 * type E. HTTPBuilder sets the package-visible fields directly, and the copy constructor carries
 * them over when raw bytes are replaced by text.
 */
package de.brilaro.core.net;

import java.util.List;
import java.util.Map;

public class HTTPResponse<E> {
	int code;
	Map<String, List<String>> headers;
	private E content;
	Throwable exception;

	HTTPResponse() {
	}

	HTTPResponse(HTTPResponse<?> other, E content) {
		code = other.code;
		this.content = content;
		headers = other.headers;
		exception = other.exception;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Only exactly 200 counts as OK, so a 201 or 204 returns false.
	 */
	public boolean isOK() {
		return getCode() == 200;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * Needs headers to be set; it returns null when the key is absent or maps to an empty list.
	 */
	public String getFirstHeader(String key) {
		List<String> values = headers.get(key);
		return values == null || values.size() == 0 ? null : values.get(0);
	}

	/**
	 * Returns null for a missing header or a value such as "12a" that does not parse as a long.
	 */
	public Long getFirstHeaderAsLong(String key) {
		Long l = null;
		String v = getFirstHeader(key);
		if (v != null) {
			try {
				l = Long.parseLong(v);
			}
			catch (Exception e) {
				;// ignore parsing
			}
		}
		return l;
	}

	public Throwable getException() {
		return exception;
	}

	public E getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "HTTPResponse [code=" + code + ", headers=" + headers + ", exception=" + exception + ", content="
				+ content + "]";
	}
}
