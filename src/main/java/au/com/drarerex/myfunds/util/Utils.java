package au.com.drarerex.myfunds.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Number, date and stream helpers shared by the screens, the database and the services.
 */
public final class Utils {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Dates as stored in the database and in exported XML, in the device's time zone. */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TZ_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ENGLISH);

    private Utils() {
    }

    // ==========================================================
    // Numbers
    // ==========================================================
    /** Parses a number as typed or as shown by formatDecimal, grouping commas included. */
    public static BigDecimal newBigDecimal(String value) {
        return new BigDecimal(value.trim().replace(",", ""));
    }

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        return dividend.divide(divisor, MathContext.DECIMAL64);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return a.multiply(b, MathContext.DECIMAL64);
    }

    public static BigDecimal roundCurrency(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    public static boolean isGreaterThanZero(BigDecimal value) {
        return value.signum() > 0;
    }

    public static String formatCurrency(BigDecimal value) {
        return new DecimalFormat("#,##0.00", SYMBOLS).format(roundCurrency(value));
    }

    /** Up to four decimals, at least two: 12.5 gives "12.50", 40.12345 gives "40.1235". */
    public static String formatDecimal(BigDecimal value) {
        return new DecimalFormat("#,##0.00##", SYMBOLS).format(value.setScale(4, RoundingMode.HALF_UP));
    }

    /** The value is already a percentage: 5 gives "5.00%". */
    public static String formatPercentage(BigDecimal value) {
        return formatCurrency(value) + "%";
    }

    // ==========================================================
    // Dates
    // ==========================================================
    public static String dateToString(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(date);
    }

    public static Date stringToDate(String date) {
        return parse(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH), date);
    }

    /** A date of the chart data, which is a calendar day at UTC midnight. */
    public static Date stringToUtcDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parse(format, date);
    }

    public static String tzTimestampToString(Date date) {
        return new SimpleDateFormat(TZ_TIMESTAMP_FORMAT, Locale.ENGLISH).format(date);
    }

    /** Null for a null timestamp. */
    public static Date stringToTzTimestamp(String timestamp) {
        return timestamp == null ? null
                : parse(new SimpleDateFormat(TZ_TIMESTAMP_FORMAT, Locale.ENGLISH), timestamp);
    }

    private static Date parse(SimpleDateFormat format, String date) {
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date " + date, e);
        }
    }

    /** Midnight of the given day; month is zero-based as in Calendar. */
    public static Date constructDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addWeeks(Date date, int weeks) {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /** Whether the date falls on today's calendar day in India, where NAVs are published. */
    public static boolean equalsCurrentDayInIST(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(IST);
        return format.format(date).equals(format.format(new Date()));
    }

    // ==========================================================
    // Streams and strings
    // ==========================================================
    /** Copies all that is left of in to out; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /** Reads the rest of the stream as UTF-8 without closing it. */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static String toStringSafe(Object value) {
        return value == null ? "" : value.toString();
    }

    // ==========================================================
    // Ads
    // ==========================================================
    public static void loadAd(Context context, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
