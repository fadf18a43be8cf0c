/*
 * Robolectric tests of the per-scheme screen, which opens with a scheme_id extra. The first test
 * seeds two purchases and a latest NAV, then checks the header and row texts, which views only the
 * header shows, the stored chart data and its reuse on a second open, and the add menu. The second
 * test deletes transactions through the real edit screen until the scheme is gone. Across both
 * tests the list has two rows more than the scheme has transactions: 4 with two, 3 with one.
 */
package au.com.drarerex.myfunds;

import static au.com.drarerex.myfunds.PortfolioViewTest.FUND;
import static au.com.drarerex.myfunds.PortfolioViewTest.FUND_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SchemeViewTest extends AppTest {

    /**
     * Opens the screen for the shared FUND scheme and calls settle() before the caller reads the
     * list.
     */
    private static SchemeView open() throws Exception {
        SchemeView activity = Robolectric.buildActivity(SchemeView.class,
                new Intent().putExtra("scheme_id", FUND)).setup().get();
        settle();
        return activity;
    }

    @Test
    public void showsTotalsChartAndOneRowPerTransaction() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "100", "10", "2026-11-02");
        addTx(FUND, FUND_NAME, "FUND", "200", "20", "2026-11-03");
        db().setLatestNavForScheme(FUND, FUND_NAME, new BigDecimal("16"), date("2026-12-16"), new BigDecimal("12.5"));
        SchemeView activity = open();

        assertEquals(4, activity.getListAdapter().getCount());
        String header = rowText(activity, 0);
        // Worked numbers: 100 at 10 gives 10 units and 200 at 20 gives 10 more, so 20 units cost
        // 300, an average of 15. At the latest NAV of 16 they are worth 320, a gain of 20. The NAV
        // rose 3.5 from 12.5, which is 28%, and on 20 units that is 70.
        assertTrue(header, header.startsWith(FUND_NAME + " | 20.00 | 3.50 (28.00%) | 70.00 | As on "));
        assertTrue(header, header.endsWith(" @ 16.00 | 320.00 | Units 20.00 @ 15.00 | 300.00"));
        String row = rowText(activity, 2);
        // Row 2 is the 2026-11-02 purchase: 10 units bought at 10 for 100, now worth 160, a gain
        // of 60.
        assertTrue(row, row.contains("| 60.00 | As on ") && row.endsWith(" | 160.00 | Units 10.00 @ 10.00 | 100.00"));

        View headerView = activity.getListAdapter().getView(0, null, activity.getListView());
        View rowView = activity.getListAdapter().getView(2, null, activity.getListView());
        // Header and transaction rows come from the same adapter, so the chart and the two change
        // views must be hidden per row, not left out of the layout.
        for (int id : new int[] {R.id.scheme_chart, R.id.scheme_nav_change, R.id.scheme_value_change}) {
            assertEquals(View.VISIBLE, headerView.findViewById(id).getVisibility());
            assertEquals(View.GONE, rowView.findViewById(id).getVisibility());
        }
        assertTrue(db().getScheme(FUND).getChartData().contains("<row><date>2026-11-02</date><nav>52.4000</nav></row>"));
        // The chart is fetched once per IST day.
        Date chartDate = db().getScheme(FUND).getChartLastUpdatedDate();
        // A second screen opened the same day must reuse the saved chart; a changed update date
        // would mean it fetched the chart again.
        open();
        assertEquals(chartDate, db().getScheme(FUND).getChartLastUpdatedDate());

        shadowOf(activity).clickMenuItem(R.id.scheme_add);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTransactionView.class.getName(), add.getComponent().getClassName());
        assertEquals(FUND, add.getStringExtra("scheme_id"));
        assertEquals(FUND_NAME, add.getStringExtra("scheme_name"));
    }

    @Test
    public void deletingLastTransactionRemovesSchemeAndClosesScreen() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "100", "10", "2026-11-02");
        addTx(FUND, FUND_NAME, "FUND", "200", "20", "2026-11-03");
        // Uses a controller instead of open() because deleteRow has to pause, stop and restart
        // this same activity.
        ActivityController<SchemeView> controller = Robolectric.buildActivity(SchemeView.class,
                new Intent().putExtra("scheme_id", FUND)).setup();
        settle();

        deleteRow(controller);
        // The first delete leaves one transaction, so the scheme and the screen stay.
        assertFalse(controller.get().isFinishing());
        assertEquals(1, db().getScheme(FUND).getTransactions().size());
        assertEquals(3, controller.get().getListAdapter().getCount());
        // Deleting the last transaction must both remove the scheme from the database and finish
        // the screen.
        deleteRow(controller);
        assertTrue(controller.get().isFinishing());
        assertNull(db().getScheme(FUND));
    }

    /**
     * Clicks row 2, which is a transaction row in both the four-row and the three-row lists, so
     * one index serves both deletes.
     */
    private static void deleteRow(ActivityController<SchemeView> controller) {
        SchemeView activity = controller.get();
        ListView list = activity.getListView();
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // Opens the real edit screen with the intent SchemeView sent, so the delete runs through
        // EditTransactionView's own button.
        EditTransactionView editView = EditTransactionViewTest.open(edit.intent);
        editView.findViewById(R.id.edit_transaction_delete_button).performClick();
        // Stops the screen, delivers the edit screen's result code and intent, then restarts and
        // resumes it, in the order Android uses when a screen started for a result closes.
        controller.pause().stop();
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editView).getResultCode(),
                shadowOf(editView).getResultIntent());
        controller.restart().start().resume();
    }
}
