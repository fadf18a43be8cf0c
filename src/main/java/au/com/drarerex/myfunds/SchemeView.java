/*
 * Shows one scheme's holdings as a list: a header row with a NAV chart and totals, a separator,
 * then one row per transaction. onCreate reads the scheme id and installs the adapter. onStart
 * reloads the scheme through refreshView. onResume calls updateIfRequired, which may start an
 * UpdateTask in the background; a successful task calls refreshView again. The adapter, the task
 * and the menu handlers all read the shared scheme field, while updateTask and activityDestroyed
 * let onDestroy and a late-finishing task coordinate.
 */
package au.com.drarerex.myfunds;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.model.Transaction;
import au.com.drarerex.myfunds.util.Prefs;
import au.com.drarerex.myfunds.util.UrlLoader;
import au.com.drarerex.myfunds.util.Utils;
import au.com.drarerex.myfunds.util.XmlUtils;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * List activity for a single scheme; tapping a transaction row or the add menu item opens
 * EditTransactionView, and its result decides whether data must be refetched or the screen closed.
 */
public class SchemeView extends ListActivity {

    /** Bundle param. */
    public static final String SCHEME_ID_PARAM = "scheme_id";
    /**
     * Read once in onCreate; every refresh reloads the scheme from the database by this id.
     */
    private String schemeId;
    /**
     * Replaced on each refreshView; stays null until the first onStart, and the adapter treats
     * null as an empty list.
     */
    private Scheme scheme;
    /**
     * Set from the edit screen's result and consumed by the next updateIfRequired, which clears it
     * once a task is started.
     */
    private boolean requiresUpdate = false;
    /**
     * Holds the running task so onDestroy can dismiss its progress dialog; the task clears it in
     * onPostExecute.
     */
    private UpdateTask updateTask;
    /**
     * Set in onDestroy so a task finishing afterwards skips all UI work.
     */
    private boolean activityDestroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheme);

        Bundle extras = getIntent().getExtras();
        // Only the id is kept; the scheme itself is loaded in onStart, not here.
        schemeId = extras.getString(SCHEME_ID_PARAM);

        // Load the ad only if required.
        AdView adView = (AdView) findViewById(R.id.adView);
        Database database = Database.instance(this);
        Prefs prefs = new Prefs(database);
        // Ads are loaded only when the preference asks for them; a load failure hides the ad view
        // instead of ending the activity.
        if (prefs.showAds()) {
            try {
                Utils.loadAd(this, adView);
            } catch (Exception e) {
                adView.setVisibility(View.GONE);
            }
        } else {
            adView.setVisibility(View.GONE);
        }

        // Created once; the adapter reads the scheme field on every call, so later reloads only
        // need notifyDataSetChanged.
        setListAdapter(new SchemeAdapter());
        registerForContextMenu(getListView());
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so the scheme is loaded by the time updateIfRequired
        // checks it.
        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so a requiresUpdate flag set by the
        // edit screen is acted on here.
        updateIfRequired();
    }

    @Override
    protected void onDestroy() {
        // Only a task that has not yet finished is still referenced, since onPostExecute clears
        // the field.
        if (updateTask != null) {
            updateTask.dismissProgressDialog();
        }
        // Checked by UpdateTask.onPostExecute; set before super.onDestroy so any later completion
        // sees it.
        activityDestroyed = true;
        super.onDestroy();
    }

    private SchemeAdapter getSchemeAdapter() {
        return (SchemeAdapter)getListAdapter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.scheme_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.scheme_add) {
            Intent intent = new Intent(this, EditTransactionView.class);
            // Uses the loaded scheme, passing id, type and name so the edit screen can create a
            // transaction for this scheme.
            intent.putExtra(EditTransactionView.SCHEME_ID_PARAM, scheme.getSchemeId());
            intent.putExtra(EditTransactionView.TYPE_PARAM, scheme.getType());
            intent.putExtra(EditTransactionView.SCHEME_NAME_PARAM, scheme.getSchemeName());
            // Add and edit share EDIT_TRANSACTION_REQUEST, so one case in onActivityResult handles
            // both.
            startActivityForResult(intent, EditTransactionView.EDIT_TRANSACTION_REQUEST);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position counts the header and separator rows; those two are disabled through isEnabled,
        // so a click always lands on a transaction row.
        Transaction transaction = getSchemeAdapter().getTransaction(position);
        Intent intent = new Intent(this, EditTransactionView.class);
        intent.putExtra(EditTransactionView.TX_ID_PARAM, transaction.getId());
        // Only the transaction id is passed for an edit, unlike the add path, which passes scheme
        // details.
        startActivityForResult(intent, EditTransactionView.EDIT_TRANSACTION_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case EditTransactionView.EDIT_TRANSACTION_REQUEST:
            if (resultCode == RESULT_OK) {
                // Overwrites rather than ORs the flag; onResume reads it right after this
                // callback.
                requiresUpdate = data.getBooleanExtra(EditTransactionView.REQUIRES_UPDATE_RETURN_PARAM, false);
                boolean itemDeleted = data.getBooleanExtra(EditTransactionView.TX_DELETED_RETURN_PARAM, false);
                if (itemDeleted) {
                    // If the last transaction is deleted, then go back to main screen.
                    int numTxLeft = data.getIntExtra(EditTransactionView.NUM_TX_LEFT_RETURN_PARAM, 0);
                    // A missing count defaults to 0, so a deletion reported without a count also
                    // closes the screen.
                    if (numTxLeft == 0) {
                        finish();
                    }
                }
            }
            break;
        }
    }

    /**
     * Update view.
     */
    private void refreshView() {
        Database database = Database.instance(this);
        // Reassigning the field is enough for the adapter, whose count and rows all derive from
        // it.
        scheme = database.getScheme(schemeId);
        getSchemeAdapter().notifyDataSetChanged();
    }

    private void updateIfRequired() {
        if (scheme != null) {
            // The chart is refetched when it was never fetched or when Utils.equalsCurrentDayInIST
            // rejects its last update date.
            boolean updateChart = scheme.getChartLastUpdatedDate() == null
                    || !Utils.equalsCurrentDayInIST(scheme.getChartLastUpdatedDate());
            if (requiresUpdate || updateChart) {
                // Both flags are captured now; requiresUpdate is cleared at once, so a later
                // resume does not repeat the NAV update even if this task fails, while the chart
                // flag is recomputed from the stored date each time.
                updateTask = new UpdateTask(requiresUpdate, updateChart);
                updateTask.execute();
                requiresUpdate = false;
            }
        }
    }

    /**
     * Background job built on BaseAsyncTask: doWork fetches data, onSuccess reloads the view, and
     * onPostExecute guards against a destroyed activity.
     */
    class UpdateTask extends BaseAsyncTask {

        private final boolean updateNav;
        private final boolean updateChart;

        public UpdateTask(boolean updateNav, boolean updateChart) {
            super(SchemeView.this);
            this.updateNav = updateNav;
            this.updateChart = updateChart;
        }

        @Override
        protected boolean doWork() throws Exception {
            Database database = Database.instance(SchemeView.this);
            if (updateNav) {
                // NAV refresh goes through UrlLoader.update, which receives only the database and
                // no scheme id.
                UrlLoader.update(database);
            }
            if (updateChart) {
                // Reads the scheme field at run time, so it uses whatever scheme refreshView last
                // loaded.
                UrlLoader.updateChartForScheme(scheme.getSchemeId(), database);
            }
            // Returns true unconditionally; a failure can only leave this method as a thrown
            // exception.
            return true;
        }

        @Override
        protected final void onPostExecute(String result) {
            // Cleared before the destroyed check so the field is reset on every completion path.
            updateTask = null;
            // Skipping super after destruction skips the base class's completion handling for a
            // dead activity.
            if (activityDestroyed) {
                return;
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onSuccess() {
            refreshView();
        }

        @Override
        public String getErrorMessage() {
            return "An error has occurred. Please try again later.";
        }
    }

    /**
     * Row layout: with transactions, position 0 is the header, 1 the separator and 2 onward are
     * transactions; with none, the list is empty.
     */
    class SchemeAdapter extends BaseAdapter {

        private static final int ROW_TYPE_HEADER = 0;
        private static final int ROW_TYPE_SEPARATOR = 1;
        private static final int ROW_TYPE_ROW = 2;

        @Override
        public int getCount() {
            int count = (scheme == null ? 0 : scheme.getTransactions().size());
            // For example 3 transactions give 5 rows; 0 transactions or no scheme give 0 rows,
            // with no header either.
            return hasHeader() ? count + 2 : count; // header and separator rows.
        }

        private boolean hasHeader() {
            // The header depends on transactions existing, so a scheme with no transactions shows
            // nothing, not even its totals.
            return scheme != null && !scheme.getTransactions().isEmpty();
        }

        private boolean isHeader(int position) {
            return hasHeader() && position == 0;
        }

        private boolean isSeparator(int position) {
            return hasHeader() && position == 1;
        }

        private int convertToTxIndex(int position) {
            // With a header, position 4 maps to transaction index 2.
            return hasHeader() ? position - 2 : position;
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeader(position) && !isSeparator(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; click handling looks the transaction up via
            // getTransaction instead.
            return position;
        }

        @Override
        public Object getItem(int position) {
            if (isHeader(position) || isSeparator(position)) {
                return null;
            }
            int txIndex = convertToTxIndex(position);
            // Transactions are read from the scheme's current list, so positions are valid only
            // until the next refreshView.
            return scheme.getTransactions().get(txIndex);
        }

        public Transaction getTransaction(int position) {
            // Returns null for the header and separator positions because getItem does.
            return (Transaction)getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of ROW_TYPE constants; header and transaction rows share a
            // layout but get separate types, so ListView never recycles one as the other.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeader(position)) {
                return ROW_TYPE_HEADER;
            }
            if (isSeparator(position)) {
                return ROW_TYPE_SEPARATOR;
            }
            return ROW_TYPE_ROW;
        }

        /*
         * Set profit text view and background.
         */
        private void setProfit(TextView textView, BigDecimal value) {
            // The layout background must be a GradientDrawable for this cast; its colour is
            // changed in place.
            GradientDrawable drawable = (GradientDrawable) textView.getBackground();
            if (value == null) {
                textView.setText("");
                drawable.setColor(getResources().getColor(R.color.even_background));
            } else {
                textView.setText(Utils.formatCurrency(value));
                // Only values above zero get the profit colour; zero and negatives use the loss
                // colour.
                if (Utils.isGreaterThanZero(value)) {
                    drawable.setColor(getResources().getColor(R.color.profit_background));
                } else {
                    drawable.setColor(getResources().getColor(R.color.loss_background));
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate only when there is no recycled view; view types keep a recycled view matched
            // to its position's kind.
            if (convertView == null) {
                if (isHeader(position)) {
                    convertView = getLayoutInflater().inflate(R.layout.scheme_row, parent, false);
                } else if (isSeparator(position)) {
                    convertView = getLayoutInflater().inflate(R.layout.list_separator, parent, false);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.scheme_row, parent, false);
                }
            }
            // The separator needs no binding or holder.
            if (isSeparator(position)) {
                return convertView;
            }
            // The holder is cached in the view's tag, so lookups and chart setup in its
            // constructor run once per inflated view.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            if (isHeader(position)) {
                viewHolder.transactionDateTextView.setText(scheme.getSchemeName());
                // The change views are hidden first and shown again only when a day change exists,
                // so a recycled header never keeps stale values.
                viewHolder.navChange.setVisibility(View.GONE);
                viewHolder.valueChange.setVisibility(View.GONE);

                // Load the chart.
                String chartData = scheme.getChartData();
                if (Utils.isBlank(chartData)) {
                    viewHolder.schemeChart.setVisibility(View.GONE);
                } else {
                    viewHolder.schemeChart.setVisibility(View.VISIBLE);
                    // Chart data is parsed again on every bind of the header row.
                    List<Entry> entries = asChartEntries(chartData);

                    LineDataSet dataSet = new LineDataSet(entries, null);
                    dataSet.setLineWidth(1.5f);
                    int mainColour = Color.rgb(0, 133, 0); // Green
                    dataSet.setColor(mainColour);
                    dataSet.setFillColor(mainColour);
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(true);
                    dataSet.setHighlightEnabled(false);
                    List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                    dataSets.add(dataSet);
                    LineData lineData = new LineData(dataSets);
                    // Matches the chart background to the theme's window background rather than
                    // the chart library's default.
                    viewHolder.schemeChart.setBackgroundColor(getWindowBackgroundColor());
                    viewHolder.schemeChart.setData(lineData);
                    viewHolder.schemeChart.invalidate();
                }

                // Current value and profit need both the latest and the average NAV; otherwise the
                // row is blanked and the profit cell gets the neutral colour.
                if (scheme.getLatestNav() == null || scheme.getAvgNav() == null) {
                    viewHolder.lastTextView.setText("");
                    viewHolder.lastValueTextView.setText("");
                    setProfit(viewHolder.profitTextView, null);
                } else {
                    // Set NAV change.
                    if (scheme.getNavDayChange() != null) {
                        viewHolder.navChange.setVisibility(View.VISIBLE);
                        viewHolder.valueChange.setVisibility(View.VISIBLE);

                        BigDecimal navDayChange = scheme.getNavDayChange();
                        boolean profit = Utils.isGreaterThanZero(navDayChange);
                        viewHolder.navChangeArrow.setProfit(profit);
                        String value = Utils.formatDecimal(scheme.getNavDayChange());
                        viewHolder.navChangeNav.setText(value + " (" + Utils.formatPercentage(scheme.getNavDayChangePercent()) + ")");

                        viewHolder.valueChangeArrow.setProfit(profit);
                        // Value change is total units times the NAV day change, e.g. 100 units ×
                        // 0.50 gives 50.00.
                        BigDecimal valueDayChange = Utils.multiply(scheme.getTotalUnits(), scheme.getNavDayChange());
                        String change = Utils.formatCurrency(valueDayChange);
                        viewHolder.valueChangeValue.setText(change);
                    }

                    // Set current value.
                    viewHolder.lastTextView.setText("As on " + DateFormat.getDateInstance(DateFormat.SHORT).format(scheme.getLatestNavDate()) + " @ " + Utils.formatDecimal(scheme.getLatestNav()));
                    // E.g. 100 units at a latest NAV of 12.50 give 1250; with a total amount of
                    // 1000 the profit is 250, shown in the profit colour.
                    BigDecimal latestValue = Utils.multiply(scheme.getTotalUnits(), scheme.getLatestNav());
                    viewHolder.lastValueTextView.setText(Utils.formatCurrency(latestValue));
                    BigDecimal profitValue = latestValue.subtract(scheme.getTotalAmount());
                    setProfit(viewHolder.profitTextView, profitValue);
                }
                // The cost line depends only on the average NAV, independent of whether a latest
                // NAV exists.
                if (scheme.getAvgNav() == null) {
                    viewHolder.originalTextView.setText("");
                    viewHolder.originalValueTextView.setText("");
                } else {
                    String original = "Units " + Utils.formatDecimal(scheme.getTotalUnits()) + " @ " + Utils.formatDecimal(scheme.getAvgNav());
                    viewHolder.originalTextView.setText(original);
                    viewHolder.originalValueTextView.setText(Utils.formatCurrency(scheme.getTotalAmount()));
                }
            } else {
                Transaction transaction = getTransaction(position);
                // Transaction rows use the default date style, while the "As on" line uses the
                // short style.
                viewHolder.transactionDateTextView.setText(DateFormat.getDateInstance().format(transaction.getDate()));

                // A per-transaction profit needs both the scheme's latest NAV and the NAV at
                // purchase.
                if (scheme.getLatestNav() == null || transaction.getNav() == null) {
                    viewHolder.lastTextView.setText("");
                    viewHolder.lastValueTextView.setText("");
                    setProfit(viewHolder.profitTextView, null);
                } else {
                    viewHolder.lastTextView.setText("As on " + DateFormat.getDateInstance(DateFormat.SHORT).format(scheme.getLatestNavDate()) + " @ " + Utils.formatDecimal(scheme.getLatestNav()));
                    // E.g. 40 units at a latest NAV of 12.50 give 500; against an amount of 450
                    // the profit is 50.
                    BigDecimal latestValue = Utils.multiply(transaction.getUnits(), scheme.getLatestNav());
                    viewHolder.lastValueTextView.setText(Utils.formatCurrency(latestValue));
                    BigDecimal profitValue = latestValue.subtract(transaction.getAmount());
                    setProfit(viewHolder.profitTextView, profitValue);
                }
                if (transaction.getNav() == null) {
                    viewHolder.originalTextView.setText("");
                } else {
                    String original = "Units " + Utils.formatDecimal(transaction.getUnits()) + " @ " + Utils.formatDecimal(transaction.getNav());
                    viewHolder.originalTextView.setText(original);
                }
                // The amount is shown even when the transaction has no NAV.
                viewHolder.originalValueTextView.setText(Utils.formatCurrency(transaction.getAmount()));

            }
            return convertView;
        }

        /**
         * Turns the chart XML into points: each "row" element yields one entry from its "date" and
         * "nav" children, in document order.
         */
        private List<Entry> asChartEntries(String chartData) {
            List<Entry> entries = new ArrayList<Entry>();
            try {
                Element doc = XmlUtils.parse(chartData);
                NodeList navs = doc.getElementsByTagName("row");
                if (navs != null) {
                    for (int i = 0; i < navs.getLength(); i++) {
                        Element nav = (Element) navs.item(i);
                        String dateString = XmlUtils.getChildNodeValueAsString(nav, "date");
                        String navString = XmlUtils.getChildNodeValueAsString(nav, "nav");
                        Date date = Utils.stringToUtcDate(dateString);
                        // x value is the number of days since the epoch.
                        float days = TimeUnit.MILLISECONDS.toDays(date.getTime());
                        entries.add(new Entry(days, Float.parseFloat(navString)));
                    }
                }
            } catch (Exception ex) {
                // On any parse error the entries read so far are returned, so the chart shows a
                // partial series, or an empty one.
                Log.e("myfunds", "Error parsing chart data", ex);
            }
            return entries;
        }

    }

    /**
     * View holder.
     */
    class ViewHolder {

        TextView transactionDateTextView;
        TextView profitTextView;
        View navChange;
        Arrow navChangeArrow;
        TextView navChangeNav;
        View valueChange;
        Arrow valueChangeArrow;
        TextView valueChangeValue;
        TextView lastTextView;
        TextView lastValueTextView;
        TextView originalTextView;
        TextView originalValueTextView;
        LineChart schemeChart;

        /**
         * Binds every field of scheme_row; the chart settings below are applied once per inflated
         * view, not on each bind.
         */
        ViewHolder(View convertView) {
            transactionDateTextView = convertView.findViewById(R.id.scheme_transaction_date);
            profitTextView = convertView.findViewById(R.id.scheme_profit);
            navChange = convertView.findViewById(R.id.scheme_nav_change);
            navChangeArrow = convertView.findViewById(R.id.scheme_nav_change_arrow);
            navChangeNav = convertView.findViewById(R.id.scheme_nav_change_nav);
            valueChange = convertView.findViewById(R.id.scheme_value_change);
            valueChangeArrow = convertView.findViewById(R.id.scheme_value_change_arrow);
            valueChangeValue = convertView.findViewById(R.id.scheme_value_change_value);
            lastTextView = convertView.findViewById(R.id.scheme_last);
            lastValueTextView = convertView.findViewById(R.id.scheme_last_value);
            originalTextView = convertView.findViewById(R.id.scheme_original);
            originalValueTextView = convertView.findViewById(R.id.scheme_original_value);
            schemeChart = convertView.findViewById(R.id.scheme_chart);

            // The chart is a static picture: no description, no legend, and all touch, drag and
            // zoom disabled.
            schemeChart.getDescription().setEnabled(false);
            // Disable gestures
            schemeChart.setTouchEnabled(false);
            schemeChart.setDragEnabled(false);
            schemeChart.setScaleEnabled(false);
            schemeChart.setPinchZoom(false);

            schemeChart.getLegend().setEnabled(false);
            XAxis xAxis = schemeChart.getXAxis();
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(true);
            // Forces exactly six evenly spaced labels whatever the data range.
            xAxis.setLabelCount(6, true);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Inverts asChartEntries: x = 1 becomes 86,400,000 ms and, formatted in UTC,
                    // "02 Jan"; UTC keeps the label on the same day the entry was computed from.
                    long millis = TimeUnit.DAYS.toMillis((long)value);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return simpleDateFormat.format(new Date(millis));
                }
            });
        }
    }

    /**
     * Extracts the background colour that is used.
     */
    private int getWindowBackgroundColor() {
        // Resolves the theme's windowBackground attribute, following references to its final
        // value.
        TypedValue val = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.windowBackground, val, true);
        // Opaque white is the fallback when windowBackground is not a plain colour.
        int color = Color.WHITE;
        // Only colour-typed values are used; a drawable background, for example, leaves the white
        // fallback.
        if (val.type >= TypedValue.TYPE_FIRST_COLOR_INT && val.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // windowBackground is a color.
            color = val.data;
        }
        return color;
    }

}
