/*
 * Watches its own measured height to tell when the soft keyboard opens or closes, and notifies
 * registered listeners. Each onMeasure keeps the largest height seen so far and compares the new
 * height to it. Only a change across the 80% threshold fires a callback, and isKeyboardShown stops
 * repeats while the state holds.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SoftKeyboardLsnedRelativeLayout extends FrameLayout {

    public SoftKeyboardLsnedRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public SoftKeyboardLsnedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardLsnedRelativeLayout(Context context) {
        super(context);
    }

    public interface SoftKeyboardLsner{
        public void onSoftKeyboardShow();
        public void onSoftKeyboardHide();
    }

    /**
     * Listeners are called in the order they were added; adding one twice makes it fire twice.
     */
    private List<SoftKeyboardLsner> lsners = new ArrayList<SoftKeyboardLsner>();

    private boolean isKeyboardShown = false;

    /**
     * Only ever grows, so it holds the tallest height measured; it stays zero until the first
     * measure with a nonzero height.
     */
    private float layoutMaxH = 0.0f;
    private final static float DETECT_ON_SIZE_PERCENT = 0.8f;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if(height > layoutMaxH){
            layoutMaxH = height;
        }
        if (layoutMaxH != 0.0f) {
            // The keyboard is considered shown when the height shrinks to 80% of the largest seen
            float currentPercentSize = ((float)height) / layoutMaxH;
            // E.g. with a largest height of 1920, a measure at 1000 gives about 0.52 and fires
            // show; a later 1920 gives 1.0 and fires hide.
            if (isKeyboardShown == false && currentPercentSize <= DETECT_ON_SIZE_PERCENT) {
                isKeyboardShown = true;
                for(SoftKeyboardLsner sl : lsners) {
                    sl.onSoftKeyboardShow();
                }
            } else if (isKeyboardShown == true && currentPercentSize > DETECT_ON_SIZE_PERCENT) {
                isKeyboardShown = false;
                for(SoftKeyboardLsner sl : lsners) {
                    sl.onSoftKeyboardHide();
                }
            }
        }
        // Listeners run before the normal FrameLayout measure of the children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void addSoftKeyboardLsner(SoftKeyboardLsner sl){
        lsners.add(sl);
    }

    public void removeSoftKeyboardLsner(SoftKeyboardLsner sl) {
        lsners.remove(sl);
    }

}
