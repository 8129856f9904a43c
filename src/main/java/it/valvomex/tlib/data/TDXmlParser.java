/*
 * Builds an in-memory tree of TDXmlElement nodes from an XML document read from a URL, with a SAX
 * reader that sends its events back to this object. startElement creates a node, links it under
 * the current node (or makes it the root when there is none) and makes it current; endElement
 * steps back to the parent; characters adds each text run as a child named "!text". The
 * constructor only prepares the reader, parse() opens the URL and drives the events, and
 * getDocumentRoot() gives the tree afterwards.
 */
package it.valvomex.tlib.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TDXmlParser implements ContentHandler {
	private XMLReader reader;
	private URL sourceUrl;
	/**
	 * The first element started; stays null until parse() reaches an element.
	 */
	private TDXmlElement documentRoot;
	/**
	 * The node whose children are being collected; null before the root starts and again once the
	 * root has closed.
	 */
	private TDXmlElement currentEl;

	public TDXmlParser(String url) throws MalformedURLException{
		this(new URL(url));
	}

	public TDXmlParser(URL url){
		try {
			sourceUrl = url;

			// If the factory or the feature setup fails, the exception is swallowed and reader
			// stays null; parse() then fails with a NullPointerException rather than returning
			// false.
			// Namespace-aware, so that elements and attributes have their local names.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			reader = factory.newSAXParser().getXMLReader();
			// Events go to this instance, so each parser builds a single tree in its own fields.
			reader.setContentHandler(this);
			// Non risolve entità esterne nei documenti scaricati
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one run of text over several calls, so a single text can become several
		// consecutive "!text" children.
		TDXmlElement el = new TDXmlElement("!text", this.currentEl);
		el.addText(new String(ch, start, length));
		this.currentEl.addChild(el);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// After the root closes this becomes the root's parent, which is null.
		this.currentEl = this.currentEl.getElementParent();
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		TDXmlElement parent = this.currentEl;

		// localName is filled because the factory is namespace-aware; a prefixed tag such as
		// "a:item" gives "item".
		this.currentEl = new TDXmlElement(localName);
		this.currentEl.setElementParent(parent);

		this.currentEl.addAttributes(attributes);

		// The parent is null only for the outermost element, which becomes the root.
		if (parent == null) {
			this.documentRoot = this.currentEl;
		} else {
			parent.addChild(this.currentEl);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public TDXmlElement getDocumentRoot() {
		return this.documentRoot;
	}

	public boolean parse() {
		boolean success = false;
		// The parser reads the encoding from the document itself, UTF-8 when it declares none.
		try (InputStream in = this.sourceUrl.openStream()) {
			InputSource is = new InputSource(in);
			this.reader.parse(is);
			success = true;
		} catch (IOException e) {
		} catch (SAXException e) {
		}
		// False on any I/O or parse error; whatever part of the tree was built before the error
		// stays in documentRoot.
		return success;
	}
}
