/*
 * Spinner adapter that applies the cached Gotham Book typeface and 14sp text to the rows built by
 * ArrayAdapter, and hides the last list entry by reporting one fewer item than the list holds.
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

public class SpinnerV2Adapter extends ArrayAdapter<String> {
    Typeface font;

    public SpinnerV2Adapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        font = FontCache.getTypeface("fonts/Gotham Book.ttf", super.getContext());
    }

    @Override
    public int getCount() {
        // Both the closed view and the drop-down stop one short of the list, so a list of four
        // strings shows only indices 0 to 2.
        return super.getCount() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
