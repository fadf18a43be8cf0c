package au.com.drarerex.myfunds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PortfolioViewTest extends AppTest {

    @Test
    public void start() throws Exception {
        PortfolioView activity = Robolectric.buildActivity(PortfolioView.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        TextView label = activity.findViewById(R.id.portfolio_last_updated_date);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Updated "));
        assertEquals(0, activity.getListAdapter().getCount());
    }
}
