/*
 * Draws a filled triangle that spans the whole view. setProfit chooses the direction and colour
 * and then asks for a redraw; until it is called with true, the arrow draws as a loss.
 */
package au.com.drarerex.myfunds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small triangle: green and pointing up for a gain, red and pointing down for a loss.
 */
public class Arrow extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * False by default, so a new arrow is red and points down.
     */
    private boolean profit;

    public Arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProfit(boolean profit) {
        this.profit = profit;
        // Without invalidate, the view would keep showing the old triangle until something else
        // redraws it.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        Path path = new Path();
        if (profit) {
            // The apex is at the top middle and the base runs along the bottom edge; in a 20 by 10
            // view the points are (10,0), (20,10) and (0,10).
            path.moveTo(w / 2, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
        } else {
            // Mirror image of the gain shape: the base runs along the top and the apex sits at the
            // bottom middle.
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w / 2, h);
        }
        path.close();
        paint.setColor(profit ? Color.rgb(0, 133, 0) : Color.rgb(200, 0, 0));
        canvas.drawPath(path, paint);
    }
}
