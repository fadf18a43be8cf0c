/*
 * Builds an .xlsx export by copying a template workbook from the app's assets, entry by entry,
 * into dstFile. Only the first worksheet is rewritten; every other entry is copied byte for byte.
 * In that sheet, the text between {row-template-start} and {row-template-end} is repeated once per
 * transaction with its placeholders filled, while the text around the markers is kept. Dates are
 * written as whole-day counts from 1 Jan 1904 UTC.
 */
package au.com.drarerex.myfunds.util;

import android.content.Context;

import au.com.drarerex.myfunds.model.Portfolio;
import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.model.Transaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ExportExcelService {

    private static final String EXCEL_TEMPLATE_ASSET_NAME = "export-template.xlsx";
    private static final String ZIP_ENTRY_PATH_SHEET1 = "xl/worksheets/sheet1.xml";

    /**
     * DOTALL lets "." cross line breaks. The greedy groups mean that if a marker occurs more than
     * once, the last start marker and the last end marker after it are used.
     */
    private static final Pattern TEMPLATE_MATCHER = Pattern.compile("(.*)\\{row-template-start\\}(.*)\\{row-template-end\\}(.*)", Pattern.DOTALL);
    private static final String DATE_FORMAT_UTC_CONVERSION = "dd-MMM-yyyy";
    /**
     * Parsed once when the class loads. A parse failure here would make class initialisation fail.
     */
    private static final long EXCEL_EPOCH_1904 = parseUtc("01-Jan-1904").getTime();
    private static final long MILLIS_IN_A_DAY = (long) 1000 * 60 * 60 * 24;

    private ExportExcelService() {
    }

    public static void exportToExcelFile(Context context, Portfolio portfolio, File dstFile) throws IOException {
        ZipInputStream zipIn = null;
        ZipOutputStream zipOut = null;

        try {
            // Both streams are opened inside try, so the finally block closes whichever of them
            // was opened.
            zipIn = new ZipInputStream(context.getApplicationContext().getAssets().open(EXCEL_TEMPLATE_ASSET_NAME));
            zipOut = new ZipOutputStream(new FileOutputStream(dstFile));

            ZipEntry zipEntry;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // The name match ignores case, and the rewritten entry is always stored under the
                // lowercase path.
                if (zipEntry.getName().equalsIgnoreCase(ZIP_ENTRY_PATH_SHEET1)) {
                    zipOut.putNextEntry(new ZipEntry(ZIP_ENTRY_PATH_SHEET1));

                    // Reads the rest of the current entry into one string, which leaves zipIn
                    // positioned at the next entry.
                    String templateXml = Utils.toString(zipIn);

                    StringBuilder xml = new StringBuilder();

                    Matcher m = TEMPLATE_MATCHER.matcher(templateXml);
                    // If either marker is missing, the sheet is copied unchanged and no
                    // transaction rows are written.
                    if (m.find()) {
                        xml.append(m.group(1));
                        writeData(portfolio, m.group(2), xml);
                        xml.append(m.group(3));
                    } else {
                        xml.append(templateXml);
                    }

                    // getBytes encodes with the platform default charset.
                    Utils.copy(new ByteArrayInputStream(xml.toString().getBytes()), zipOut);

                } else {
                    // A new entry, so that the sizes the template recorded are not checked
                    // against those of this copy's compression.
                    zipOut.putNextEntry(new ZipEntry(zipEntry.getName()));
                    Utils.copy(zipIn, zipOut);
                }
                // Runs for both branches, so each output entry is closed before the next one is
                // opened.
                zipOut.closeEntry();
            }
        } finally {
            // Closes both streams even when copying fails. A partly written dstFile stays on disk.
            Utils.close(zipIn);
            Utils.close(zipOut);
        }
    }

    private static void writeData(Portfolio portfolio, String rowTemplate, StringBuilder xml) {
        // Rows are numbered from 2, so the first transaction fills row 2. {rownum} is replaced
        // wherever it occurs in the row template.
        int rownum = 2;
        for (Scheme scheme : portfolio.getSchemes()) {
            for (Transaction tx : scheme.getTransactions()) {
                // Transactions without a NAV have no units and are skipped, and rownum does not
                // advance for them.
                if (tx.getNav() == null) continue;
                BigDecimal currentValue = null;
                BigDecimal profit = null;
                // Without a latest NAV, market value and profit stay null and are passed as null
                // to toStringSafe.
                if (scheme.getLatestNav() != null) {
                    // For example, 40 units at a latest NAV of 30 gives 1200, and subtracting an
                    // amount of 1000 leaves a profit of 200.
                    currentValue = Utils.multiply(tx.getUnits(), scheme.getLatestNav());
                    profit = currentValue.subtract(tx.getAmount());
                }
                // rownum uses a regex replaceAll. The other fields use literal replace, so values
                // containing $ or \ are inserted as they are.
                xml.append(rowTemplate.replaceAll("\\{rownum\\}", Integer.toString(rownum))
                        .replace("{scheme-name}", tx.getSchemeName())
                        .replace("{transaction-date}", Long.toString(daysSince1904(tx.getDate())))
                        .replace("{nav}", Utils.toStringSafe(tx.getNav()))
                        .replace("{units}", Utils.toStringSafe(tx.getUnits()))
                        .replace("{amount}", Utils.toStringSafe(tx.getAmount()))
                        .replace("{latest-nav}", Utils.toStringSafe(scheme.getLatestNav()))
                        .replace("{market-value}", Utils.toStringSafe(currentValue))
                        .replace("{profit}", Utils.toStringSafe(profit))
                );
                rownum++;
            }
        }
    }

    /**
     * An English locale and UTC make month abbreviations parse on any device and keep the epoch
     * from shifting with the device's time zone. A ParseException is rethrown unchecked.
     */
    private static Date parseUtc(String date) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_UTC_CONVERSION, Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.parse(date);

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private static long daysSince1904(Date date) {
        // This formatter uses the default time zone, so formatting and then calling parseUtc maps
        // the local calendar day to UTC midnight and drops the time of day. For example, 2 Jan
        // 1904 at 15:00 local time gives (86,400,000 − 0) / MILLIS_IN_A_DAY = 1.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_UTC_CONVERSION, Locale.ENGLISH);
        date = parseUtc(formatter.format(date));
        return (date.getTime() - EXCEL_EPOCH_1904) / MILLIS_IN_A_DAY;
    }
}
