package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font (keeping the textStyle given in XML).
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface style = getTypeface();
        setTypeface(FontCache.getTypeface("fonts/Gotham Book.ttf", context), style == null ? Typeface.NORMAL : style.getStyle());
    }
}
