/*
 * Tests the Export to Excel button end to end. Two fund transactions and a latest NAV are stored,
 * and the button is clicked. The stream URI in the share intent is opened through the content
 * resolver, unzipped, and the first worksheet's XML is searched for the expected row. The test
 * also checks that the file provider refuses a name containing "..".
 */
package au.com.drarerex.myfunds;

import static au.com.drarerex.myfunds.PortfolioViewTest.FUND;
import static au.com.drarerex.myfunds.PortfolioViewTest.FUND_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import au.com.drarerex.myfunds.util.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ExportExcelTest extends AppTest {

    /** On a French device, whose short month names are not the English ones. */
    @Test
    @Config(qualifiers = "fr")
    public void excelButtonSharesWorkbookThatTheProviderServes() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        addTx(FUND, FUND_NAME, "FUND", "500", null, "2026-11-09");
        // A latest NAV of 60 values the priced buy: 1000 / 50 = 20 units, worth 20 times 60 =
        // 1200, a gain of 200. Cells D to H of the row hold these values.
        db().setLatestNavForScheme(FUND, FUND_NAME, new BigDecimal("60"), date("2026-12-16"), null);
        ExportTabView tab = ExportImportTest.exportTab(ExportImportTest.openExportImport(new Intent()));
        ExportImportTest.click(tab, "Export to Excel");

        // The export is shared through a chooser, whose EXTRA_INTENT holds the send intent
        // carrying the workbook URI as EXTRA_STREAM.
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String sheet = null;
        // An xlsx workbook is a zip archive; only the entry for the first worksheet is read into a
        // string.
        try (ZipInputStream zip = new ZipInputStream(resolver.openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) sheet = Utils.toString(zip);
            }
        }
        // 44866 days after 1 Jan 1904 is 2 Nov 2026; the transaction without a NAV gets no row.
        assertTrue(sheet, sheet.contains("<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t><![CDATA[" + FUND_NAME
                + "]]></t></is></c><c r=\"B2\" s=\"1\"><v>44866</v></c><c r=\"C2\"><v>50</v></c>"
                + "<c r=\"D2\"><v>20</v></c><c r=\"E2\"><v>1000</v></c><c r=\"F2\"><v>60</v></c>"
                + "<c r=\"G2\"><v>1200</v></c><c r=\"H2\"><v>200</v></c></row>"));
        // Only one data row follows the header row.
        assertFalse(sheet.contains("<row r=\"3\">"));

        // Opening must throw FileNotFoundException; reaching fail means the name was served.
        try (InputStream in = resolver.openInputStream(Uri.parse("content://" + uri.getAuthority() + "/..secret"))) {
            fail("a name with .. was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
