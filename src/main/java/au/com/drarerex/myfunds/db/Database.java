/*
 * Keeps the portfolio of schemes and their transactions, plus a key/value pref table, in one
 * SQLite file. The first run copies that file from a bundled asset. Callers share one helper
 * through instance() and closeInstance(). Reads in display_order turn each my_scheme row into a
 * Scheme, loading its my_tx rows and working out the day change, totals and average NAV. Each
 * write runs inside its own SQLite transaction in a synchronized method. Schema upgrades go to
 * DatabaseUpgrader.
 */
package au.com.drarerex.myfunds.db;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.drarerex.myfunds.model.Portfolio;
import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.model.Transaction;
import au.com.drarerex.myfunds.util.Prefs;
import au.com.drarerex.myfunds.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class Database extends SQLiteOpenHelper {

    private static final String DB_NAME = "myfunds.sqlite";
    /**
     * When the file on disk has a lower version, SQLiteOpenHelper calls onUpgrade, which hands the
     * old version to DatabaseUpgrader.
     */
    private static final int DB_SCHEMA_VERSION = 2;

    /**
     * The bytes of this asset are copied unchanged to the database path, so it must already hold
     * the my_scheme, my_tx and pref tables that the queries below read.
     */
    private static final String DB_ASSET_NAME = "myfunds.png";

    /**
     * Lives until closeInstance() clears it; the next instance() call then builds a new helper.
     */
    private static Database INSTANCE;
    /**
     * Only notifyBackupManager uses this; instance() always passes the application context.
     */
    private final Context appContext;

    // ==========================================================
    // Initialisation
    // ==========================================================
    private Database(final Context context) {
        super(context, DB_NAME, null, DB_SCHEMA_VERSION);
        // The copy must happen before the first getWritableDatabase call, so the helper opens the
        // copied file instead of an empty one; super() does not open anything yet.
        copyDatabaseIfRequired(context);
        appContext = context;
    }

    private void copyDatabaseIfRequired(final Context context) {
        File destFile = context.getDatabasePath(DB_NAME);
        if (!destFile.exists()) {
            // Create a db file if one doesn't exist
            InputStream in = null;
            FileOutputStream out = null;

            try {
                // Opening and closing an empty database first makes sure the databases directory
                // exists before FileOutputStream writes into it; the asset bytes then overwrite
                // that empty file.
                context.openOrCreateDatabase(DB_NAME, 0, null).close();
                in = context.getAssets().open(DB_ASSET_NAME);
                out = new FileOutputStream(destFile);
                Utils.copy(in, out);
            } catch (IOException e) {
                // An I/O failure becomes unchecked, so the constructor fails and instance() stores
                // no singleton.
                throw new RuntimeException("Could not copy database from assets to the device", e);
            } finally {
                // Both streams are closed in finally, even when the open or the copy fails part
                // way.
                Utils.close(in);
                Utils.close(out);
            }
        }
    }

    // ==============================================================================
    // Singleton instance
    // ==============================================================================
    public synchronized static Database instance(final Context context) {
        if (INSTANCE == null) {
            // Using the application context keeps the long-lived singleton from holding on to an
            // Activity passed by a caller.
            INSTANCE = new Database(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public synchronized static void closeInstance() {
        if (INSTANCE != null) {
            // After this, a later instance() builds a new helper; the file now exists, so
            // copyDatabaseIfRequired skips the copy.
            INSTANCE.close();
            INSTANCE = null;
        }
    }

    // ==========================================================
    // Operations
    // ==========================================================
    public List<String> getAllSchemeIds() {
        final List<String> schemeIds = new ArrayList<>();
        // Returns ids in the same display_order that getPortfolio uses.
        final Cursor c = getWritableDatabase().rawQuery
                ("SELECT scheme_id" +
                        " FROM   my_scheme" +
                        " ORDER BY display_order", null);
        while (c.moveToNext()) schemeIds.add(c.getString(0));
        c.close();
        return schemeIds;
    }

    /**
     * Values are stored as text; latestNav must be non-null because toString is called on it,
     * while a null previousNav is stored as NULL. An unknown schemeId updates no row and adds
     * none.
     */
    public synchronized void setLatestNavForScheme(final String schemeId,
                                                   final String schemeName,
                                                   final BigDecimal latestNav,
                                                   final Date latestNavDate,
                                                   final BigDecimal previousNav) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("UPDATE my_scheme" +
                            " SET scheme_name = ?, latest_nav = ?, latest_nav_date = ?," +
                            " previous_nav = ?" +
                            " WHERE scheme_id = ?",
                    new String[]{schemeName, latestNav.toString(), Utils.dateToString(latestNavDate),
                            previousNav != null ? previousNav.toString() : null,
                            schemeId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Portfolio getPortfolio() {
        final Portfolio portfolio = new Portfolio();
        // The column order must match the positional reads in readScheme.
        final Cursor c = getWritableDatabase().rawQuery
                ("SELECT ms.scheme_id, ms.scheme_name, ms.latest_nav, ms.latest_nav_date, ms.previous_nav," +
                        "        ms.chart_data, ms.chart_last_updated_date, ms.type" +
                        " FROM   my_scheme ms" +
                        " ORDER BY ms.display_order", null);
        while (c.moveToNext()) {
            portfolio.addScheme(readScheme(c));
        }
        c.close();
        return portfolio;
    }

    public Scheme getScheme(final String schemeId) {
        Scheme scheme = null;
        final Cursor c = getWritableDatabase().rawQuery
                ("SELECT ms.scheme_id, ms.scheme_name, ms.latest_nav, ms.latest_nav_date, ms.previous_nav," +
                        "        ms.chart_data, ms.chart_last_updated_date, ms.type" +
                        " FROM   my_scheme ms" +
                        " WHERE  ms.scheme_id = ?",
                        new String[]{schemeId});
        if (c.moveToNext()) scheme = readScheme(c);
        c.close();
        return scheme;
    }

    /**
     * Reads the current row by position, then runs a second query for that scheme's transactions,
     * so one portfolio load issues one extra query per scheme.
     */
    private Scheme readScheme(final Cursor c) {
        final Scheme scheme = new Scheme();

        int i = 0;
        scheme.setSchemeId(c.getString(i++));
        scheme.setSchemeName(c.getString(i++));
        String field = c.getString(i++);
        if (field != null)
            scheme.setLatestNav(Utils.newBigDecimal(field));
        field = c.getString(i++);
        if (field != null)
            scheme.setLatestNavDate(Utils.stringToDate(field));
        field = c.getString(i++);
        // The day change is only derived when both NAVs exist; for example, latest 110 and
        // previous 100 give a change of 10 and a percent of Utils.divide(1000, 100).
        if (scheme.getLatestNav() != null && field != null) {
            final BigDecimal previousNav = Utils.newBigDecimal(field);
            scheme.setPreviousNav(previousNav);
            final BigDecimal navDayChange = scheme.getLatestNav().subtract(previousNav);
            scheme.setNavDayChange(navDayChange);
            scheme.setNavDayChangePercent(
                    Utils.divide(navDayChange.multiply(Utils.HUNDRED), previousNav));
        }
        // The chart is kept as a blob of the string's bytes. An empty or null blob leaves no chart
        // data, and new String uses the same default charset as getBytes in setChartForScheme.
        final byte[] chartBlob = c.getBlob(i++);
        if (chartBlob != null && chartBlob.length > 0)
            scheme.setChartData(new String(chartBlob));
        scheme.setChartLastUpdatedDate(Utils.stringToTzTimestamp(c.getString(i++)));
        scheme.setType(c.getString(i++));
        // The columns are in the order readTransaction expects; transactions keep their per-scheme
        // display_order.
        Cursor subCursor = getWritableDatabase().rawQuery
                ("SELECT tx.tx_id, ms.scheme_id, ms.scheme_name, tx.amount, tx.nav_at_tx, tx.tx_date, ms.type" +
                        " FROM   my_scheme ms," +
                        "        my_tx tx" +
                        " WHERE  ms.scheme_id = ? AND" +
                        "        tx.scheme_id = ms.scheme_id" +
                        " ORDER BY tx.display_order", new String[]{scheme.getSchemeId()});
        BigDecimal totalAmount = Utils.ZERO;
        BigDecimal totalUnits = Utils.ZERO;
        while (subCursor.moveToNext()) {
            final Transaction tx = readTransaction(subCursor);
            // Transactions without a NAV (those returned by getAllTxForSIPUpdate) are still
            // attached to the scheme but left out of the totals; each counted amount is rounded by
            // roundCurrency before it is added.
            if (tx.getNav() != null) {
                totalAmount = totalAmount.add(Utils.roundCurrency(tx.getAmount()));
                totalUnits = totalUnits.add(tx.getUnits());
            }
            scheme.addTransaction(tx);
        }
        subCursor.close();

        // compareTo returns 1 only when units are above zero, so a scheme with no priced units has
        // no average and no division by zero; for example, 2000 over 40 units gives 50.
        if (totalUnits.compareTo(BigDecimal.ZERO) == 1)
            scheme.setAvgNav(Utils.divide(totalAmount, totalUnits));
        scheme.setTotalAmount(totalAmount);
        scheme.setTotalUnits(totalUnits);
        return scheme;
    }

    public Transaction getTxForTxId(final int txId) {
        // txId is an int, so concatenating it puts only digits into the SQL; the join supplies the
        // scheme name and type that Transaction needs.
        final Cursor c = getWritableDatabase().rawQuery
                ("SELECT tx.tx_id, ms.scheme_id, ms.scheme_name, tx.amount, tx.nav_at_tx, tx.tx_date, ms.type" +
                        " FROM   my_tx tx," +
                        "        my_scheme ms" +
                        " WHERE  tx.tx_id = " + txId + " AND" +
                        "    ms.scheme_id = tx.scheme_id", null);
        c.moveToNext();
        final Transaction tx = readTransaction(c);
        c.close();
        return tx;
    }

    public List<Transaction> getAllTxForSIPUpdate() {
        final List<Transaction> txList = new ArrayList<>();
        // A NULL nav_at_tx marks a transaction still waiting for its NAV; there is no ORDER BY, so
        // the row order is whatever SQLite returns.
        Cursor c = getWritableDatabase().rawQuery
                ("SELECT tx.tx_id, ms.scheme_id, ms.scheme_name, tx.amount, tx.nav_at_tx, tx.tx_date, ms.type" +
                        " FROM   my_tx tx," +
                        "        my_scheme ms" +
                        " WHERE  tx.nav_at_tx IS NULL AND" +
                        "    ms.scheme_id = tx.scheme_id", null);
        while (c.moveToNext()) txList.add(readTransaction(c));
        c.close();
        return txList;
    }

    /**
     * Reads columns by position, so every query passed in must select tx_id, scheme_id,
     * scheme_name, amount, nav_at_tx, tx_date, type in that order.
     */
    private Transaction readTransaction(final Cursor c) {
        int i = 0;
        final int txId = c.getInt(i++);
        final String schemeId = c.getString(i++);
        final String schemeName = c.getString(i++);
        final BigDecimal amount = Utils.newBigDecimal(c.getString(i++));
        String field = c.getString(i++);
        final BigDecimal nav = field == null ? null : Utils.newBigDecimal(field);
        final Date txDate = Utils.stringToDate(c.getString(i++));
        final String schemeType = c.getString(i++);
        return new Transaction(txId, schemeType, schemeId, schemeName, txDate, nav, amount);
    }

    /**
     * Inserts the transaction and creates the my_scheme row if it is missing, both in one
     * transaction. Returns true only when the scheme row was created, and schemeName and
     * schemeType are only used then.
     */
    public synchronized boolean createTxForScheme(final String schemeId,
                                                  final BigDecimal amount,
                                                  final BigDecimal nav,
                                                  final Date txDate,
                                                  final String schemeName,
                                                  final String schemeType) {
        boolean isSchemeCreated = false;
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The subquery puts the new row one past the scheme's highest display_order; for
            // example, existing orders 0, 1, 2 give 3, and a scheme with no rows gets 0 through
            // IFNULL.
            db.execSQL("INSERT INTO my_tx" +
                            " (scheme_id, amount, nav_at_tx, tx_date, display_order)" +
                            " VALUES (?, ?, ?, ?, (SELECT IFNULL(MAX(tx.display_order)+1, 0)" +
                            " FROM my_tx tx WHERE tx.scheme_id = ?))",
                    new String[]{schemeId, amount.toString(),
                            nav == null ? null : nav.toString(), Utils.dateToString(txDate),
                            schemeId});
            // The check runs inside the same transaction, so a new scheme and its first
            // transaction commit or roll back together.
            final Cursor c = db.rawQuery("SELECT COUNT(*) scheme_count FROM my_scheme" +
                    " WHERE scheme_id = ?", new String[]{schemeId});
            c.moveToNext();
            final int numSchemes = c.getInt(0);
            c.close();
            if (numSchemes == 0) {
                // A new scheme goes to the end of the whole list, one past the highest
                // display_order of any scheme.
                db.execSQL("INSERT INTO my_scheme" +
                                " (scheme_id, scheme_name, type, display_order)" +
                                " VALUES (?, ?, ?, (SELECT IFNULL(MAX(ms.display_order)+1, 0)" +
                                " FROM my_scheme ms))",
                        new String[]{schemeId, schemeName, schemeType});
                isSchemeCreated = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return isSchemeCreated;
    }

    public synchronized void updateTxForTxId(final int txId,
                                             final BigDecimal amount,
                                             final BigDecimal nav,
                                             final Date txDate) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A null nav is stored as NULL, which puts the transaction back among those
            // getAllTxForSIPUpdate returns.
            db.execSQL("UPDATE my_tx SET amount = ?, nav_at_tx = ?, tx_date = ?" +
                    " WHERE  tx_id = " + txId,
                    new String[]{amount.toString(),
                            nav == null ? null : nav.toString(), Utils.dateToString(txDate)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns how many transactions the scheme still has; a return of 0 means the scheme row was
     * deleted as well.
     */
    public synchronized int deleteTxForTxId(final int txId) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        final int numTxns;
        try {
            // The scheme id has to be read before the DELETE, because the row is gone afterwards
            // and the remaining count is taken per scheme.
            Cursor c = db.rawQuery("SELECT scheme_id FROM my_tx WHERE tx_id = " + txId, null);
            c.moveToNext();
            final String schemeId = c.getString(0);
            c.close();

            db.execSQL("DELETE FROM my_tx WHERE tx_id = " + txId);

            c = db.rawQuery("SELECT COUNT(*) tx_count FROM my_tx" +
                    " WHERE scheme_id = ?", new String[]{schemeId});
            c.moveToNext();
            numTxns = c.getInt(0);
            c.close();
            if (numTxns == 0) {
                // Delete the scheme as well
                db.execSQL("DELETE FROM my_scheme WHERE scheme_id = ?", new String[]{schemeId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return numTxns;
    }

    public synchronized void deleteScheme(final String schemeId) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Transactions are removed before their scheme, and the transaction means both deletes
            // are kept or neither is.
            db.execSQL("DELETE FROM my_tx WHERE scheme_id = ?", new String[]{schemeId});
            db.execSQL("DELETE FROM my_scheme WHERE scheme_id = ?", new String[]{schemeId});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void resetDatabase() {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Empties both portfolio tables but leaves the pref table as it is.
            db.execSQL("DELETE FROM my_tx");
            db.execSQL("DELETE FROM my_scheme");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void setChartForScheme(final String schemeId, final String chartData) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            final String lastUpdated = Utils.tzTimestampToString(new Date());
            // Object[] lets the bytes bind as a blob. A null chartData clears the chart, but the
            // updated time is still set to now.
            db.execSQL("UPDATE my_scheme SET chart_data = ?, chart_last_updated_date = ?" +
                            " WHERE scheme_id = ?",
                    new Object[]{chartData == null ? null : chartData.getBytes(), lastUpdated, schemeId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when the key has no row.
     */
    public String getPref(final String key) {
        String value = null;
        final Cursor c = getWritableDatabase().rawQuery("SELECT pref_value FROM pref" +
                " WHERE pref_key = ?", new String[]{key});
        if (c.moveToNext()) value = c.getString(0);
        c.close();
        return value;
    }

    public synchronized void setPref(final String key, final String value) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Upserts with a count check followed by INSERT or UPDATE inside one transaction; a
            // null value deletes the key instead.
            if (value != null) {
                final Cursor c = db.rawQuery("SELECT COUNT(*) pref_count FROM pref" +
                        " WHERE pref_key = ?", new String[]{key});
                c.moveToNext();
                final int numPrefs = c.getInt(0);
                c.close();
                if (numPrefs == 0) {
                    db.execSQL("INSERT INTO pref (pref_key, pref_value) VALUES (?, ?)",
                            new String[]{key, value});
                } else {
                    db.execSQL("UPDATE pref SET pref_value = ? WHERE pref_key = ?",
                            new String[]{value, key});
                }
            } else {
                db.execSQL("DELETE FROM pref WHERE pref_key = ?", new String[]{key});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void notifyBackupManager() {
        // dataChanged asks Android to schedule a backup, and the queued flag is then recorded
        // through a Prefs built on this database.
        new BackupManager(appContext).dataChanged();
        // Also record in a pref that a backup is queued
        new Prefs(this).setBackupQueued(true);
    }

    // ==========================================================
    // Upgrade
    // ==========================================================
    @SuppressWarnings("EmptyMethod")
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Note: This will not be called as the db already exists
    }

    /**
     * DatabaseUpgrader only handles an old version of 1; any other old version throws
     * IllegalStateException and the database fails to open.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        DatabaseUpgrader.upgrade(db, oldVersion, newVersion);
    }
}
