/*
 * Shows the state of cloud backup and cloud export, and lets the user start an export, delete it,
 * or send the portfolio as a spreadsheet. onStart reads the stored preferences to fill the status
 * labels, and showHideLastExport swaps between the export button and the key-plus-delete controls
 * depending on whether an export date is stored. Export and delete each run in an inner background
 * task whose field stays set until it finishes. onDestroy uses those fields to close open progress
 * dialogs, and sets a flag so a late result leaves the views alone.
 */
package au.com.drarerex.myfunds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.util.ExportExcelService;
import au.com.drarerex.myfunds.util.ExportImportService;
import au.com.drarerex.myfunds.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportTabView extends Activity {
	/**
	 * Includes milliseconds, so two spreadsheet exports made within the same second still get
	 * different cache file names.
	 */
	private static final String EXPORT_TO_EXCEL_FILE_NAME_DATE_FORMAT = "yyyy_MM_dd_HHmmssSSS";
	private ExportTask exportTask;
	private DeleteExportTask deleteExportTask;
	/**
	 * Set in onDestroy and checked by both tasks' onPostExecute, so a result that arrives after
	 * the activity is gone updates no views.
	 */
	private boolean activityDestroyed;
	private TextView backupStatusTextView;
	private TextView lastBackupTextView;
	private View exportLayout;
	private TextView lastExportTextView;
	private EditText secretKeyTextView;
	private View secretKeyLayout;
	private View deleteExportLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.export_tab);
		this.backupStatusTextView = (TextView) findViewById(R.id.backup_status);
		this.lastBackupTextView = (TextView) findViewById(R.id.last_backup);
		this.exportLayout = findViewById(R.id.export_layout);
		this.lastExportTextView = (TextView) findViewById(R.id.last_export);
		this.secretKeyLayout = findViewById(R.id.export_secret_key_layout);
		this.secretKeyTextView = (EditText) findViewById(R.id.export_secret_key);
		this.deleteExportLayout = findViewById(R.id.delete_export_layout);
	}

	@Override
	public void onStart() {
		Database db = Database.instance(this);
		Prefs prefs = new Prefs(db);
		String backupStatus;
		// A queued backup is reported even when a last backup date exists; "Up to date" only shows
		// when nothing is queued.
		if (prefs.isBackupQueued()) {
			backupStatus = "Queued";
		} else if (prefs.getLastBackupDate() != null) {
			backupStatus = "Up to date";
		} else {
			backupStatus = "Unknown";
		}
		Date lastBackup = prefs.getLastBackupDate();
		String lastBackupStr = lastBackup != null ? DateFormat
				.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
						lastBackup) : "Never";
		this.backupStatusTextView.setText("Backup status : " + backupStatus);
		this.lastBackupTextView.setText("Last backup : " + lastBackupStr);
		this.showHideLastExport();
		super.onStart();
	}

	private void showHideLastExport() {
		Database db = Database.instance(this);
		Prefs prefs = new Prefs(db);
		Date lastExport = prefs.getLastExportedDate();
		// A stored export date means a cloud export exists. The export button is hidden and the
		// date, the key needed to import it and the delete controls are shown. With no date, the
		// reverse holds.
		if (lastExport != null) {
			String lastExportStr = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT).format(lastExport);
			this.lastExportTextView.setText("Last exported : " + lastExportStr);
			this.secretKeyTextView.setText(prefs.getLastExportSecretKey());
			this.exportLayout.setVisibility(View.GONE);
			this.lastExportTextView.setVisibility(View.VISIBLE);
			this.secretKeyLayout.setVisibility(View.VISIBLE);
			this.deleteExportLayout.setVisibility(View.VISIBLE);
		} else {
			this.exportLayout.setVisibility(View.VISIBLE);
			this.lastExportTextView.setVisibility(View.GONE);
			this.secretKeyLayout.setVisibility(View.GONE);
			this.deleteExportLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Each task field is non-null only while its task is running, because onPostExecute clears
		// it.
		if (this.exportTask != null) {
			this.exportTask.dismissProgressDialog();
		}
		if (this.deleteExportTask != null) {
			this.deleteExportTask.dismissProgressDialog();
		}
		this.activityDestroyed = true;
		super.onDestroy();
	}

	class ExportTask extends BaseAsyncTask {
		public ExportTask() {
			super(ExportTabView.this, "Exporting. Please wait...");
		}

		String errorMsg;

		@Override
		public String getErrorMessage() {
			// Prefers the message from the export service and falls back to a generic text when
			// that message is null.
			return this.errorMsg != null ? this.errorMsg : "Failed to export";
		}

		@Override
		protected boolean doWork() throws Exception {
			Database db = Database.instance(ExportTabView.this);
			// The service reports failure by returning a message; null means the export succeeded.
			this.errorMsg = ExportImportService.exportToCloud(db);
			return this.errorMsg == null;
		}

		@Override
		protected final void onPostExecute(String text) {
			// Cleared before the destroyed check, so onDestroy never dismisses the dialog of a
			// task that has already finished.
			ExportTabView.this.exportTask = null;
			if (ExportTabView.this.activityDestroyed) {
				return;
			}
			super.onPostExecute(text);
		}

		@Override
		protected void onSuccess() {
			// Re-reads the preferences so the new export date and key replace the export button.
			ExportTabView.this.showHideLastExport();
		}
	}

	public void export(View view) {
		this.exportTask = new ExportTask();
		this.exportTask.execute();
	}

	class DeleteExportTask extends BaseAsyncTask {
		public DeleteExportTask() {
			super(ExportTabView.this, "Deleting. Please wait...");
		}

		String errorMsg;

		@Override
		public String getErrorMessage() {
			return this.errorMsg != null ? this.errorMsg : "Failed to delete";
		}

		@Override
		protected boolean doWork() throws Exception {
			Database db = Database.instance(ExportTabView.this);
			this.errorMsg = ExportImportService.deleteExport(db);
			return this.errorMsg == null;
		}

		@Override
		protected final void onPostExecute(String text) {
			ExportTabView.this.deleteExportTask = null;
			if (ExportTabView.this.activityDestroyed) {
				return;
			}
			super.onPostExecute(text);
		}

		/**
		 * Refreshes after a failure too, so the layout matches whatever export date the
		 * preferences hold after the attempt.
		 */
		@Override
		protected void onError() {
			ExportTabView.this.showHideLastExport();
		}

		@Override
		protected void onSuccess() {
			ExportTabView.this.showHideLastExport();
		}
	}

	public void deleteExport(View view) {
		this.deleteExportTask = new DeleteExportTask();
		this.deleteExportTask.execute();
	}

	public void exportExcel(View view) {
		// Runs on the calling thread with no progress dialog. Only an IOException is caught and
		// turned into an alert.
		try {
			Date now = new Date();
			String dateTimeStr = new SimpleDateFormat(
					EXPORT_TO_EXCEL_FILE_NAME_DATE_FORMAT, Locale.ENGLISH)
					.format(now);
			String fileName = "myfunds_export_" + dateTimeStr + ".xlsx";
			// The file name placed in the content URI below must match this cached file's name.
			File cachedFile = new File(this.getCacheDir(), fileName);
			Database db = Database.instance(this);
			ExportExcelService.exportToExcelFile(this, db.getPortfolio(),
					cachedFile);
			// Reuses the same instant as the file name, so the email subject and the attachment
			// name refer to one moment.
			String exportDateTime = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT).format(now);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			intent.putExtra(Intent.EXTRA_SUBJECT, "My Funds data export - "
					+ exportDateTime);
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"Attached file can be opened in any spreadsheet program such as Microsoft Excel, OpenOffice or Google Docs.");
			intent.putExtra(Intent.EXTRA_STREAM, Uri
					.parse("content://au.com.drarerex.myfunds.cached-file-provider/"
							+ fileName));
			this.startActivity(Intent.createChooser(intent,
					"Email yourself using"));
		} catch (IOException e) {
			new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("Could not export data to file")
					.setNeutralButton("OK", null).show();
		}
	}
}
