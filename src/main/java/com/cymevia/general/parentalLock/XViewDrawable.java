/*
 * Draws an X in a single paint colour across whatever bounds it is given, with rounded stroke ends
 * and a stroke width chosen from the screen size class. onBoundsChange caches the width and height
 * of the bounds, and draw uses them together with the top-left corner of the bounds.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class XViewDrawable extends Drawable {

    private int mHeight;
    private int mWidth;
    private Paint mXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDefaultColor;


    public XViewDrawable(Context context, int color) {
        this.mDefaultColor = color;
        init(context);
    }

    /**
     * Stroke width in pixels by screen size bucket: 8 for normal, 5 for small, large and xlarge,
     * and 9 for any other value, such as undefined.
     */
    private static int getStrokeSizeByScreenLayout(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return 5;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 8;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return 5;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 5;
            default:
                return 9;
        }
    }

    private void init(Context context) {
        mXPaint.setDither(true);

        // set up the X paint
        mXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Every setting from here on goes to the new paint created just above.
        mXPaint.setColor(mDefaultColor);
        mXPaint.setStrokeWidth(getStrokeSizeByScreenLayout(context));
        mXPaint.setStrokeCap(Paint.Cap.ROUND);
        mXPaint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the two diagonals, bottom-left to top-right and top-left to bottom-right, inside
        // the bounds. Bounds start empty, so nothing is drawn until onBoundsChange runs.
        Rect bounds = getBounds();
        canvas.drawLine(bounds.left, bounds.top + mHeight, bounds.left + mWidth, bounds.top, mXPaint);
        canvas.drawLine(bounds.left, bounds.top, bounds.left + mWidth, bounds.top + mHeight, mXPaint);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the two lines are painted and the rest of the
        // bounds stays see-through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Cached because draw uses these sizes: bounds from (10,10) to (50,40) give width 40 and
        // height 30, so the lines join (10,40) to (50,10) and (10,10) to (50,40).
        mWidth = bounds.width();
        mHeight = bounds.height();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go straight to the paint that draw uses.
        mXPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mXPaint.setColorFilter(colorFilter);
    }
}
