package au.com.drarerex.myfunds.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML into DOM elements and writes XML nodes as text.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** Parses the text and returns its root element. */
    public static Element parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The first child element with that name, or null. */
    public static Element getChildElement(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /** The text of the first child element with that name, or null when there is none. */
    public static String getChildNodeValueAsString(Element parent, String name) {
        Element child = getChildElement(parent, name);
        return child == null ? null : child.getTextContent();
    }

    public static String openNode(String name) {
        return "<" + name + ">";
    }

    public static String closeNode(String name) {
        return "</" + name + ">";
    }

    public static String textNode(String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return openNode(name) + escaped + closeNode(name);
    }

    public static String cdataNode(String name, String value) {
        return openNode(name) + "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>" + closeNode(name);
    }
}
