/*
 * A TextureView that sizes itself to a requested width-to-height ratio, using the largest such
 * rectangle that fits inside the space its parent offers. setAspectRatio stores the ratio and
 * requests a layout pass, and onMeasure applies it. A ratio with a zero side keeps the size the
 * parent offers.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    private int mRatioHeight = 0;
    private int mRatioWidth = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(
            Context context,
            AttributeSet attrs,
            int defStyle
    ) {
        super(context, attrs, defStyle);
    }

    /**
     * Throws for negative sizes. Repeating the current ratio returns early, so no extra layout
     * pass runs.
     */
    public void setAspectRatio(int width, int height) {
        if ((width < 0) || (height < 0)) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        if (this.mRatioWidth == width && this.mRatioHeight == height) {
            return;
        }
        this.mRatioWidth = width;
        this.mRatioHeight = height;

        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, but its result is always replaced by the
        // setMeasuredDimension calls below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if ((0 == this.mRatioWidth) || (0 == this.mRatioHeight)) {
            this.setMeasuredDimension(width, height);
            return;
        }
        // Width is the limiting side. For example, 4:3 in 1080 by 1920 gives 1080 < 2560, so the
        // width stays 1080 and the height becomes 3*1080/4 = 810, with integer division
        // truncating.
        if (width < height * this.mRatioWidth / this.mRatioHeight) {
            this.setMeasuredDimension(width, this.mRatioHeight * width / this.mRatioWidth);
        } else {
            // Height is the limiting side. For example, 4:3 in 2000 by 900 gives a width of
            // 4*900/3 = 1200.
            this.setMeasuredDimension(this.mRatioWidth * height / this.mRatioHeight, height);
        }
    }

}
