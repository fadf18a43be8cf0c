/*
 * Robolectric tests of the scheme search screen, each search made through one helper that starts a
 * fresh activity with a fund-type extra, types a term into the search box, and advances the main
 * looper by one second before calling settle() and reading the list. The first test checks the
 * title and matches for two types. It also checks that picking a row starts EditTransactionView
 * for a result, and that an OK result carrying requires_update finishes the search screen with
 * that flag passed on. The second test checks what the list shows when a search is overtaken by a
 * newer term.
 */
package au.com.drarerex.myfunds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SchemeSelectionViewTest extends AppTest {

    /**
     * Builds a new activity on every call, so the stock search in the first test runs on a fresh
     * screen, not on the one the pick has just finished.
     */
    private static SchemeSelectionView search(String type, String term) throws Exception {
        SchemeSelectionView activity = Robolectric.buildActivity(SchemeSelectionView.class,
                new Intent().putExtra(SchemeSelectionView.FUND_TYPE_PARAM, type)).setup().get();
        ((EditText) activity.findViewById(R.id.scheme_selection_search_box)).setText(term);
        // Runs every task posted to the paused main looper within the next simulated second; per
        // the comment in the second test, a search starts within that time after the text changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        return activity;
    }

    @Test
    public void searchListsMatchesOfTheTypeAndPickOpensTransaction() throws Exception {
        SchemeSelectionView activity = search("FUND", "alpha");
        assertEquals("Select fund", activity.getTitle().toString());
        // Two FUND schemes match "alpha"; row 1 is the liquid fund and, per the second test, row 0
        // is the bluechip fund.
        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("Alpha Liquid Fund - Growth", rowText(activity, 1));

        ListView list = activity.getListView();
        // Clicks position 1, the liquid fund, so the started edit intent must carry its scheme id
        // F100002 and the FUND type.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditTransactionView.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("F100002", edit.intent.getStringExtra("scheme_id"));
        assertEquals("FUND", edit.intent.getStringExtra("type"));
        // Feeds the edit screen's reply back as if it had closed with RESULT_OK and
        // requires_update set.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("requires_update", true));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("requires_update", false));

        // The same kind of term under the STOCK type gives one row, showing that results are
        // filtered by type.
        activity = search("STOCK", "bank");
        assertEquals("Select stock", activity.getTitle().toString());
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("Delta Bank Ltd", rowText(activity, 0));
    }

    @Test
    public void searchMadeStaleWhileRunningLeavesListUntilNewerSearchEnds() throws Exception {
        SchemeSelectionView activity = search("FUND", "alpha");
        EditText box = activity.findViewById(R.id.scheme_selection_search_box);
        box.setText("alphax");
        // Runs right after the "alphax" search starts, before its result can reach the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> box.setText("liquid"), 900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        // By now "liquid" has overtaken the "alphax" search, so that stale result must not replace
        // the list: the two "alpha" rows stay.
        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("Alpha Bluechip Equity Fund - Growth", rowText(activity, 0));

        // The "liquid" search, begun when the text changed at 900 ms, ends within this second and
        // leaves one fund row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("Alpha Liquid Fund - Growth", rowText(activity, 0));
    }
}
