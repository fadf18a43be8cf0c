package au.com.drarerex.myfunds;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import au.com.drarerex.myfunds.db.Database;
import au.com.drarerex.myfunds.util.Prefs;
import au.com.drarerex.myfunds.util.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the real database copied from the asset for each test, the stand-in
 * server (stubs/SyncServer.java) started when nothing listens on port 443, and a way to let the
 * app's AsyncTasks finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static Process server;

    /** Runs every AsyncTask one at a time, as AsyncTask.execute does, and counts those not ended. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "test AsyncTask worker");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger unfinishedTasks = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        if (listening() || server != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/SyncServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/sync-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void countAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            unfinishedTasks.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    unfinishedTasks.decrementAndGet();
                }
            });
        });
    }

    /** Lets a task that the test left running end before the next test's database is made. */
    @After
    public void closeDatabase() throws InterruptedException {
        for (int i = 0; i < 3000 && unfinishedTasks.get() > 0; i++) Thread.sleep(10);
        Database.closeInstance();
    }

    protected static Database db() {
        return Database.instance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until no AsyncTask is left running and nothing is due on it. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (unfinishedTasks.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (unfinishedTasks.get() == 0) return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background work did not finish");
    }

    protected static Date date(String date) {
        return Utils.stringToDate(date);
    }

    /** Adds a transaction as the app's screens do; a null NAV is a SIP cheque not yet priced. */
    protected static void addTx(String schemeId, String name, String type, String amount, String nav, String date) {
        db().createTxForScheme(schemeId, new BigDecimal(amount), nav == null ? null : new BigDecimal(nav),
                date(date), name, type);
    }

    /** Marks the NAVs as updated now, so that a screen starts no update of its own. */
    protected static void updatedNow() {
        new Prefs(db()).setLastUpdatedDate(new Date());
    }

    /** The texts a list row shows, in order, joined by " | ". */
    protected static String rowText(ListActivity activity, int position) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getListAdapter().getView(position, null, activity.getListView()), texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
