/*
 * Lets the user search funds or stocks by name and pick one to add a transaction for. Each edit of
 * the search box replaces the pending SearchMessage, so a search runs only after typing pauses for
 * SEARCH_DELAY_MILLIS. The message then starts a SearchTask, which queries SearchSchemesService in
 * the background and, unless a newer search has replaced it, stores the results in schemeList for
 * SchemeSelectionAdapter. Picking a row opens EditTransactionView, and an OK result from it is
 * passed back to the caller before this screen closes.
 */
package au.com.drarerex.myfunds;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.drarerex.myfunds.model.Portfolio;
import au.com.drarerex.myfunds.model.Scheme;
import au.com.drarerex.myfunds.util.SearchSchemesService;
import au.com.drarerex.myfunds.util.Utils;

import java.util.List;

public class SchemeSelectionView extends ListActivity {

	/**
	 * Intent extra naming the kind of scheme to search for; read in onCreate and passed on to the
	 * search and to EditTransactionView.
	 */
	public static final String FUND_TYPE_PARAM = "fund_type";

	/**
	 * Pause after the last edit before a search starts.
	 */
	private static final long SEARCH_DELAY_MILLIS = 900;

	/**
	 * Current results; null before any search or after a blank one, which the adapter shows as an
	 * empty list.
	 */
	private List<Scheme> schemeList;
	private String type;
	private EditText searchBox;
	private LinearLayout progressBarLayout;

	/**
	 * The most recently scheduled search; the previous one is cancelled when this is replaced.
	 */
	private SearchMessage searchMessage;
	private Object searchBoxListenerLock = new Object();

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.scheme_selection);

		Bundle extras = getIntent().getExtras();
		// Expects the launching intent to carry extras that include this key.
		type = extras.getString(FUND_TYPE_PARAM);

		if (Portfolio.isStock(type)) {
			setTitle("Select stock");
		} else {
			setTitle("Select fund");
		}

		searchBox = (EditText) findViewById(R.id.scheme_selection_search_box);
		searchBox.addTextChangedListener(new SearchBoxListener());
		progressBarLayout = (LinearLayout) findViewById(R.id.scheme_selection_progress_layout);

		setListAdapter(new SchemeSelectionAdapter());
	}

	/**
	 * Schedules a delayed search for the current search box text, cancelling
	 * the previously scheduled one.
	 */
	private class SearchBoxListener implements TextWatcher {
		/**
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public void afterTextChanged(Editable s) {
			String searchTerm = searchBox.getText().toString();
			// Example: typing 'a' and then 'b' within 900 ms cancels the 'a' message before it
			// runs, so only 'ab' is searched, 900 ms after the last key.
			synchronized (searchBoxListenerLock) {
				if (searchMessage != null) {
					searchMessage.cancel();
				}
				searchMessage = new SearchMessage(searchTerm);
				new Handler().postDelayed(searchMessage, SEARCH_DELAY_MILLIS);
			}
		}
		/**
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
		 *      int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		/**
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
		 *      int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * @see android.app.ListActivity#onListItemClick(ListView,
	 *      View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions map directly onto schemeList because this list has no header rows.
		Scheme scheme = schemeList.get(position);
		Intent intent = new Intent(this, EditTransactionView.class);
		intent.putExtra(EditTransactionView.SCHEME_ID_PARAM, scheme.getSchemeId());
		intent.putExtra(EditTransactionView.TYPE_PARAM, type);
		intent.putExtra(EditTransactionView.SCHEME_NAME_PARAM, scheme.getSchemeName());
		startActivityForResult(intent, EditTransactionView.EDIT_TRANSACTION_REQUEST);
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == EditTransactionView.EDIT_TRANSACTION_REQUEST && resultCode == RESULT_OK) {
			// Pass EditTransactionView's result, including its REQUIRES_UPDATE_RETURN_PARAM extra,
			// back to the caller and close. A cancelled transaction leaves this screen open.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	class ViewHolder {
		TextView schemeNameTextView;
		ViewHolder(View v) {
			schemeNameTextView =
				(TextView) v.findViewById(R.id.scheme_selection_scheme_name);
		}
	}

	class SchemeSelectionAdapter extends BaseAdapter {

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null schemeList counts as no rows.
			return schemeList == null ? 0 : schemeList.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return schemeList.get(position);
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * @see android.widget.Adapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			// There is one row layout, so there is a single view type.
			return 0;
		}

		/**
		 * @see android.widget.Adapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.scheme_selection_row, parent, false);
			}

			// Recycled views carry their holder in the tag; new views get one here.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			Scheme scheme = schemeList.get(position);
			holder.schemeNameTextView.setText(scheme.getSchemeName());

			return convertView;
		}

	}

	class SearchTask extends AsyncTask<Void, Void, String> {
		private SearchMessage searchMessage;
		private List<Scheme> schemes;

		public SearchTask(SearchMessage searchMessage) {
			this.searchMessage = searchMessage;
		}

		/**
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		public final void onPreExecute() {
			progressBarLayout.setVisibility(View.VISIBLE);
		}
		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		public final String doInBackground(Void... params) {
			try {
				// A blank term skips the service and clears the list instead.
				if (Utils.isBlank(searchMessage.getSearchTerm())) {
					schemes = null;
				} else {
					schemes = SearchSchemesService.search(type, searchMessage.getSearchTerm());
				}
				return null;
			} catch (Exception e) {
				// Any failure becomes this message, which onPostExecute shows in a dialog while
				// leaving the current list unchanged.
				return "Error searching funds";
			}
		}
		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		public void onPostExecute(String result) {
			// A superseded search returns without touching the list or the progress bar, leaving
			// the bar for the newer search to hide; results are also ignored once the activity is
			// finishing.
			if (isFinishing() || searchMessage.isCancelled()) {
				return;
			}

			progressBarLayout.setVisibility(View.GONE);
			if (result == null) {
				// Only here is the list replaced, on the UI thread, just before the adapter is
				// told to redraw.
				schemeList = schemes;
				((SchemeSelectionAdapter) getListAdapter()).notifyDataSetChanged();
			} else {
				new AlertDialog.Builder(SchemeSelectionView.this).
					setTitle("Error").setMessage(result).
					setNeutralButton("OK", null).show();
			}
		}
	}

	/**
	 * Delayed search request that starts a search unless it was cancelled.
	 */
	class SearchMessage implements Runnable {
		/**
		 * volatile makes a cancel visible to any thread that checks the flag.
		 */
		private volatile boolean cancelled = false;
		private String searchTerm;

		public SearchMessage(String searchTerm) {
			this.searchTerm = searchTerm;
		}
		public String getSearchTerm() {
			return searchTerm;
		}
		public void cancel() {
			cancelled = true;
		}
		public boolean isCancelled() {
			return cancelled;
		}
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// A message cancelled while it waits in the Handler queue never starts a task.
			if (!isCancelled()) {
				new SearchTask(this).execute();
			}
		}
	}
}
