package au.com.drarerex.myfunds.util;

import au.com.drarerex.myfunds.model.Scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Searches the server's funds or stocks by name.
 */
public class SearchSchemesService {

    private static final String SEARCH_URL = UrlLoader.BASE_URL + "search.php";

    private SearchSchemesService() {
    }

    /** The schemes of the type (FUND or STOCK) whose name holds the term, with id and name. */
    public static List<Scheme> search(String type, String term) throws IOException, ParserConfigurationException, SAXException {
        Element xml = UrlLoader.parseReply(UrlLoader.post(SEARCH_URL, "type", type, "term", term), true);
        List<Scheme> schemes = new ArrayList<>();
        NodeList nodes = xml.getElementsByTagName("scheme");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            Scheme scheme = new Scheme();
            scheme.setSchemeId(XmlUtils.getChildNodeValueAsString(node, "scheme-id"));
            scheme.setSchemeName(XmlUtils.getChildNodeValueAsString(node, "scheme-name"));
            schemes.add(scheme);
        }
        return schemes;
    }
}
