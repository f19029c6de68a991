package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's font (keeping the textStyle given in XML).
 */
public class CustomFontEditText extends EditText {

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface style = getTypeface();
        setTypeface(FontCache.getTypeface("fonts/Gotham Book.ttf", context), style == null ? Typeface.NORMAL : style.getStyle());
    }
}
