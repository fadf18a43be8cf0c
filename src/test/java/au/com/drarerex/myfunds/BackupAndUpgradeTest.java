/*
 * Tests the backup agent, the export tab's backup lines and the schema upgrade against the real
 * database. One test checks that a large portfolio, once backed up and restored into an emptied
 * database, gives the same ExportImportService backup text. Another checks that a backup with no
 * changes since the last one writes no entity. A third follows the export tab's status through
 * queued and backed up. The last checks that a hand-built version 1 database becomes version 2,
 * keeping names, order and types, when the portfolio screen first opens it.
 */
package au.com.drarerex.myfunds;

import static au.com.drarerex.myfunds.PortfolioViewTest.FUND;
import static au.com.drarerex.myfunds.PortfolioViewTest.FUND_NAME;
import static au.com.drarerex.myfunds.PortfolioViewTest.STOCK;
import static au.com.drarerex.myfunds.PortfolioViewTest.STOCK_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import au.com.drarerex.myfunds.util.ExportImportService;
import au.com.drarerex.myfunds.util.Prefs;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

public class BackupAndUpgradeTest extends AppTest {

    private static ParcelFileDescriptor state(String name, int mode) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // MODE_CREATE is added so that a state file that does not exist yet is created rather than
        // failing to open.
        return ParcelFileDescriptor.open(file, mode | ParcelFileDescriptor.MODE_CREATE);
    }

    /** Runs a backup as the transport does and returns the entities written. */
    private static List<BackupDataEntity> backup(MyFundsBackupAgent agent, String oldState, String newState)
            throws Exception {
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state is passed as the transport does on a first backup, so the agent has
        // nothing to compare against.
        agent.onBackup(oldState == null ? null : state(oldState, ParcelFileDescriptor.MODE_READ_ONLY), out,
                state(newState, ParcelFileDescriptor.MODE_READ_WRITE));
        // The written entities are read back through Robolectric's shadow of the output.
        return ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
    }

    private static String exportTabLines() {
        // A fresh activity is built each time, so the two lines reflect the database state at that
        // moment.
        ExportTabView tab = Robolectric.buildActivity(ExportTabView.class).setup().get();
        return ((TextView) tab.findViewById(R.id.backup_status)).getText() + " / "
                + ((TextView) tab.findViewById(R.id.last_backup)).getText();
    }

    @Test
    public void backupRestoresWholeIntoEmptiedDatabase() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        addTx(FUND, FUND_NAME, "FUND", "500", null, "2026-11-09");
        // Enough transactions for a backup text over the 64 KB that one writeUTF holds.
        for (int i = 0; i < 500; i++) addTx(STOCK, STOCK_NAME, "STOCK", "1325", "132.5", "2026-11-02");
        // Taken before the agent runs and used as the expected text after the restore.
        String portfolio = ExportImportService.backup(db());
        assertTrue(portfolio.length() > 65535);
        MyFundsBackupAgent agent = Robolectric.buildBackupAgent(MyFundsBackupAgent.class).create().get();
        List<BackupDataEntity> entities = backup(agent, null, "state1");
        // The whole portfolio still goes out as a single entity under one key, even above 64 KB.
        assertEquals(1, entities.size());
        assertEquals("app-data", entities.get(0).key());

        // Empties the database, so only the restore can make the final comparison pass.
        db().resetDatabase();
        BackupDataInput in = BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build();
        agent.onRestore(in, BuildConfig.VERSION_CODE, state("state2", ParcelFileDescriptor.MODE_READ_WRITE));
        // Equal backup texts show that all 502 transactions, including the one with no NAV, came
        // back.
        assertEquals(portfolio, ExportImportService.backup(db()));
        // The restore is also expected to record a backup date and leave no backup queued.
        assertNotNull(new Prefs(db()).getLastBackupDate());
        assertFalse(new Prefs(db()).isBackupQueued());
    }

    @Test
    public void unchangedPortfolioWritesNoEntity() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        MyFundsBackupAgent agent = Robolectric.buildBackupAgent(MyFundsBackupAgent.class).create().get();
        assertEquals(1, backup(agent, null, "state1").size());
        // state1, written by the first backup, is the old state here; with nothing changed, no
        // entity is written.
        assertEquals(0, backup(agent, "state1", "state2").size());
        addTx(FUND, FUND_NAME, "FUND", "500", "55", "2026-11-09");
        // A new transaction changes the data, so the agent writes the entity again.
        assertEquals(1, backup(agent, "state2", "state3").size());
    }

    @Test
    public void exportTabShowsBackupStatus() throws Exception {
        // A new database has no queued flag and no backup date.
        assertEquals("Backup status : Unknown / Last backup : Never", exportTabLines());
        // Expected to set the queued flag, which the tab shows as Queued.
        db().notifyBackupManager();
        assertEquals("Backup status : Queued / Last backup : Never", exportTabLines());
        backup(Robolectric.buildBackupAgent(MyFundsBackupAgent.class).create().get(), null, "state1");
        String lines = exportTabLines();
        assertTrue(lines, lines.startsWith("Backup status : Up to date / Last backup : "));
        // After a backup the date line shows a timestamp instead of Never.
        assertFalse(lines, lines.endsWith("Never"));
    }

    @Test
    public void versionOneDatabaseIsUpgradedWhenTheAppOpensIt() throws Exception {
        // The file has to be the one Database opens, so the app finds this version 1 schema rather
        // than creating a new database.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("myfunds.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 layout: my_scheme holds neither name nor type, names live in scheme, and
        // scheme.fund_id links to fund.
        v1.execSQL("CREATE TABLE my_scheme (scheme_id TEXT PRIMARY KEY, latest_nav TEXT, latest_nav_date TEXT,"
                + " previous_nav TEXT, chart_data BLOB, chart_last_updated_date TEXT, display_order INTEGER)");
        v1.execSQL("CREATE TABLE my_tx (tx_id INTEGER PRIMARY KEY AUTOINCREMENT, scheme_id TEXT, amount TEXT,"
                + " nav_at_tx TEXT, tx_date TEXT, display_order INTEGER)");
        v1.execSQL("CREATE TABLE pref (pref_key TEXT PRIMARY KEY, pref_value TEXT)");
        v1.execSQL("CREATE TABLE fund (fund_id TEXT PRIMARY KEY, fund_name TEXT)");
        v1.execSQL("CREATE TABLE scheme (scheme_id TEXT PRIMARY KEY, scheme_name TEXT, fund_id TEXT)");
        // fund_id 'ALPHA' for the fund and 'STOCK' for the stock; the test expects these to become
        // the types FUND and STOCK.
        v1.execSQL("INSERT INTO scheme VALUES (?, ?, 'ALPHA'), (?, ?, 'STOCK')",
                new Object[]{FUND, FUND_NAME, STOCK, STOCK_NAME});
        v1.execSQL("INSERT INTO my_scheme (scheme_id, display_order) VALUES (?, 0), (?, 1)", new Object[]{FUND, STOCK});
        v1.execSQL("INSERT INTO my_tx (scheme_id, amount, nav_at_tx, tx_date, display_order)"
                + " VALUES (?, '1000', '50', '2026-11-02', 0), (?, '1325', '132.5', '2026-11-02', 0)",
                new Object[]{FUND, STOCK});
        // The version number is what makes the app run its upgrade when it next opens the file.
        v1.setVersion(1);
        v1.close();

        // Opening the portfolio screen is what first opens the database here, so the upgrade runs
        // inside this call.
        PortfolioView activity = Robolectric.buildActivity(PortfolioView.class, new Intent()).setup().get();
        // Waits for the screen's background tasks, so the list is read after they finish.
        settle();

        // Four rows, with the fund and the stock at positions 2 and 3 in their old display order
        // and with their names carried over.
        assertEquals(4, activity.getListAdapter().getCount());
        assertTrue(rowText(activity, 2).startsWith(FUND_NAME));
        assertTrue(rowText(activity, 3).startsWith(STOCK_NAME));
        assertEquals("FUND", db().getScheme(FUND).getType());
        assertEquals("STOCK", db().getScheme(STOCK).getType());
        Cursor tables = db().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE name IN ('scheme', 'fund')", null);
        tables.moveToNext();
        // Zero matching rows means the upgrade dropped both the old scheme and fund tables.
        assertEquals(0, tables.getInt(0));
        tables.close();
        // The file now carries version 2, so the upgrade will not run again on the next open.
        assertEquals(2, db().getReadableDatabase().getVersion());
    }
}
