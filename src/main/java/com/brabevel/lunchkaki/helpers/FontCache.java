/*
 * Caches typefaces by asset path, so each font file is loaded from assets once per process and the
 * same instance is shared by every caller.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    /**
     * synchronized, so two threads that miss at the same time cannot both load the font.
     */
    public static synchronized Typeface getTypeface(String assetPath, Context context) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, typeface);
        }
        return typeface;
    }
}
