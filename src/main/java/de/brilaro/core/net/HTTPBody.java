package de.brilaro.core.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * ************************************* \brief HTTP Body builder
 * 
 */
public class HTTPBody {
	/**
	 * Null while no body type has been set. setBody then adds no Content-Type header.
	 */
	private String mContentType;
	private byte[] mData;

	private HTTPBody() {
	}

	public static HTTPBody createFromJSON(String json) {
		HTTPBody body = new HTTPBody();
		body.mContentType = "application/json; charset=UTF-8";
		try {
			// The length is counted in UTF-8 bytes, not in chars, which is what fixed-length
			// streaming in HTTPBuilder relies on.
			body.mData = json.getBytes("UTF-8");
			return body;
		}
		catch (UnsupportedEncodingException e) {
			throw new HTTPBuilderException(e);
		}
	}

	/**
	 * Multipart/form-data builder.
	 * 
	 * @return
	 */
	public static HTTPMultipartBuilder createForm() {
		HTTPMultipartBuilder multipart = new HTTPMultipartBuilder();
		return multipart;
	}

	public static class HTTPMultipartBuilder {

		private HTTPMultipartBuilder() {
		}

		/**
		 * Returns the builder unchanged. The file is not recorded anywhere.
		 */
		public HTTPMultipartBuilder addPart(File file) {
			return this;
		}

	}

	/**
	 * Returns the content type of the defined data.
	 * 
	 * @return
	 */
	public String getContentType() {
		return mContentType;
	}

	/**
	 * Returns the length of the data or -1 if no data is available.
	 * 
	 * @return
	 */
	public long getLength() {
		// Reports -1 when there is no data, which makes the sender skip fixed-length streaming.
		return mData == null ? -1 : mData.length;
	}

	InputStream getData() {
		// Each call returns a new stream, so a retried request can send the body again from the
		// start.
		return new ByteArrayInputStream(mData);
	}
}
