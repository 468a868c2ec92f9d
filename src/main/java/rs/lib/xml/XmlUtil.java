/*
 * Parses XML text into a DOM document and reads element attributes, giving null for an attribute
 * that is absent.
 */
package rs.lib.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlUtil {
	public static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e) {
			// Any parser setup or parse failure comes out as an unchecked exception that keeps its
			// cause.
			throw new RuntimeException("xml parse error", e);
		}
	}

	/**
	 * null when the attribute is absent.
	 */
	public static String getAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
