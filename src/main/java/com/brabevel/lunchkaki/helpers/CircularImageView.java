/*
 * Draws the image into an offscreen layer, keeps only the part inside a centred circle through a
 * DST_IN mask, then strokes an optional border ring inside the view's edge.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose drawable is cropped to a circle, with an optional border around it.
 */
public class CircularImageView extends ImageView {

    private final Paint mMask = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_IN keeps the already drawn image only where the mask circle is opaque.
        mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mBorder.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int colorValue) {
        mBorder.setColor(colorValue);
        invalidate();
    }

    public void setBorderWidth(int px) {
        mBorderWidth = px;
        mBorder.setStrokeWidth(px);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side: a 60×60 view gives 30.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        // The mask shrinks by the border width, so with a width of 2 the image ends at radius 28.
        canvas.drawCircle(cx, cy, radius - mBorderWidth, mMask);
        canvas.restoreToCount(layer);
        // Drawn after the restore, so the mask does not clip it; the stroke is centred at radius -
        // w/2, so a 2px ring spans radii 28 to 30.
        if (mBorderWidth > 0) canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorder);
    }
}
