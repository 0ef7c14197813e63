/*
 * SAX handler that turns the search reply into a list of maps, one per url element. Each map holds
 * the encode, decode, type and lrcid text, plus a built url and lrc link. Text is collected in one
 * builder that is cleared at every end tag, so each field gets only the text since the previous
 * end tag. The result list exists only after a count element closes, and getResult returns null if
 * none was seen.
 */
package org.brasazo.ringtones;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BaiduMp3Handler extends DefaultHandler {
	static final String RESULT = "result";
	static final String COUNT = "count";
	static final String URL = "url";
	static final String ENCODE = "encode";
	static final String DECODE = "decode";
	static final String TYPE = "type";
	static final String LRCID = "lrcid";

	private ArrayList<HashMap<String, String>> result;

	private HashMap<String, String> currentUrl;

	private StringBuilder builder;

	public ArrayList<HashMap<String, String>> getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase(COUNT)) {
			result = new ArrayList<HashMap<String, String>>();
		} else if (currentUrl != null) {
			if (localName.equalsIgnoreCase(ENCODE)) {
				currentUrl.put(ENCODE, builder.toString());
			} else if (localName.equalsIgnoreCase(DECODE)) {
				currentUrl.put(DECODE, builder.toString());
			} else if (localName.equalsIgnoreCase(TYPE)) {
				currentUrl.put(TYPE, builder.toString());
			} else if (localName.equalsIgnoreCase(LRCID)) {
				currentUrl.put(LRCID, builder.toString());
			} else if (localName.equalsIgnoreCase(URL)) {
				String encode = currentUrl.get(ENCODE);
				String decode = currentUrl.get(DECODE);
				// Keeps encode up to and including its last slash, then appends decode; for
				// example, encode "a/b/x.mp3" and decode "y.mp3" give "a/b/y.mp3".
				String url = encode.substring(0, encode.lastIndexOf('/') + 1)
						+ decode;
				currentUrl.put(URL, url);
				int lrcid = Integer.parseInt(currentUrl.get(LRCID));
				// The lyrics folder is lrcid/100 by integer division: lrcid 12345 gives the folder
				// "123" and the file "12345.lrc".
				String lrc = "http://box.zhangmen.baidu.com/bdlrc/"
						+ (lrcid / 100) + "/" + lrcid + ".lrc";
				currentUrl.put("lrc", lrc);
				result.add(currentUrl);
			}
		}
		builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes); 
		if (localName.equalsIgnoreCase(URL)) {
			currentUrl = new HashMap<String, String>();
		}
	}
}
