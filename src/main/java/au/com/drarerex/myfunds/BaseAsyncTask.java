package au.com.drarerex.myfunds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Framework for handling asynchronous task operation with a progress dialog
 * and proper handling when activity becomes invalid (finishing).
 */

public abstract class BaseAsyncTask extends AsyncTask<Void, Void, String> {

    private Activity activity;
    private String progressMessage;
    private ProgressDialog progressDialog;

    protected BaseAsyncTask(Activity activity) { this(activity, "Updating. Please wait..."); }

    protected BaseAsyncTask(Activity activity, String progressMessage) {
        this.activity = activity;
        this.progressMessage = progressMessage;
    }

    final protected void onPreExecute()
    {
        progressDialog = ProgressDialog.show(activity, "", progressMessage, true);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Subclasses may call this before onPreExecute has created the dialog, hence the null
        // check.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    final protected String doInBackground(Void... voids) {
        try {
            // A null result means success, so a false return and any thrown exception both become
            // getErrorMessage(); that must never return null, or a failure would run onSuccess.
            return doWork() ? null : getErrorMessage();
        } catch (Exception ex) {
            Log.e("myfunds", "Error performing background task", ex);
            return getErrorMessage();
        }
    }

    protected void onPostExecute(String text) {
        // The progress dialog is dismissed first; when the activity is finishing, neither callback
        // runs.
        dismissProgressDialog();
        if (activity.isFinishing()) return;
        if (text == null) onSuccess();
        else {
            onError();
            new AlertDialog.Builder(activity).setTitle("Error").setMessage(text).setNeutralButton("OK", null).show();
        }
    }

    /** Performs background task. */
    protected abstract boolean doWork() throws Exception;
    /** Gets error message. */
    protected abstract String getErrorMessage();
    /** Performs UI operation when background work is successful. */
    protected abstract void onSuccess();
    /** Performs UI operation when background work fails. */
    protected void onError() {
    }
}
