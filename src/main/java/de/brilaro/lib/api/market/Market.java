/*
 * Queries a market web service for applications that match a search term. search builds a GET URL
 * from the query plus the store, language and country given to the constructor, and parses the XML
 * reply into a DOM. The DOM is logged when debug is on, then its root element is unmarshalled into
 * Applications, whose list is returned. The input stream is closed in a finally block whether
 * parsing succeeds or fails.
 */
package de.brilaro.lib.api.market;

import de.brilaro.lib.api.market.model.Application;
import de.brilaro.lib.api.market.model.Applications;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.xml.XMLHelper;
import de.brilaro.lib.utils.xml.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Market {
	public static final String		STORE_ANDROID	= "android";

	/**
	 * Debug logging is on by default; setDebug(false) stops debugPrint from dumping each response.
	 */
	private boolean					mDebug			= true;
	private XMLUnmarshaller mUnmarshaller;
	private String mUrl;
	private String mStore;
	private String mLanguageCode;
	private String mCountryCode;

	public Market(String url, String store, String languageCode, String countryCode) {
		mUnmarshaller = new XMLUnmarshaller();

		mUrl = url;
		mStore = store;
		mLanguageCode = languageCode;
		mCountryCode = countryCode;
	}

	public void setDebug(boolean d) {
		mDebug = d;
	}

	public List<Application> search(String query) throws IOException, SAXException, ParserConfigurationException {
		// UTF-8 URL encoding lets spaces and reserved characters survive in the query string, so
		// "foo bar" becomes "foo+bar". The other parameters are appended as given.
		String encodedQuery = query == null ? null : URLEncoder.encode(query, "UTF-8");
		String surl = mUrl + "?query=" + encodedQuery + "&store=" + mStore + "&language=" + mLanguageCode + "&country="
				+ mCountryCode;
		URL url = new URL(surl);
		URLConnection connection = url.openConnection();
		
		InputStream in = connection.getInputStream();
		try {
			Document doc = XMLHelper.load(in);
			debugPrint("search", doc);

			try {
				// Any unmarshalling failure is rethrown as an unchecked RuntimeException, outside
				// the checked exceptions search declares.
				Applications res = mUnmarshaller.unmarshal(doc.getDocumentElement(), Applications.class);
				return res.getApplications();
			} catch (Exception e) {
				throw new RuntimeException("can't unmarshal xml",e);
			}
		} finally {
			in.close();
		}
	}

	private void debugPrint(String method, Document doc) {
		if (mDebug) {
			if (doc == null)
				Log.w(this.getClass(), "CANT DEBUG PRINT, IT IS NULL");
			else {
				try {
					// Transformation errors are printed and swallowed, so logging cannot make a
					// search fail.
					String s = XMLHelper.transform(doc);
					Log.d(this.getClass(), method, s);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
