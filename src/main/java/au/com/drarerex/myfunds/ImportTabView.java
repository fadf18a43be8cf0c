/*
 * Takes a numeric key, checks it, and runs a background task that imports cloud-exported data into
 * the local database. The user's keep-existing and delete-export choices are passed along with the
 * key. onStart hides the keep-existing option when the local portfolio is empty. After a
 * successful import the activity returns RESULT_OK with an update flag and finishes. onDestroy
 * dismisses a running task's dialog and marks the activity destroyed so a late result is ignored.
 */
package au.com.drarerex.myfunds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.util.ExportImportService;

public class ImportTabView extends Activity {
	private Intent returnIntent;
	private ImportTask importTask;
	private EditText secretKeyEditText;
	private boolean activityDestroyed;
	private View keepExistingLayout;
	private CheckBox keepExistingCheckBox;
	private CheckBox deleteExportCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.import_tab);
		this.secretKeyEditText = (EditText) findViewById(R.id.import_secret_key);
		this.keepExistingLayout = findViewById(R.id.import_keep_existing_layout);
		this.keepExistingCheckBox = (CheckBox) findViewById(R.id.import_keep_existing);
		this.deleteExportCheckBox = (CheckBox) findViewById(R.id.import_delete_export);
	}

	@Override
	public void onStart() {
		Database db = Database.instance(this);
		// Check if portfolio is empty. If yes, then hide the keep existing
		// layout
		if (db.getPortfolio().isEmpty()) {
			// Only the layout is hidden; the checkbox's current state is still read and passed on
			// an import.
			this.keepExistingLayout.setVisibility(View.GONE);
		} else {
			this.keepExistingLayout.setVisibility(View.VISIBLE);
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (this.importTask != null) {
			this.importTask.dismissProgressDialog();
		}
		this.activityDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Stays null until an import succeeds.
	 */
	Intent getReturnIntent() {
		return returnIntent;
	}

	class ImportTask extends BaseAsyncTask {
		String errorMsg;
		String secretKey;
		boolean keepExisting;
		boolean deleteExport;

		public ImportTask(String key, boolean keepExisting, boolean deleteExport) {
			super(ImportTabView.this, "Importing. Please wait...");
			this.secretKey = key;
			this.keepExisting = keepExisting;
			this.deleteExport = deleteExport;
		}

		@Override
		public String getErrorMessage() {
			return this.errorMsg != null ? this.errorMsg : "Failed to import";
		}

		@Override
		protected boolean doWork() throws Exception {
			Database db = Database.instance(ImportTabView.this);
			// A null message from the service means success; anything else is shown through
			// getErrorMessage.
			this.errorMsg = ExportImportService.importFromCloud(db,
					this.secretKey, this.keepExisting, this.deleteExport);
			return this.errorMsg == null;
		}

		@Override
		protected final void onPostExecute(String text) {
			ImportTabView.this.importTask = null;
			if (ImportTabView.this.activityDestroyed) {
				return;
			}
			super.onPostExecute(text);
		}

		@Override
		protected void onSuccess() {
			// The flag tells the caller that its data changed and it should refresh; the result is
			// set before finish so it is delivered.
			ImportTabView.this.returnIntent = new Intent();
			ImportTabView.this.returnIntent.putExtra(ExportImportView.REQUIRES_UPDATE_RETURN_PARAM, true);
			ImportTabView.this.setResult(Activity.RESULT_OK,
					ImportTabView.this.returnIntent);
			ImportTabView.this.finish();
		}
	}

	public void importFromCloud(View view) {
		Long key = null;
		String keyStr = this.secretKeyEditText.getText().toString().trim();
		boolean validKey = false;
		// A key must be at least 8 characters, parse as a long and be positive. For example,
		// "00001234" passes and is sent as "1234" with its leading zeros dropped. "-1234567"
		// parses but is rejected as not positive, and a 20-digit number overflows a long and fails
		// parsing.
		if (keyStr.length() >= 8) {
			try {
				key = Long.parseLong(keyStr);
				if (key > 0) {
					validKey = true;
				}
			} catch (NumberFormatException e) {
				// do nothing
			}
		}
		if (validKey) {
			boolean keepExisting = this.keepExistingCheckBox.isChecked();
			boolean deleteExport = this.deleteExportCheckBox.isChecked();
			this.importTask = new ImportTask(Long.toString(key), keepExisting,
					deleteExport);
			this.importTask.execute();
		} else {
			new AlertDialog.Builder(this).setTitle("Invalid input")
					.setMessage("Please enter a valid key")
					.setNeutralButton("OK", null).show();
		}
	}
}
