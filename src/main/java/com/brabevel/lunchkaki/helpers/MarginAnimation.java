/*
 * Animates a view's top margin from -originalHeight toward -targetHeight, sliding it inside a
 * LinearLayout with 15dp side margins.
 */
package com.brabevel.lunchkaki.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.brabevel.lunchkaki.activities.AbstractActivity;

public class MarginAnimation extends Animation {
    protected final View view;
    protected final int originalHeight;
    protected float perValue;
    protected String type;

    public MarginAnimation(View view, int originalHeight, int targetHeight, String type) {
        this.view = view;
        this.originalHeight = originalHeight;
        // perValue is the signed distance. For original 200 and target 0 it is -200, so at time
        // 0.5 the top margin is -(200 - 100) = -100, and at 1 it is 0.
        this.perValue = targetHeight - originalHeight;
        this.type = type;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // New params each frame replace the view's own, so any weight or bottom margin it had is
        // dropped.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(AbstractActivity.gif_self.convertDpToPx(15),-(int) (originalHeight + (perValue * interpolatedTime)), AbstractActivity.gif_self.convertDpToPx(15), 0);

        view.setLayoutParams(p);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
