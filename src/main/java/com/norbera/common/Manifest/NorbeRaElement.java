/*
 * Wraps one DOM element behind accessors that return "" or an empty list instead of failing, so
 * callers can probe missing attributes or children without checks. Both ways of building one end
 * in ParseDocument, which builds a DOM that is not namespace-aware and turns every parse error
 * into a logged null. The stream constructor first trims its input down to a single element, so a
 * slice of a larger file parses as a document of its own. Child lookups wrap each matching DOM
 * node in a new NorbeRaElement that shares the same underlying document.
 */
package com.norbera.common.Manifest;

import com.norbera.common.Utils.LogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One element of a parsed XML file: its attributes, its text and its child elements. Built either
 * around an element of a parsed document or from the bytes of a single element (the slices that
 * NorbeRaXmlIndexer cuts out of an indexed file).
 */
public class NorbeRaElement {
    private static final String TAG = "NorbeRaElement";

    /**
     * Null when construction found no element or parsing failed; every accessor checks it, and
     * IsValid reports it.
     */
    protected Element element = null;

    public NorbeRaElement(Element element) {
        this.element = element;
    }

    /**
     * Parses the first element found in the stream. Bytes after that element's end (for example
     * the closing tag of the enclosing element in an index slice) are ignored.
     */
    public NorbeRaElement(InputStream is) {
        // The whole stream is read into memory and decoded as UTF-8 before any trimming, so a
        // slice must hold complete UTF-8 sequences.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            String text = bos.toString("UTF-8");
            // skip a prolog or comments before the element itself
            int start = text.indexOf('<');
            // Example: for the text '<?xml version="1.0"?><!--c--><item a="1">x</item></items>'
            // the loop passes the prolog and the comment and stops at '<item'.
            while (start >= 0 && start + 1 < text.length()
                    && (text.charAt(start + 1) == '?' || text.charAt(start + 1) == '!')) {
                start = text.indexOf('<', start + 1);
            }
            // With no element start at all, element stays null and IsValid returns false.
            if (start < 0) {
                return;
            }
            text = text.substring(start);
            int nameEnd = 1;
            // The tag name ends at the first whitespace, '/' or '>'; for '<item a="1">' it is
            // 'item', which gives the closing tag '</item>'.
            while (nameEnd < text.length() && " \t\r\n/>".indexOf(text.charAt(nameEnd)) < 0) {
                nameEnd++;
            }
            String name = text.substring(1, nameEnd);
            String close = "</" + name + ">";
            // The last occurrence of the closing tag is used, so nested children with the same
            // name stay inside the slice, and anything after it, such as '</items>', is cut off.
            int end = text.lastIndexOf(close);
            if (end >= 0) {
                text = text.substring(0, end + close.length());
            } else {
                // Without a matching closing tag the element is taken as self-closing, so '<map
                // id="3"/></maps>' becomes '<map id="3"/>'; when neither is found, the text is
                // parsed as it stands.
                int selfClose = text.indexOf("/>");
                if (selfClose >= 0) {
                    text = text.substring(0, selfClose + 2);
                }
            }
            Document doc = ParseDocument(new InputSource(new StringReader(text)));
            if (doc != null) {
                element = doc.getDocumentElement();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
        }
    }

    /**
     * Parses a whole document; null when it is not well-formed XML.
     */
    static Document ParseDocument(InputSource source) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, prefixed names such as 'a:b' are kept whole as the tag
            // and attribute names that GetName and GetAttribute match against.
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any external entity or DTD that the XML refers to resolves to empty content, so
            // parsing never loads the referenced resource.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(source);
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to parse xml: " + e.getLocalizedMessage());
            return null;
        }
    }

    static Document ParseDocument(InputStream is) {
        if (is == null) {
            return null;
        }
        return ParseDocument(new InputSource(is));
    }

    /**
     * As ParseDocument(is); bClose closes the stream afterwards.
     */
    static Document ParseDocument(InputStream is, boolean bClose) {
        // When bClose is set, the stream is closed whether or not parsing succeeded; a failing
        // close is ignored and the parsed document is still returned.
        Document doc = ParseDocument(is);
        if (bClose) {
            try {
                is.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        return doc;
    }

    public boolean IsValid() {
        return element != null;
    }

    public String GetName() {
        return element != null ? element.getTagName() : "";
    }

    /**
     * The attribute's value; "" when the attribute is absent.
     */
    public String GetAttribute(String name) {
        if (element == null || !element.hasAttribute(name)) {
            return "";
        }
        return element.getAttribute(name);
    }

    /**
     * Same as GetAttribute, named as on org.w3c.dom.Element.
     */
    public String getAttribute(String name) {
        return GetAttribute(name);
    }

    /**
     * The text inside the element (all text nodes, CDATA included).
     */
    public String GetText() {
        if (element == null) {
            return "";
        }
        // getTextContent joins the text of all descendants, so an element with child elements
        // returns their text concatenated in document order.
        String text = element.getTextContent();
        return text != null ? text : "";
    }

    /**
     * The first direct child element with this tag name, or null.
     */
    public NorbeRaElement GetSubElement(String name) {
        if (element == null) {
            return null;
        }
        // Only direct children are scanned: text and comment nodes and deeper elements are
        // skipped, and the first match in document order wins.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(name)) {
                return new NorbeRaElement((Element) node);
            }
        }
        return null;
    }

    /**
     * The direct child elements, in document order.
     */
    public ArrayList<NorbeRaElement> GetSubElements() {
        ArrayList<NorbeRaElement> list = new ArrayList<NorbeRaElement>();
        if (element == null) {
            return list;
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Each child gets a fresh wrapper over the shared DOM node, so the returned list stays
            // usable after this wrapper is dropped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                list.add(new NorbeRaElement((Element) node));
            }
        }
        return list;
    }

    /**
     * Gives code in this package the wrapped node itself; it is null when IsValid is false.
     */
    Element GetDomElement() {
        return element;
    }
}
