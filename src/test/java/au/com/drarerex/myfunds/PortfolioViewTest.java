/*
 * Runs the portfolio screen under Robolectric against transactions stored through the shared test
 * base. It checks the launcher entry, the list rows with totals, gains and day change, and when an
 * update runs on start. It also covers the refresh and context menus, the about screen and the ad
 * slot. The scheme constants are shared with the other test classes, which import them statically.
 * Most tests call updatedNow before starting, because the update on start depends on the last
 * update date, and start settles pending work before any checks.
 */
package au.com.drarerex.myfunds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.util.Prefs;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PortfolioViewTest extends AppTest {

    /**
     * Scheme ids and names used across the test classes.
     */
    static final String FUND = "F100001";
    static final String FUND_NAME = "Alpha Bluechip Equity Fund - Growth";
    static final String STOCK = "S500001";
    static final String STOCK_NAME = "Gamma Steel Ltd";

    /** Opens the options menu in place of showing it. */
    public static class MenuSpy extends PortfolioView {
        /**
         * Set when the activity asks to open its options menu.
         */
        boolean menuOpened;

        @Override
        public void openOptionsMenu() {
            menuOpened = true;
        }
    }

    private static PortfolioView start() throws Exception {
        PortfolioView activity = Robolectric.buildActivity(PortfolioView.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void launcherStartsPortfolioWhichListsSchemesAndUpdates() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        addTx(STOCK, STOCK_NAME, "STOCK", "1325", "132.5", "2026-11-02");
        Context context = RuntimeEnvironment.getApplication();
        // The app's launcher intent must resolve to the portfolio.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PortfolioView.class.getName(), launcher.getComponent().getClassName());

        PortfolioView activity = Robolectric.buildActivity(PortfolioView.class, launcher).setup().get();
        settle();

        // Two schemes give four rows: rows 0 and 1 come before the schemes, which sit at rows 2
        // and 3.
        assertEquals(4, activity.getListAdapter().getCount());
        assertTrue(rowText(activity, 0).startsWith("Total Gain"));
        assertTrue(rowText(activity, 2), rowText(activity, 2).startsWith(FUND_NAME));
        // The update on start fetched latest prices, which are shown after "@".
        assertTrue(rowText(activity, 2), rowText(activity, 2).contains(" @ 58.8443"));
        assertTrue(rowText(activity, 3), rowText(activity, 3).contains(" @ 158.4365"));
        TextView label = activity.findViewById(R.id.portfolio_last_updated_date);
        assertTrue(label.getText().toString().startsWith("Updated "));
    }

    @Test
    public void updatesOnStartOnlyWhenLastUpdateIsNotFromTodayInIst() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        Prefs prefs = new Prefs(db());
        Date now = new Date();
        // With a last update of now, start leaves prices alone: the date is unchanged and no NAV
        // is set.
        prefs.setLastUpdatedDate(now);
        start();
        assertEquals(now, prefs.getLastUpdatedDate());
        assertNull(db().getScheme(FUND).getLatestNav());

        // A last update a day earlier makes start update, moving the date forward and fetching a
        // NAV.
        Date yesterday = new Date(now.getTime() - 24 * 60 * 60 * 1000L);
        prefs.setLastUpdatedDate(yesterday);
        start();
        assertTrue(prefs.getLastUpdatedDate().after(yesterday));
        assertNotNull(db().getScheme(FUND).getLatestNav());
    }

    @Test
    public void opensOptionsMenuOnlyWhenPortfolioIsEmpty() throws Exception {
        updatedNow();
        MenuSpy empty = Robolectric.buildActivity(MenuSpy.class).setup().get();
        // idleFor runs main-looper tasks due within one second, which covers a menu open that is
        // posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(empty.menuOpened);

        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        MenuSpy full = Robolectric.buildActivity(MenuSpy.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(full.menuOpened);
    }

    @Test
    public void rowsShowTotalsAverageNavProfitAndDayChange() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "100", "10", "2026-11-02");
        addTx(FUND, FUND_NAME, "FUND", "200", "20", "2026-11-03");
        addTx(FUND, FUND_NAME, "FUND", "300", null, "2026-11-04");
        // Priced fund buys give 100/10 = 10 and 200/20 = 10 units, 20 in all, costing 300; the
        // unpriced 300 is left out. The average NAV is 15, the value at 16 is 320 and the gain is
        // 20. The day change is 16 − 12.5 = 3.50, which is 28% of 12.5, and times 20 units it
        // gives 70.
        db().setLatestNavForScheme(FUND, FUND_NAME, new BigDecimal("16"), date("2026-12-16"), new BigDecimal("12.5"));
        addTx(STOCK, STOCK_NAME, "STOCK", "1000", "100", "2026-11-02");
        // Stock: 1000/100 = 10 units, worth 900 at 90, a loss of 100, with no day change.
        db().setLatestNavForScheme(STOCK, STOCK_NAME, new BigDecimal("90"), date("2026-12-16"), null);
        updatedNow();
        PortfolioView activity = start();

        // Totals add both schemes: gain 20 − 100 = −80, value 320 + 900 = 1,220, investment 300 +
        // 1,000 = 1,300. The day change of 70 and 28% comes from the fund alone.
        assertEquals("Total Gain | -80.00 | 28.00% | 70.00 | Current market value | 1,220.00"
                + " | Total investment | 1,300.00", rowText(activity, 0));
        String fund = rowText(activity, 2);
        assertTrue(fund, fund.startsWith(FUND_NAME + " | 20.00 | 3.50 (28.00%) | 70.00 | As on "));
        assertTrue(fund, fund.endsWith(" @ 16.00 | 320.00 | Units 20.00 @ 15.00 | 300.00"));
        String stock = rowText(activity, 3);
        assertTrue(stock, stock.startsWith(STOCK_NAME + " | -100.00 | As on "));
        assertTrue(stock, stock.endsWith(" @ 90.00 | 900.00 | Units 10.00 @ 100.00 | 1,000.00"));

        // The profit cell uses the profit colour for a gain and the loss colour for a loss.
        assertEquals(activity.getColor(R.color.profit_background), profitColour(activity, 2));
        assertEquals(activity.getColor(R.color.loss_background), profitColour(activity, 3));
    }

    private static int profitColour(PortfolioView activity, int position) {
        View row = activity.getListAdapter().getView(position, null, activity.getListView());
        TextView profit = row.findViewById(R.id.portfolio_profit);
        // The cell background is a GradientDrawable, and the default colour of its colour list is
        // compared.
        return ((GradientDrawable) profit.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void refreshFetchesLatestNavsAndFillsPastSipNavs() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", null, "2026-11-07");
        // One past and one far-future cheque, both unpriced, plus a second fund with a priced buy.
        addTx(FUND, FUND_NAME, "FUND", "1000", null, "2099-01-01");
        addTx("F100004", "Omega New Fund Offer - Growth", "FUND", "500", "10", "2026-12-16");
        updatedNow();
        PortfolioView activity = start();

        shadowOf(activity).clickMenuItem(R.id.portfolio_refresh);
        settle();

        Scheme fund = db().getScheme(FUND);
        assertEquals(new BigDecimal("58.8443"), fund.getLatestNav());
        assertEquals(date("2026-12-16"), fund.getLatestNavDate());
        assertEquals(new BigDecimal("-0.2449"), fund.getNavDayChange());
        // 7 Nov 2026 is a Saturday: the cheque takes Friday's NAV; the future one stays unpriced.
        assertEquals(new BigDecimal("53.0065"), fund.getTransactions().get(0).getNav());
        assertNull(fund.getTransactions().get(1).getNav());
        Scheme newFund = db().getScheme("F100004");
        // The second fund's latest NAV reads 10.0000, and it has no day change.
        assertEquals(new BigDecimal("10.0000"), newFund.getLatestNav());
        assertNull(newFund.getNavDayChange());
    }

    @Test
    public void contextMenuAddsTransactionOrRemovesScheme() throws Exception {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        addTx(STOCK, STOCK_NAME, "STOCK", "1325", "132.5", "2026-11-02");
        updatedNow();
        PortfolioView activity = start();
        ListView list = activity.getListView();

        // Row 2 is the fund; its context menu offers adding a transaction or removing the scheme.
        list.showContextMenuForChild(list.getChildAt(2));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add Transaction", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Remove Fund", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(0);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTransactionView.class.getName(), add.getComponent().getClassName());
        // Add Transaction opens the editor with the row's scheme id.
        assertEquals(FUND, add.getStringExtra("scheme_id"));

        list.showContextMenuForChild(list.getChildAt(3));
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // On a stock row the remove item reads Remove Stock; choosing it deletes the scheme and
        // its list row.
        assertEquals("Remove Stock", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        assertNull(db().getScheme(STOCK));
        assertEquals(1, activity.getListAdapter().getCount());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        updatedNow();
        PortfolioView activity = start();
        shadowOf(activity).clickMenuItem(R.id.portfolio_about);
        AboutView about = Robolectric.buildActivity(AboutView.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // The about text is the app name and version on two lines.
        assertEquals("My Funds\nVersion 1.22", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void adSlotShowsOnlyWhenAdsAreOn() throws Exception {
        updatedNow();
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());
        // Setting show_ads to false hides the ad slot on the next start.
        db().setPref("show_ads", "false");
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
    }
}
