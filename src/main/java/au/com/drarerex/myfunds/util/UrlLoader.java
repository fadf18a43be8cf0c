package au.com.drarerex.myfunds.util;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.model.NavResult;
import au.com.drarerex.myfunds.model.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Fetches NAVs and NAV history from the server, in the same XML envelope as the cloud export:
 * is-successful, and error-message when it is not.
 */
public class UrlLoader {

    static final String BASE_URL = "https://portfolio-sync.example/cgi-bin/xml/v2/";
    private static final String NAV_URL = BASE_URL + "nav.php";
    private static final String CHART_URL = BASE_URL + "chart.php";

    private UrlLoader() {
    }

    /** Posts the name and value pairs and returns the body of the reply. */
    static String post(String url, String... params) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        for (int i = 0; i < params.length; i += 2) {
            httpPost.addParameter(params[i], params[i + 1]);
        }
        return httpPost.execute();
    }

    /**
     * The reply's root element when it is successful. Otherwise null, or, when the reply is
     * required, an IOException with the server's error message.
     */
    static Element parseReply(String reply, boolean required) throws IOException, ParserConfigurationException, SAXException {
        Element xml = XmlUtils.parse(reply);
        if ("true".equals(XmlUtils.getChildNodeValueAsString(xml, "is-successful"))) {
            return xml;
        }
        if (required) {
            throw new IOException(XmlUtils.getChildNodeValueAsString(xml, "error-message"));
        }
        return null;
    }

    /**
     * The scheme's NAV on the date or, when none was published that day, the last one before it;
     * with a null date, the latest NAV. Null when the server has none.
     */
    public static NavResult getNav(String schemeId, Date date) throws IOException, ParserConfigurationException, SAXException {
        Element xml = parseReply(post(NAV_URL, "schemeId", schemeId,
                "date", date == null ? "" : Utils.dateToString(date)), false);
        if (xml == null) {
            return null;
        }
        String prevNav = XmlUtils.getChildNodeValueAsString(xml, "prev-nav");
        return new NavResult(schemeId, XmlUtils.getChildNodeValueAsString(xml, "scheme-name"),
                Utils.newBigDecimal(XmlUtils.getChildNodeValueAsString(xml, "nav")),
                Utils.stringToDate(XmlUtils.getChildNodeValueAsString(xml, "date")),
                prevNav == null ? null : Utils.newBigDecimal(prevNav));
    }

    /**
     * Stores the latest NAV of every scheme and fills in the NAV of each transaction without one
     * whose date has come, then records the update time.
     */
    public static boolean update(Database database) throws IOException, ParserConfigurationException, SAXException {
        for (String schemeId : database.getAllSchemeIds()) {
            NavResult latest = getNav(schemeId, null);
            if (latest != null) {
                database.setLatestNavForScheme(schemeId, latest.getSchemeName(), latest.getNav(),
                        latest.getDate(), latest.getPrevNav());
            }
        }
        boolean txUpdated = false;
        Date now = new Date();
        for (Transaction tx : database.getAllTxForSIPUpdate()) {
            if (tx.getDate().after(now)) continue;
            NavResult navResult = getNav(tx.getSchemeId(), tx.getDate());
            if (navResult != null) {
                database.updateTxForTxId(tx.getId(), tx.getAmount(), navResult.getNav(), tx.getDate());
                txUpdated = true;
            }
        }
        if (txUpdated) {
            database.notifyBackupManager();
        }
        new Prefs(database).setLastUpdatedDate(now);
        return true;
    }

    /** Stores the scheme's NAV history as the server sends it: row elements with date and nav. */
    public static void updateChartForScheme(String schemeId, Database database) throws IOException, ParserConfigurationException, SAXException {
        String reply = post(CHART_URL, "schemeId", schemeId);
        parseReply(reply, true);
        database.setChartForScheme(schemeId, reply);
    }
}
