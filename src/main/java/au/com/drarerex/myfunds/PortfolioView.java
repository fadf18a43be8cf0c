/*
 * Shows the user's portfolio as a list with a totals header, keeps its prices current, and leads
 * to the screens that add, remove and inspect holdings. onStart reloads the portfolio from
 * Database into the portfolio field, which PortfolioAdapter reads for every row. onResume then
 * decides whether to run an UpdateTask, which calls UrlLoader.update in the background and reloads
 * the view on success. Child screens report back through onActivityResult, which sets
 * requiresUpdate, and onResume consumes that flag because Android delivers results before
 * resuming. updateTask and activityDestroyed are shared with the task, so a destroyed activity is
 * not redrawn and the database is not closed while an update is still running.
 */
package au.com.drarerex.myfunds;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.model.Portfolio;
import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.util.Prefs;
import au.com.drarerex.myfunds.util.UrlLoader;
import au.com.drarerex.myfunds.util.Utils;

import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

public class PortfolioView extends ListActivity {

	/**
	 * Context menu item ids, offset from Menu.FIRST; they only need to differ from each other
	 * within the menu built in onCreateContextMenu.
	 */
	private static final int MENU_ADD_TRANSACTION = Menu.FIRST + 1;
	private static final int MENU_REMOVE_SCHEME = Menu.FIRST + 2;

	/**
	 * Snapshot loaded by refreshPortfolio; it is null until the first onStart, and the adapter
	 * treats null as an empty list.
	 */
	private Portfolio portfolio;
	/**
	 * Set while an update runs and cleared in UpdateTask.onPostExecute; onDestroy uses it to
	 * decide whether the shared database may be closed.
	 */
	private UpdateTask updateTask;
	private TextView lastUpdatedDateLabel;
	/**
	 * Set in onDestroy so a task that finishes later skips its view updates.
	 */
	private boolean activityDestroyed;
	/**
	 * Set from a child screen's result and cleared once updateIfRequired starts an update.
	 */
	private boolean requiresUpdate = false;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portfolio);
		lastUpdatedDateLabel =
				(TextView) findViewById(R.id.portfolio_last_updated_date);

		final Database database = Database.instance(this);
		final Prefs prefs = new Prefs(database);
		AdView adView = (AdView) findViewById(R.id.adView);
		// A failed ad load hides the ad view instead of failing the screen; with ads turned off
		// the view is hidden as well.
		if (prefs.showAds()) {
			try {
				Utils.loadAd(this, adView);
			} catch (Exception ex) {
				adView.setVisibility(View.GONE);
			}
		} else {
			adView.setVisibility(View.GONE);
		}

		// Requests a first backup only when none has ever been made and none is already queued, so
		// repeated launches don't keep notifying the backup manager.
		if (prefs.getLastBackupDate() == null && !prefs.isBackupQueued()) {
			database.notifyBackupManager();
		}

		setListAdapter(new PortfolioAdapter());
		// Enables long-press actions on rows; the menu itself is built per row in
		// onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// refresh the portfolio.
		refreshPortfolio();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// check if the portfolio requires an update. if yes then start the
		// update. otherwise check if the options menu needs to be shown.
		if (!updateIfRequired()) {
			// Runs only when no update was started; a started update reaches this through
			// refreshView, but only after it succeeds.
			showOptionsMenuIfRequired();
		}
	}

	/**
	 * Shows the options menu when there are no schemes in the portfolio.
	 */
	public void showOptionsMenuIfRequired() {
		// An empty or not yet loaded portfolio opens the options menu so adding a fund or stock is
		// offered at once. The Handler posts to the calling thread's looper, here the UI thread,
		// and the menu opens 500 ms later.
		if (portfolio == null || portfolio.getSchemes().isEmpty()) {
			// Delay opening the options menu.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openOptionsMenu();
				}
			}, 500);
		}
	}

	@Override
	public void onDestroy() {
		// Only the dialog is dismissed here, and the task keeps running. Its onPostExecute checks
		// activityDestroyed before touching views. The shared database stays open while it runs.
		if (updateTask != null) {
			updateTask.dismissProgressDialog();
		}
		activityDestroyed = true;
		super.onDestroy();
		if (updateTask == null) {
			Database.closeInstance();
		}
	}

	/**
	 * Returns the adapter set in onCreate, cast back so that list positions can be turned into
	 * schemes.
	 */
	private PortfolioAdapter getPortfolioAdapter() {
		return (PortfolioAdapter) getListAdapter();
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
	    menuInflater.inflate(R.menu.portfolio_options, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// info.position is the list position with the header and separator counted; getScheme maps
		// it past them.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Scheme scheme = getPortfolioAdapter().getScheme(info.position);
		menu.setHeaderTitle(scheme.getSchemeName());
		menu.add(0, MENU_ADD_TRANSACTION, 0, "Add Transaction");
		// The label follows the scheme's type, so stocks and funds are worded correctly.
		menu.add(0, MENU_REMOVE_SCHEME, 0, Portfolio.isStock(scheme.getType()) ?
				"Remove Stock" : "Remove Fund");
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()){
			case R.id.portfolio_refresh:
				// A manual refresh always starts a new UpdateTask and stores it in updateTask.
				updateTask = new UpdateTask();
				updateTask.execute();
				return true;
			case R.id.portfolio_add_fund:
				intent = new Intent(this, SchemeSelectionView.class);
				intent.putExtra(SchemeSelectionView.FUND_TYPE_PARAM, Portfolio.FUND_TYPE_FUND);
				// Adding a fund and adding a stock share EDIT_TRANSACTION_REQUEST with adding a
				// transaction. All three return the same REQUIRES_UPDATE_RETURN_PARAM extra.
				startActivityForResult(intent, EditTransactionView.EDIT_TRANSACTION_REQUEST);
				return true;
			case R.id.portfolio_add_stock:
				intent = new Intent(this, SchemeSelectionView.class);
				intent.putExtra(SchemeSelectionView.FUND_TYPE_PARAM, Portfolio.FUND_TYPE_STOCK);
				startActivityForResult(intent, EditTransactionView.EDIT_TRANSACTION_REQUEST);
				return true;
			case R.id.portfolio_export_import:
				intent = new Intent(this, ExportImportView.class);
				// Export and import can change holdings, so their result may also ask for an
				// update.
				startActivityForResult(intent, ExportImportView.EXPORT_IMPORT_REQUEST);
				return true;
			case R.id.portfolio_about:
				intent = new Intent(this, AboutView.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Scheme scheme = getPortfolioAdapter().getScheme(menuInfo.position);
		Intent intent;
		switch (item.getItemId()){
			case MENU_ADD_TRANSACTION:
				intent = new Intent(this, EditTransactionView.class);
				intent.putExtra(EditTransactionView.SCHEME_ID_PARAM, scheme.getSchemeId());
				intent.putExtra(EditTransactionView.TYPE_PARAM, scheme.getType());
				intent.putExtra(EditTransactionView.SCHEME_NAME_PARAM, scheme.getSchemeName());
				startActivityForResult(intent, EditTransactionView.EDIT_TRANSACTION_REQUEST);
				return true;
			case MENU_REMOVE_SCHEME:
				// Deletes the scheme, tells the backup manager the data changed, then reloads so
				// the row disappears at once; prices are not fetched again.
				Database database = Database.instance(this);
				database.deleteScheme(scheme.getSchemeId());
				database.notifyBackupManager();
				refreshPortfolio();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case EditTransactionView.EDIT_TRANSACTION_REQUEST:
				if (resultCode == RESULT_OK) {
					// Only records the flag, and only on RESULT_OK; onResume, which runs after
					// this, starts the update.
					requiresUpdate = intent.getBooleanExtra(EditTransactionView.REQUIRES_UPDATE_RETURN_PARAM, false);
				}
				break;
			case ExportImportView.EXPORT_IMPORT_REQUEST:
				if (resultCode == RESULT_OK) {
					requiresUpdate = intent.getBooleanExtra(ExportImportView.REQUIRES_UPDATE_RETURN_PARAM, false);
				}
				break;
		}
	}

	private void refreshPortfolio(){
		Database database = Database.instance(this);
		// Reloads from the database each time instead of editing the list in place, so the adapter
		// always shows stored data.
		portfolio = database.getPortfolio();
		getPortfolioAdapter().notifyDataSetChanged();

		Prefs prefs = new Prefs(database);
		Date lastUpdateDate = prefs.getLastUpdatedDate();
		// A portfolio that was never updated shows an empty label; otherwise the label shows the
		// date and time in the device's short locale format.
		String date = lastUpdateDate == null ? "" :
				"Updated " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
					.format(lastUpdateDate);
		lastUpdatedDateLabel.setText(date);
	}

	private void refreshView(){
		refreshPortfolio();
		showOptionsMenuIfRequired();
	}

	/*
	 * Starts an update when one was requested, or when the last update is
	 * missing or not from the current day in IST. Returns whether an update
	 * was started.
	 */
	private boolean updateIfRequired(){
		Database database = Database.instance(this);
		Prefs prefs = new Prefs(database);
		Date lastUpdateDate = prefs.getLastUpdatedDate();
		// Example: with requiresUpdate false and a last update earlier on the same IST day, this
		// is false and no task runs; a last update from a previous IST day makes it true.
		boolean update = (requiresUpdate || lastUpdateDate == null) ||
				!Utils.equalsCurrentDayInIST(lastUpdateDate);
		if (update) {
			updateTask = new UpdateTask();
			updateTask.execute();
			// Cleared only once an update has started, so a requested update is not repeated on
			// the next resume.
			requiresUpdate = false;
		}
		return update;
	}

	/**
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int,
	 *      long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header and separator rows are disabled, so positions reaching here belong to scheme
		// rows.
		Scheme scheme = getPortfolioAdapter().getScheme(position);
		Intent intent = new Intent(this, SchemeView.class);
		intent.putExtra(SchemeView.SCHEME_ID_PARAM, scheme.getSchemeId());
		startActivity(intent);
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; header and scheme rows share
	 * the portfolio_row layout and therefore the same holder.
	 */
	class ViewHolder {
		TextView schemeNameTextView;
		TextView profitTextView;
		View navChange;
		Arrow navChangeArrow;
		TextView navChangeNav;
		View valueChange;
		Arrow valueChangeArrow;
		TextView valueChangeValue;
		TextView lastTextView;
		TextView originalTextView;
		TextView lastValueTextView;
		TextView originalValueTextView;

		ViewHolder(View v) {
			schemeNameTextView =
				(TextView) v.findViewById(R.id.portfolio_scheme_name);
			profitTextView =
				(TextView) v.findViewById(R.id.portfolio_profit);
			navChange = v.findViewById(R.id.portfolio_nav_change);
			navChangeArrow = (Arrow) v.findViewById(R.id.portfolio_nav_change_arrow);
			navChangeNav = (TextView) v.findViewById(R.id.portfolio_nav_change_nav);
			valueChange = v.findViewById(R.id.portfolio_value_change);
			valueChangeArrow = (Arrow) v.findViewById(R.id.portfolio_value_change_arrow);
			valueChangeValue = (TextView) v.findViewById(R.id.portfolio_value_change_value);
			lastTextView =
				(TextView) v.findViewById(R.id.portfolio_last);
			lastValueTextView =
				(TextView) v.findViewById(R.id.portfolio_last_value);
			originalTextView =
				(TextView) v.findViewById(R.id.portfolio_original);
			originalValueTextView =
				(TextView) v.findViewById(R.id.portfolio_original_value);
		}
	}

	/**
	 * Maps list positions to rows. With two or more schemes, position 0 is the totals header,
	 * position 1 a separator and the rest are schemes; with zero or one scheme there are only
	 * scheme rows.
	 */
	class PortfolioAdapter extends BaseAdapter {

		private static final int ROW_TYPE_SEPARATOR = 0;
		private static final int ROW_TYPE_ROW = 1;

		@Override
		public int getCount() {
			// Example: three schemes give 3 + 2 = 5 rows, while a single scheme gives 1 row and no
			// header.
			int count = portfolio == null ? 0 : portfolio.getSchemes().size();
			if (hasHeader()) {
				return count + 2;
			} else {
				return count;
			}
		}

		private boolean hasHeader() {
			return portfolio != null && portfolio.getSchemes().size() > 1;
		}

		private boolean isHeader(int position) {
			return hasHeader() && position == 0;
		}

		private boolean isSeparator(int position) {
			return hasHeader() && position == 1;
		}

		private int convertToSchemeIndex(int position) {
			// Example with a header: position 2 is scheme index 0 and position 4 is index 2.
			return hasHeader() ? position - 2 : position;
		}

		@Override
		public boolean isEnabled(int position) {
			return !(isHeader(position) || isSeparator(position));
		}

		@Override
		public Object getItem(int position) {
			if (isHeader(position) || isSeparator(position)) {
				// Header and separator carry no scheme, so getScheme returns null for them;
				// callers must pass only scheme positions.
				return null;
			}
			int index = convertToSchemeIndex(position);
			return portfolio.getSchemes().get(index);
		}

		public Scheme getScheme(int position) {
			return (Scheme) getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change when the list changes.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Header and scheme rows share one type because they use the same layout; the
			// separator has its own type, so the ListView never gives a separator view to a scheme
			// row or the reverse.
			return isSeparator(position) ? ROW_TYPE_SEPARATOR : ROW_TYPE_ROW;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values that getItemViewType returns.
			return 2;
		}

		private void setProfit(TextView tv, BigDecimal profit) {
			// Color the profit box background by profit or loss.
			GradientDrawable background = (GradientDrawable) tv.getBackground();
			// The background must be a GradientDrawable so its fill can be recoloured; a null
			// profit blanks the text and uses the neutral colour.
			if (profit == null) {
				tv.setText("");
				background.setColor(getResources().getColor(R.color.even_background));
			} else {
				tv.setText(Utils.formatCurrency(profit));
				// Any profit that Utils.isGreaterThanZero rejects gets the loss colour.
				if (Utils.isGreaterThanZero(profit)) {
					background.setColor(getResources().getColor(R.color.profit_background));
				} else {
					background.setColor(getResources().getColor(R.color.loss_background));
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only a freshly inflated view is picked by row type; a recycled convertView
				// already matches that type because of getItemViewType.
				if (isSeparator(position)) {
					convertView = getLayoutInflater().inflate(R.layout.list_separator, parent, false);
				} else {
					convertView = getLayoutInflater().inflate(R.layout.portfolio_row, parent, false);
				}
			}

			if (isSeparator(position)) {
				return convertView;
			}

			// The convertView may come without a ViewHolder tag, so create one when missing.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			// Every field is set on each bind because recycled views keep what an earlier row
			// showed; the change boxes start hidden and are shown only when there is a change to
			// display.
			if (isHeader(position)) {
				holder.navChange.setVisibility(View.GONE);
				holder.valueChange.setVisibility(View.GONE);
				holder.schemeNameTextView.setText("Total Gain");
				holder.lastTextView.setText("Current market value");
				holder.originalTextView.setText("Total investment");
				BigDecimal invested = Utils.ZERO;
				BigDecimal total = Utils.ZERO;
				BigDecimal totalWithNavChange = Utils.ZERO;
				BigDecimal totalYesterdayWithNavChange = Utils.ZERO;
				for (Scheme scheme : portfolio.getSchemes()) {
					// Schemes lacking a latest or average NAV are left out of every total.
					if ((scheme.getLatestNav() == null) ||
							(scheme.getAvgNav() == null)) {
						continue;
					}
					BigDecimal currentValue = Utils.multiply(scheme.getTotalUnits(), scheme.getLatestNav());
					invested = invested.add(scheme.getTotalAmount());
					total = total.add(currentValue);

					// The day-change totals include only schemes with a known day change, so the
					// percentage compares the same set of holdings on both days.
					if (scheme.getNavDayChange() != null) {
						totalYesterdayWithNavChange = totalYesterdayWithNavChange
							.add(Utils.multiply(scheme.getTotalUnits(), scheme.getPreviousNav()));
						totalWithNavChange = totalWithNavChange.add(currentValue);
					}
				}
				holder.originalValueTextView.setText(Utils.formatCurrency(invested));
				holder.lastValueTextView.setText(Utils.formatCurrency(total));
				BigDecimal profit = total.subtract(invested);
				setProfit(holder.profitTextView, profit);
				// Example: a value of 1000 yesterday and 1050 today gives a change of 50 and 50 ×
				// 100 / 1000 = 5 percent; if no scheme reports a day change, the boxes stay
				// hidden.
				if (Utils.isGreaterThanZero(totalYesterdayWithNavChange)) {
					holder.navChange.setVisibility(View.VISIBLE);
					holder.valueChange.setVisibility(View.VISIBLE);
					BigDecimal valueChange = totalWithNavChange.subtract(totalYesterdayWithNavChange);
					boolean profitFlag = Utils.isGreaterThanZero(valueChange);
					holder.navChangeArrow.setProfit(profitFlag);
					BigDecimal percentChange = Utils.divide(valueChange.multiply(Utils.HUNDRED), totalYesterdayWithNavChange);
					holder.navChangeNav.setText(Utils.formatPercentage(percentChange));
					holder.valueChangeArrow.setProfit(profitFlag);
					holder.valueChangeValue.setText(Utils.formatCurrency(valueChange));
				}
			} else {
				holder.navChange.setVisibility(View.GONE);
				holder.valueChange.setVisibility(View.GONE);
				Scheme scheme = getScheme(position);
				holder.schemeNameTextView.setText(scheme.getSchemeName());
				// Without a latest or average NAV there is no current value or profit, so those
				// fields are blanked and the profit box turns neutral.
				if ((scheme.getLatestNav() == null) ||
						(scheme.getAvgNav() == null)) {
					holder.lastTextView.setText("");
					holder.lastValueTextView.setText("");
					setProfit(holder.profitTextView, null);
				} else {
					if (scheme.getNavDayChange() != null) {
						holder.navChange.setVisibility(View.VISIBLE);
						holder.valueChange.setVisibility(View.VISIBLE);
						boolean profitFlag = Utils.isGreaterThanZero(scheme.getNavDayChange());
						holder.navChangeArrow.setProfit(profitFlag);
						holder.navChangeNav.setText(Utils.formatDecimal(scheme.getNavDayChange()) +
								" (" + Utils.formatPercentage(scheme.getNavDayChangePercent()) + ")");
						holder.valueChangeArrow.setProfit(profitFlag);
						// The value change is units times the per-unit day change; for example, 10
						// units with a change of 2.5 give 25.
						BigDecimal valueChange = Utils.multiply(scheme.getTotalUnits(), scheme.getNavDayChange());
						holder.valueChangeValue.setText(Utils.formatCurrency(valueChange));
					}
					holder.lastTextView.setText("As on " +
							DateFormat.getDateInstance(DateFormat.SHORT).format(scheme.getLatestNavDate()) +
							" @ " + Utils.formatDecimal(scheme.getLatestNav()));
					BigDecimal currentValue = Utils.multiply(scheme.getTotalUnits(), scheme.getLatestNav());
					holder.lastValueTextView.setText(Utils.formatCurrency(currentValue));
					// Profit is the current value minus the amount invested in this scheme.
					BigDecimal profit = currentValue.subtract(scheme.getTotalAmount());
					setProfit(holder.profitTextView, profit);
				}
				// The cost basis is shown whenever the average NAV is known, even when the latest
				// NAV is missing.
				if (scheme.getAvgNav() == null) {
					holder.originalTextView.setText("");
					holder.originalValueTextView.setText("");
				} else {
					holder.originalTextView.setText("Units " +
							Utils.formatDecimal(scheme.getTotalUnits()) + " @ " + Utils.formatDecimal(scheme.getAvgNav()));
					holder.originalValueTextView.setText(Utils.formatCurrency(scheme.getTotalAmount()));
				}
			}
			return convertView;
		}

	}

	/**
	 * Runs UrlLoader.update off the UI thread through BaseAsyncTask, supplying the work, the error
	 * text and the action taken on success.
	 */
	class UpdateTask extends BaseAsyncTask {
		public UpdateTask() {
			super(PortfolioView.this);
		}
		@Override
		protected boolean doWork() throws Exception {
			Database database = Database.instance(PortfolioView.this);
			// The boolean returned by UrlLoader.update is handed back to BaseAsyncTask as the
			// outcome.
			return UrlLoader.update(database);
		}
		@Override
		protected final void onPostExecute(String result) {
			// updateTask is cleared before the destroyed check so the activity never holds a
			// finished task; after onDestroy, the base handling, which would touch views, is
			// skipped.
			updateTask = null;
			if (activityDestroyed) {
				return;
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onSuccess() {
			// Reloads the list and the date label, then opens the options menu if the portfolio is
			// still empty.
			refreshView();
		}
		@Override
		public String getErrorMessage() {
			return "An error has occurred. Please try again later.";
		}
	}
}
