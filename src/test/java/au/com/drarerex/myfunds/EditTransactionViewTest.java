/*
 * Drives the transaction editor under Robolectric the way a user would. It opens the activity with
 * intent extras, taps list rows to raise number, date or choice dialogs, fills and confirms them,
 * then checks the row text, the finish result and what the database holds. Rows are addressed by
 * position, so the helpers depend on the editor's row order. Row 0 is the date and row 1 the NAV
 * or price. Rows 2 and 3 are the amount and units, in an order that differs between funds and
 * stocks. Rows 4 to 7 are the SIP amount, start date, frequency and number of cheques. Each dialog
 * helper reads the latest dialog shown, so rows must be filled one at a time.
 */
package au.com.drarerex.myfunds;

import static au.com.drarerex.myfunds.PortfolioViewTest.FUND;
import static au.com.drarerex.myfunds.PortfolioViewTest.FUND_NAME;
import static au.com.drarerex.myfunds.PortfolioViewTest.STOCK;
import static au.com.drarerex.myfunds.PortfolioViewTest.STOCK_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import au.com.drarerex.myfunds.model.Transaction;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EditTransactionViewTest extends AppTest {

    /**
     * Runs the editor through create, start and resume. Extras scheme_id, scheme_name and type
     * open it to add a transaction; tx_id alone opens a stored one for editing.
     */
    static EditTransactionView open(Intent intent) {
        return Robolectric.buildActivity(EditTransactionView.class, intent).setup().get();
    }

    private static EditTransactionView add(String schemeId, String name, String type) {
        return open(new Intent().putExtra("scheme_id", schemeId).putExtra("scheme_name", name)
                .putExtra("type", type));
    }

    private static void clickRow(EditTransactionView activity, int position) {
        ListView list = activity.getListView();
        // Builds the row view from the adapter with no view to reuse, then clicks it with the
        // position as both position and id, as a tap on the list reports it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the click posted, such as the dialog callback and any
        // follow-up dialog, before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void enterNumber(EditTransactionView activity, int row, String number) {
        clickRow(activity, row);
        // The dialog the row click just raised; a row that opens a different kind of dialog makes
        // this cast fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_number_dialog_number)).setText(number);
        clickOk(dialog);
    }

    private static void pickDate(EditTransactionView activity, int row, int year, int month, int day) {
        clickRow(activity, row);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in the picker, so (2026, 10, 2) is 2 November 2026.
        dialog.updateDate(year, month, day);
        clickOk(dialog);
    }

    static void save(EditTransactionView activity) {
        activity.findViewById(R.id.edit_transaction_save_button).performClick();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addsLumpSumStockTransaction() {
        EditTransactionView activity = add(STOCK, STOCK_NAME, "STOCK");
        pickDate(activity, 0, 2026, 10, 2);
        enterNumber(activity, 1, "132.5");
        enterNumber(activity, 2, "10");
        // Amount is derived as price times quantity: 132.5 times 10 gives 1,325.00, shown with
        // grouping and two decimals.
        assertEquals("Amount | 1,325.00 | Enter total amount", rowText(activity, 3));
        save(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // requires_update tells the caller to refresh the portfolio after the save.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("requires_update", false));
        Transaction tx = db().getScheme(STOCK).getTransactions().get(0);
        // BigDecimal equality includes scale, so the stored amount keeps scale 1, the scale of
        // 132.5 times 10.
        assertEquals(new BigDecimal("1325.0"), tx.getAmount());
        assertEquals(new BigDecimal("132.5"), tx.getNav());
        assertEquals(date("2026-11-02"), tx.getDate());
    }

    @Test
    public void pickingFundDateFetchesNavOrShowsTheFailure() throws Exception {
        EditTransactionView activity = add(FUND, FUND_NAME, "FUND");
        pickDate(activity, 0, 2020, 0, 1);
        // settle lets the NAV lookup for the picked date finish before the message is read; 1
        // January 2020 yields the failure dialog.
        settle();
        assertTrue(message(), message().startsWith("Failed to get NAV for "));

        pickDate(activity, 0, 2026, 10, 8);
        settle();
        // 8 Nov 2026 is a Sunday: the date moves to Friday's NAV.
        assertEquals("NAV | 53.0065 | Enter NAV at purchase", rowText(activity, 1));
        enterNumber(activity, 2, "1000");
        // Units follow from amount over NAV: 1000 / 53.0065 is about 18.8656, kept to four places.
        assertEquals("Units | 18.8656 | Enter total units purchased", rowText(activity, 3));
        save(activity);

        Transaction tx = db().getScheme(FUND).getTransactions().get(0);
        // The saved date is the Friday the NAV came from, not the Sunday that was picked.
        assertEquals(date("2026-11-06"), tx.getDate());
        assertEquals(new BigDecimal("53.0065"), tx.getNav());
        assertEquals(new BigDecimal("1000"), tx.getAmount());
    }

    @Test
    public void sipGivesOneUnpricedTransactionPerCheque() {
        EditTransactionView activity = add(FUND, FUND_NAME, "FUND");
        ((CheckBox) activity.findViewById(R.id.edit_transaction_sip_checkbox)).setChecked(true);
        // SIP rows: 500 per cheque, first cheque on 7 November 2026, monthly, three cheques.
        enterNumber(activity, 4, "500");
        pickDate(activity, 5, 2026, 10, 7);
        clickRow(activity, 6);
        // Item 1 of the frequency list is Monthly.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 /* Monthly */);
        enterNumber(activity, 7, "3");
        save(activity);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("requires_update", false));
        List<Transaction> txs = db().getScheme(FUND).getTransactions();
        // One transaction per cheque, each a month after the previous one, running into 2027.
        assertEquals(3, txs.size());
        assertEquals(date("2026-11-07"), txs.get(0).getDate());
        assertEquals(date("2026-12-07"), txs.get(1).getDate());
        assertEquals(date("2027-01-07"), txs.get(2).getDate());
        for (Transaction tx : txs) {
            assertEquals(new BigDecimal("500"), tx.getAmount());
            // SIP cheques are saved without a NAV; the portfolio refresh fills in past ones later.
            assertEquals(null, tx.getNav());
        }
    }


    @Test
    public void invalidOrPartialInputShowsInvalidInputDialog() {
        EditTransactionView activity = add(FUND, FUND_NAME, "FUND");
        // Saving with nothing entered gives the generic message in a dialog titled Invalid input.
        save(activity);
        assertEquals("You must enter either a lump sum or SIP transaction", message());
        assertEquals("Invalid input", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Zero, negative and non-numeric entries are each refused at the number dialog, before any
        // save.
        for (String bad : new String[]{"0", "-5", "abc"}) {
            enterNumber(activity, 2, bad);
            assertEquals("Please enter a valid number", message());
        }
        enterNumber(activity, 2, "100");
        save(activity);
        // An amount alone is not enough, because a lump sum needs date, NAV, amount and units.
        assertEquals("For lump sum transactions, Date, NAV, Amount and Units are mandatory", message());

        activity = add(FUND, FUND_NAME, "FUND");
        ((CheckBox) activity.findViewById(R.id.edit_transaction_sip_checkbox)).setChecked(true);
        // 0 and 521 are refused while 520 passes, so 520 is the largest cheque count accepted.
        for (String bad : new String[]{"0", "521"}) {
            enterNumber(activity, 7, bad);
            assertEquals("Please enter a valid number", message());
        }
        enterNumber(activity, 7, "520");
        save(activity);
        assertEquals("For SIP transactions, SIP Amount, SIP Start Date, Frequency and Number of Cheques"
                + " are mandatory", message());

        activity = add(STOCK, STOCK_NAME, "STOCK");
        save(activity);
        // A stock with nothing entered gets its own message.
        assertEquals("You must enter all fields", message());
        // None of the failed saves above created the fund scheme.
        assertEquals(null, db().getScheme(FUND));
    }

    @Test
    public void editsTransaction() {
        addTx(FUND, FUND_NAME, "FUND", "1000", "50", "2026-11-02");
        int txId = db().getScheme(FUND).getTransactions().get(0).getId();
        EditTransactionView activity = open(new Intent().putExtra("tx_id", txId));
        // The grouping comma in "2,000" is accepted. Rows left untouched keep their stored values,
        // so the NAV stays 50.
        enterNumber(activity, 2, "2,000");
        save(activity);

        assertTrue(activity.isFinishing());
        Transaction tx = db().getTxForTxId(txId);
        assertEquals(new BigDecimal("2000"), tx.getAmount());
        assertEquals(new BigDecimal("50"), tx.getNav());
    }
}
