/*
 * Serialises every transaction in the portfolio to an app-data XML fragment and loads such
 * fragments back into the database. This works either locally as backup and restore, or through an
 * HTTP sync service for export, import and delete keyed by a secret key. Each cloud call posts
 * form parameters and parses the XML reply. It returns the error-message when is-successful is not
 * "true", and null otherwise. A successful export stores its timestamp and the returned key in
 * Prefs, and deleting through Prefs clears both. The cloud methods are static synchronized, so
 * only one runs at a time.
 */
package au.com.drarerex.myfunds.util;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.model.Portfolio;
import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.model.Transaction;
import au.com.drarerex.myfunds.model.TransactionArchive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExportImportService {

    private static final String XML_ELEMENT_DATA_EXPORT = "data-export";
    private static final String XML_ELEMENT_TS = "timestamp";
    private static final String XML_ELEMENT_APP_DATA = "app-data";
    private static final String XML_ELEMENT_TX = "transaction";
    private static final String XML_ELEMENT_SCHEME_ID = "scheme-id";
    private static final String XML_ELEMENT_SCHEME_NAME = "scheme-name";
    private static final String XML_ELEMENT_TYPE = "type";
    private static final String XML_ELEMENT_AMOUNT = "amount";
    private static final String XML_ELEMENT_NAV = "nav";
    private static final String XML_ELEMENT_DATE = "date";

    private static final String XML_ELEMENT_IS_SUCCESSFUL = "is-successful";
    private static final String XML_ELEMENT_ERROR_MSG = "error-message";
    private static final String XML_ELEMENT_SECRET_KEY = "secret-key";

    private static final String EXPORT_URL = "https://portfolio-sync.example/cgi-bin/xml/v2/export.php";
    private static final String IMPORT_URL = "https://portfolio-sync.example/cgi-bin/xml/v2/import.php";
    private static final String DELETE_EXPORT_URL = "https://portfolio-sync.example/cgi-bin/xml/v2/delete-export.php";

    /**
     * Produces only the app-data element, without the data-export wrapper and timestamp that a
     * cloud export adds. restore expects this same shape.
     */
    public static String backup(Database db) {
        StringBuilder xml = new StringBuilder();
        writeAppDataToXml(db.getPortfolio(), xml);
        return xml.toString();
    }

    /**
     * Always replaces the existing data. Any parse or load failure reaches the caller as an
     * IOException.
     */
    public static void restore(Database db, String backup) throws IOException {
        Element xml;
        try {
            xml = XmlUtils.parse(backup);
            loadAppDataFromXml(db, xml, true);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static synchronized String exportToCloud(Database db) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        // Captured before sending, and saved as the last export date only after the server
        // confirms success.
        Date exportTimestamp = new Date();

        StringBuilder dataExport = new StringBuilder();
        dataExport.append(XmlUtils.openNode(XML_ELEMENT_DATA_EXPORT));
        dataExport.append(XmlUtils.textNode(XML_ELEMENT_TS, Utils.tzTimestampToString(exportTimestamp)));
        writeAppDataToXml(db.getPortfolio(), dataExport);
        dataExport.append(XmlUtils.closeNode(XML_ELEMENT_DATA_EXPORT));

        // The whole document is sent as a single "data" form parameter.
        HttpPost httpPost = new HttpPost(EXPORT_URL);
        httpPost.addParameter("data", dataExport.toString());

        Element xml = XmlUtils.parse(httpPost.execute());
        // Any value other than exactly "true" counts as failure, and the server's message becomes
        // the return value.
        if (!"true".equals(XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_IS_SUCCESSFUL))) {
            return XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_ERROR_MSG);
        }

        String secretKey = XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_SECRET_KEY);

        // Prefs are written only on success, so a failed export keeps the previous key.
        Prefs prefs = new Prefs(db);
        prefs.setLastExportedDate(exportTimestamp);
        prefs.setLastExportSecretKey(secretKey);

        return null;
    }

    /**
     * mergeWithExisting false resets the database before loading. deleteAfterRestore removes the
     * server copy only once loading has finished.
     */
    public static synchronized String importFromCloud(Database db, String secretKey, boolean mergeWithExisting, boolean deleteAfterRestore) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        HttpPost httpPost = new HttpPost(IMPORT_URL);
        httpPost.addParameter("secretKey", secretKey);

        Element xml = XmlUtils.parse(httpPost.execute());
        if (!"true".equals(XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_IS_SUCCESSFUL))) {
            return XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_ERROR_MSG);
        }

        Element dataExportXml = XmlUtils.getChildElement(xml, XML_ELEMENT_DATA_EXPORT);
        String exportTsString = XmlUtils.getChildNodeValueAsString(dataExportXml, XML_ELEMENT_TS);
        Utils.stringToTzTimestamp(exportTsString);

        loadAppDataFromXml(db, XmlUtils.getChildElement(dataExportXml, XML_ELEMENT_APP_DATA), !mergeWithExisting);

        db.notifyBackupManager();

        // The delete's error text is not passed on, so this method still returns null.
        if (deleteAfterRestore) {
            deleteExport(secretKey);
        }

        return null;
    }

    /**
     * The local prefs are cleared whatever the server answers. Its error text is still returned to
     * the caller.
     */
    public static synchronized String deleteExport(Database db) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        Prefs prefs = new Prefs(db);
        String errorMsg = deleteExport(prefs.getLastExportSecretKey());

        prefs.clearLastExportedDate();
        prefs.clearLastExportSecretKey();

        return errorMsg;
    }

    public static synchronized String deleteExport(String secretKey) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
        HttpPost httpPost = new HttpPost(DELETE_EXPORT_URL);
        httpPost.addParameter("secretKey", secretKey);

        Element xml = XmlUtils.parse(httpPost.execute());
        if (!"true".equals(XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_IS_SUCCESSFUL))) {
            return XmlUtils.getChildNodeValueAsString(xml, XML_ELEMENT_ERROR_MSG);
        }

        return null;
    }

    /**
     * tx.getAmount() must not be null, because toString is called on it. The NAV element is left
     * out when NAV is null, which constructTransaction reads back as a null NAV. The scheme name
     * is written as CDATA; the other values are written as plain text nodes.
     */
    private static void writeAppDataToXml(Portfolio portfolio, StringBuilder xml) {
        xml.append(XmlUtils.openNode(XML_ELEMENT_APP_DATA));
        for (Scheme scheme: portfolio.getSchemes()) {
            for (Transaction tx: scheme.getTransactions()) {
                xml.append(XmlUtils.openNode(XML_ELEMENT_TX));
                xml.append(XmlUtils.textNode(XML_ELEMENT_SCHEME_ID, tx.getSchemeId()));
                xml.append(XmlUtils.cdataNode(XML_ELEMENT_SCHEME_NAME, tx.getSchemeName()));
                xml.append(XmlUtils.textNode(XML_ELEMENT_TYPE, tx.getType()));
                xml.append(XmlUtils.textNode(XML_ELEMENT_AMOUNT, tx.getAmount().toString()));
                if (tx.getNav() != null) {
                    xml.append(XmlUtils.textNode(XML_ELEMENT_NAV, tx.getNav().toString()));
                }
                xml.append(XmlUtils.textNode(XML_ELEMENT_DATE, Utils.dateToString(tx.getDate())));
                xml.append(XmlUtils.closeNode(XML_ELEMENT_TX));
            }
        }
        xml.append(XmlUtils.closeNode(XML_ELEMENT_APP_DATA));
    }

    private static void loadAppDataFromXml(Database db, Element appDataXml, boolean clearExisting) {
        // All entries are built before any reset, so an entry that throws while being read does so
        // with the database untouched.
        List<TransactionArchive> txArchive = constructTransactions(appDataXml.getElementsByTagName(XML_ELEMENT_TX));
        // True for restore and for a cloud import that does not merge.
        if (clearExisting) {
            db.resetDatabase();
        }
        for (TransactionArchive ta : txArchive) {
            // Entries are replayed in document order, with one createTxForScheme call for each.
            db.createTxForScheme(ta.getSchemeId(), ta.getAmount(), ta.getNavAtTx(), ta.getTxDate(), ta.getSchemeName(), ta.getType());
        }
        // Force an update
        Prefs prefs = new Prefs(db);
        prefs.setLastUpdatedDate(null);
    }

    private static List<TransactionArchive> constructTransactions(NodeList txList) {
        List<TransactionArchive> txArchive = new ArrayList<>();
        // getElementsByTagName finds transaction elements at any depth, in document order.
        for (int i = 0; i < txList.getLength(); i++) {
            TransactionArchive txa = constructTransaction(txList.item(i));
            // Incomplete entries come back as null and are dropped without any error.
            if (txa != null) {
                txArchive.add(txa);
            }
        }
        return txArchive;
    }

    /**
     * Scans direct children only. Tag names are compared without regard to case, whitespace text
     * nodes match no name and are ignored, and a repeated element overwrites the earlier value.
     */
    private static TransactionArchive constructTransaction(Node txNode) {
        NodeList txElements = txNode.getChildNodes();

        String schemeId = null;
        String schemeName = null;
        String type = null;
        BigDecimal amount = null;
        BigDecimal nav = null;
        Date txDate = null;

        for (int idx = 0; idx < txElements.getLength(); idx++) {
            Node txElement = txElements.item(idx);
            String nodeName = txElement.getNodeName();
            if (nodeName.equalsIgnoreCase(XML_ELEMENT_SCHEME_ID)) {
                // Unlike nav, these elements need content, because an empty element has a null
                // first child and the getNodeValue call then throws.
                schemeId = txElement.getFirstChild().getNodeValue();
            } else if (nodeName.equalsIgnoreCase(XML_ELEMENT_SCHEME_NAME)) {
                // When the name was written as CDATA, the first child is the CDATA section, whose
                // value is the name as written.
                schemeName = txElement.getFirstChild().getNodeValue();
            } else if (nodeName.equalsIgnoreCase(XML_ELEMENT_TYPE)) {
                type = txElement.getFirstChild().getNodeValue();
            } else if (nodeName.equalsIgnoreCase(XML_ELEMENT_AMOUNT)) {
                amount = Utils.newBigDecimal(txElement.getFirstChild().getNodeValue());
            } else if (nodeName.equalsIgnoreCase(XML_ELEMENT_NAV)) {
                // A missing, empty or blank NAV leaves nav null.
                if (txElement.getFirstChild() != null) {
                    String navString = txElement.getFirstChild().getNodeValue();
                    if (!Utils.isBlank(navString)) {
                        nav = Utils.newBigDecimal(navString);
                    }
                }
            } else if (nodeName.equalsIgnoreCase(XML_ELEMENT_DATE)) {
                txDate = Utils.stringToDate(txElement.getFirstChild().getNodeValue());
            }
        }

        // NAV is the only optional field. A missing value in any other field drops the whole
        // entry.
        if (schemeId == null || schemeName == null || type == null || amount == null || txDate == null) {
            return null;
        }

        return new TransactionArchive(schemeId, schemeName, type, amount, nav, txDate);
    }
}
