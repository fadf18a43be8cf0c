/*
 * Exercises the export/import screen, a tab host whose export and import tabs are separate
 * activities, together with the cloud export service. Exporting shows a secret key, and that
 * export can then be deleted. Importing with the key either replaces the stored data or adds to
 * it, and bad or unknown keys show an error dialog. The helpers build each tab's activity from its
 * content intent and find buttons by their visible label. The import test also hands the screen's
 * result back to the portfolio to check that it reloads and updates.
 */
package au.com.drarerex.myfunds;

import static au.com.drarerex.myfunds.PortfolioViewTest.FUND;
import static au.com.drarerex.myfunds.PortfolioViewTest.FUND_NAME;
import static au.com.drarerex.myfunds.PortfolioViewTest.STOCK;
import static au.com.drarerex.myfunds.PortfolioViewTest.STOCK_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.drarerex.myfunds.model.Transaction;
import au.com.drarerex.myfunds.util.ExportImportService;
import au.com.drarerex.myfunds.util.Prefs;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExportImportTest extends AppTest {

    static ExportImportView openExportImport(Intent intent) {
        return Robolectric.buildActivity(ExportImportView.class, intent).setup().get();
    }

    /** Starts the tab's activity from its content intent, as the tab host does. */
    private static <T extends Activity> T tab(ExportImportView view, Class<T> tabClass) {
        // Tabs are tagged with the activity's simple class name; the assert checks that the
        // content intent targets that class.
        Intent content = shadowOf(shadowOf(view.getTabHost()).getSpecByTag(tabClass.getSimpleName()))
                .getContentAsIntent();
        assertEquals(tabClass.getName(), content.getComponent().getClassName());
        return Robolectric.buildActivity(tabClass, content).setup().get();
    }

    static ExportTabView exportTab(ExportImportView view) {
        return tab(view, ExportTabView.class);
    }

    private static ImportTabView importTab(ExportImportView view) {
        return tab(view, ImportTabView.class);
    }

    /** Clicks the button with that label, as a user does. */
    static void click(Activity activity, String label) throws Exception {
        // settle after the click lets export, import or delete work finish before state is read.
        findButton(activity.getWindow().getDecorView(), label).performClick();
        settle();
    }

    /**
     * Depth-first search of the view tree for a button whose text equals the label. It returns the
     * first match or null, and a null makes click throw.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fills the key and both options on the import tab, then presses import. keepExisting decides
     * whether current data survives, and deleteExport whether the cloud export is removed
     * afterwards.
     */
    private static void importKey(ImportTabView tab, String key, boolean keepExisting, boolean deleteExport)
            throws Exception {
        ((EditText) tab.findViewById(R.id.import_secret_key)).setText(key);
        ((CheckBox) tab.findViewById(R.id.import_keep_existing)).setChecked(keepExisting);
        ((CheckBox) tab.findViewById(R.id.import_delete_export)).setChecked(deleteExport);
        click(tab, "Import from cloud");
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void exportShowsSecretKeyAndDeleteExportRemovesIt() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        ExportTabView tab = exportTab(openExportImport(new Intent()));
        click(tab, "Export to cloud");

        String key = ((EditText) tab.findViewById(R.id.export_secret_key)).getText().toString();
        // The key shown after an export is ten digits.
        assertTrue(key, key.matches("\\d{10}"));
        assertTrue(((TextView) tab.findViewById(R.id.last_export)).getText().toString().startsWith("Last exported : "));
        // After an export the export controls hide and the delete controls show; deleting the
        // export swaps them back.
        assertEquals(View.GONE, tab.findViewById(R.id.export_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.delete_export_layout).getVisibility());

        click(tab, "Delete export");
        assertEquals(View.VISIBLE, tab.findViewById(R.id.export_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.last_export).getVisibility());
        assertNull(new Prefs(db()).getLastExportSecretKey());
        // The service no longer knows the key, so a second delete reports it missing.
        assertEquals("No export found for key " + key, ExportImportService.deleteExport(key));
    }

    @Test
    public void importReplacesOrKeepsDataAndPortfolioReloads() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        addTx(FUND, FUND_NAME, "FUND", "500", null, "2026-11-09");
        // A null result from exportToCloud means success; the key is then read from prefs.
        assertNull(ExportImportService.exportToCloud(db()));
        String key = new Prefs(db()).getLastExportSecretKey();
        // The database is wiped and given only a stock, so the effect of the import can be seen.
        db().resetDatabase();
        addTx(STOCK, STOCK_NAME, "STOCK", "1325", "132.5", "2026-11-02");
        updatedNow();

        // The portfolio menu starts export/import for a result, which is fed back to the portfolio
        // further down.
        ActivityController<PortfolioView> portfolio = Robolectric.buildActivity(PortfolioView.class).setup();
        settle();
        shadowOf(portfolio.get()).clickMenuItem(R.id.portfolio_export_import);
        ShadowActivity.IntentForResult started = shadowOf(portfolio.get()).getNextStartedActivityForResult();
        ExportImportView view = openExportImport(started.intent);
        ImportTabView tab = importTab(view);
        // Import without keeping existing data and without deleting the export.
        importKey(tab, key, false, false);
        assertTrue(tab.isFinishing());
        // A tab's finish reaches its host as finishFromChild.
        view.finishFromChild(tab);

        assertTrue(view.isFinishing());
        // Existing data is replaced: the stock is gone and both fund transactions return, the
        // unpriced one still with no NAV.
        assertNull(db().getScheme(STOCK));
        List<Transaction> txs = db().getScheme(FUND).getTransactions();
        assertEquals(2, txs.size());
        assertEquals(new BigDecimal("1000"), txs.get(0).getAmount());
        assertEquals(new BigDecimal("50"), txs.get(0).getNav());
        assertEquals(date("2026-11-02"), txs.get(0).getDate());
        assertNull(txs.get(1).getNav());
        assertEquals(date("2026-11-09"), txs.get(1).getDate());

        // The portfolio reloads and, as the import asked, updates.
        portfolio.pause().stop();
        // Delivering the host's result while the portfolio is stopped mimics coming back from the
        // screen; on resume the portfolio reloads.
        shadowOf(portfolio.get()).receiveResult(started.intent, shadowOf(view).getResultCode(),
                shadowOf(view).getResultIntent());
        portfolio.restart().start().resume();
        settle();
        // One row for the single fund left.
        assertEquals(1, portfolio.get().getListAdapter().getCount());
        assertNotNull(db().getScheme(FUND).getLatestNav());
        assertNotNull(new Prefs(db()).getLastUpdatedDate());

        // The second import keeps existing data and deletes the export: 2 stored plus 2 imported
        // gives 4, and afterwards the key is unknown.
        importKey(importTab(openExportImport(new Intent())), key, true, true);
        assertEquals(4, db().getScheme(FUND).getTransactions().size());
        assertEquals("No export found for key " + key, ExportImportService.deleteExport(key));
    }

    @Test
    public void invalidOrUnknownKeyShowsMessage() throws Exception {
        ImportTabView tab = importTab(openExportImport(new Intent()));
        // Seven digits, letters and a minus sign all fail the format check. Eight digits pass it
        // and reach the service, which reports the key unknown.
        for (String bad : new String[]{"1234567", "12345abc9", "-12345678"}) {
            importKey(tab, bad, false, false);
            assertEquals("Please enter a valid key", message());
        }
        importKey(tab, "99999999", false, false);
        assertEquals("No export found for key 99999999", message());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
