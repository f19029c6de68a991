/*
 * Spinner adapter that only restyles ArrayAdapter's rows: the closed view and each drop-down row
 * get the Gotham Book typeface from FontCache and 14sp text, while count, text and colours stay as
 * the base class sets them.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabevel.lunchkaki.helpers.FontCache;

import java.util.List;

public class SpinnerV3Adapter extends ArrayAdapter<String> {
    Typeface font;

    public SpinnerV3Adapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        font = FontCache.getTypeface("fonts/Gotham Book.ttf", super.getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the row layout given to the constructor having a TextView root.
        TextView v = (TextView) super.getView(position, convertView, parent);

        v.setTypeface(font);
        v.setTextSize(14f);

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);

        v.setTypeface(font);
        v.setTextSize(14f);

        return v;
    }
}
