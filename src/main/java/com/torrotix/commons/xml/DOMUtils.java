package com.torrotix.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Child elements are matched by their local name, so a namespace prefix does not
 * matter.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    public static Document loadDocument(InputStream input)
            throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // This is required for getLocalName. Without namespace awareness the parsed elements have
        // a null local name, and no child would ever match.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(input);
    }

    /**
     * The direct child elements of the parent with the given name, in document order.
     */
    public static List<Element> getChildElementList(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Text, comments and other non-element nodes are skipped. Only direct children are
            // checked, never deeper descendants.
            if (child instanceof Element && name.equals(child.getLocalName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /**
     * The first direct child element with the given name, or null if there is none.
     */
    public static Element getFirstChild(Element parent, String name) {
        List<Element> children = getChildElementList(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The text of the first direct child element with the given name, or null if there is none.
     */
    public static String getFirstChildText(Element parent, String name) {
        Element child = getFirstChild(parent, name);
        // getTextContent joins the text of all descendants, so nested markup is flattened. An
        // empty element gives "".
        return child == null ? null : child.getTextContent();
    }
}
