/*
 * Builds its whole screen in code: a single text view, padded 24 pixels on each side, showing the
 * app name from resources and, on the next line, the build's version name.
 */
package au.com.drarerex.myfunds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(24, 24, 24, 24);
        text.setText(getString(R.string.app_name) + "\nVersion " + BuildConfig.VERSION_NAME);
        setContentView(text);
    }
}
