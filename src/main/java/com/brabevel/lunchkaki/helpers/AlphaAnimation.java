package com.brabevel.lunchkaki.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fades a view's alpha linearly from startAlpha; perValue holds the total change. For example,
 * 0.2 to 1.0 gives 0.8, so halfway shows 0.6.
 */
public class AlphaAnimation extends Animation {

    protected final View view;
    protected final float startAlpha;
    protected float perValue;

    public AlphaAnimation(View view, float startVal, float endVal) {
        this.view = view;
        this.startAlpha = startVal;
        this.perValue = (endVal - startAlpha);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setAlpha(startAlpha + perValue * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
