package uxparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * STAND-IN: a small replacement for the maker's XML utility library, with only the members that
 * this project calls. An XML element; the XML work is handed to the JDK's DOM.
 */
public class XElem {
	private final Element _el;

	private XElem(Element el) {
		_el = el;
	}

	/**
	 * Root element of a new, empty document.
	 * @param name Tag name
	 */
	public XElem(String name) {
		this(newDocumentElement(name));
	}

	private static Element newDocumentElement(String name) {
		try {
			org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			return (Element) doc.appendChild(doc.createElement(name));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a document and returns its root element.
	 * @throws ParseException if the text is not well-formed XML
	 */
	public static XElem read(InputStream in) throws IOException, ParseException {
		try {
			return new XElem(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (SAXException e) {
			throw new ParseException(e.getMessage(), 0);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/** Writes the whole document of this element, indented. */
	public void write(OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(_el.getOwnerDocument()), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	public String getName() {
		return _el.getTagName();
	}

	/** @return the attribute's value, or null when the element lacks it */
	public String getAttr(String name) {
		return _el.hasAttribute(name) ? _el.getAttribute(name) : null;
	}

	public void setAttr(String name, String value) {
		_el.setAttribute(name, value);
	}

	/** @return the child elements, in document order */
	public XElem[] getChildren() {
		List<XElem> children = new ArrayList<XElem>();
		for (Node n = _el.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (n instanceof Element)
				children.add(new XElem((Element) n));
		}
		return children.toArray(new XElem[0]);
	}

	/** Appends a new child element and returns it. */
	public XElem addChild(String name) {
		return new XElem((Element) _el.appendChild(_el.getOwnerDocument().createElement(name)));
	}
}
