package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brabevel.lunchkaki.R;

/**
 * Draws the outline of a circle, centred (over an avatar); by default the largest circle that fits.
 */
public class CircleOverlayView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mRadius;

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.border_form));
    }

    public void setBorderWidth(int px) {
        mPaint.setStrokeWidth(px);
        invalidate();
    }

    /** Takes a dimension resource id (callers pass R.dimen.*). */
    public void setRadius(int dimenId) {
        mRadius = getResources().getDimensionPixelSize(dimenId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = (mRadius > 0 ? mRadius : Math.min(cx, cy)) - mPaint.getStrokeWidth() / 2;
        canvas.drawCircle(cx, cy, radius, mPaint);
    }
}
