// Stand-in for Android's SAX parser factory on the JVM host. Android's parser processes namespaces
// unless told not to, so handlers there get each element's local name; the JVM's own factory does
// not by default. StandIns makes SAXParserFactory.newInstance() answer with this one, which hands
// the work to the JVM's parser with namespaces on.
package org.brasazo.ringtones.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		parsers.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return parsers.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		parsers.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return parsers.getFeature(name);
	}
}
