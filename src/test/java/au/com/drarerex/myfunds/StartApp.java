package au.com.drarerex.myfunds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what its first screen shows. Not part of the
 * test run: the README's start command runs it alone.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PortfolioView activity = Robolectric.buildActivity(PortfolioView.class, launcher).setup().get();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen: " + activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.portfolio_last_updated_date)).getText());
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            System.out.println(rowText(activity, i));
        }
    }
}
