/*
 * Downloads an XML document from a fixed URL, decodes it as GBK and runs it through
 * BaiduMp3Handler with SAX, returning the handler's list of string maps. Connection, parser and
 * decoding errors all reach the caller wrapped in RuntimeException.
 */
package org.brasazo.ringtones;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BaiduMp3Parser {

	final URL url;

	/**
	 * A malformed URL fails here, at construction, not later in parse.
	 */
	protected BaiduMp3Parser(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both timeouts are 2000 ms; an IOException is rethrown unchecked.
	 */
	protected InputStream getInputStream() {
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			return conn.getInputStream();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call opens a new connection, so calling it twice fetches the document twice.
	 */
	public ArrayList<HashMap<String, String>> parse() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// keep external entities out where the parser supports it
		try {
			// Each feature is set separately and any error is ignored, so a factory that rejects
			// one setting still parses.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
		} catch (Exception e) {
		}
		try {
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (Exception e) {
		}
		InputStream stream = null;
		try {
			SAXParser parser = factory.newSAXParser();
			BaiduMp3Handler handler = new BaiduMp3Handler();
			stream = getInputStream();
			// The response is read as GBK whatever encoding the XML declaration names, since the
			// parser receives characters rather than bytes.
			InputStreamReader streamReader = new InputStreamReader(stream,
					"GBK");
			InputSource is = new InputSource(streamReader);
			parser.parse(is, handler);
			return handler.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closing the stream also ends the reader that wraps it.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
