/*
 * Hosts export and import as two tabs, each an embedded child activity, with Export shown first.
 * When a child finishes, the import tab's return intent, if there is one, becomes this activity's
 * result, and the whole screen closes.
 */
package au.com.drarerex.myfunds;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TabHost;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class ExportImportView extends TabActivity {

	public static final String REQUIRES_UPDATE_RETURN_PARAM = "requires_update";

	public static final int EXPORT_IMPORT_REQUEST = 9901;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_import);
		TabHost tabHost = getTabHost();
		// Tab for Export
		Intent exportIntent = new Intent().setClass(this, ExportTabView.class);
		TabHost.TabSpec exportSpec = tabHost.newTabSpec("ExportTabView").setIndicator("Export")
				.setContent(exportIntent);
		tabHost.addTab(exportSpec);

		// Tab for Import
		Intent importIntent = new Intent().setClass(this, ImportTabView.class);
		TabHost.TabSpec importSpec = tabHost.newTabSpec("ImportTabView").setIndicator("Import")
				.setContent(importIntent);
		tabHost.addTab(importSpec);

		// set Export tab as default (zero based)
		tabHost.setCurrentTab(0);
		
		// On API 33 and up, back is routed through this callback, which finishes the host
		// directly.
		if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    finish();
                }
            });
        }
	}

	@Override
	public void finishFromChild(Activity child) {
		if (child instanceof ImportTabView) {
			ImportTabView activity = (ImportTabView) child;
			Intent intent = activity.getReturnIntent();
			if (intent != null) {
				setResult(RESULT_OK, intent);
			}
		}
		finish();
	}

}
