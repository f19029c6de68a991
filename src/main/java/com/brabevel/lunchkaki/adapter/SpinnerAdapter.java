/*
 * ArrayAdapter of strings for a Spinner that restyles each row the base class builds. The closed
 * view and the drop-down rows both get the cached Gotham Book typeface, 14sp text and the input
 * colour. Only the closed view is allowed to wrap onto several lines.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.helpers.FontCache;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
    Typeface font;

    public SpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        // Loaded once per adapter through FontCache and reused for every row.
        font = FontCache.getTypeface("fonts/Gotham Book.ttf", super.getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the layout passed as textViewResourceId to have a TextView root; super
        // reuses convertView when one is given.
        TextView v = (TextView) super.getView(position, convertView, parent);

        v.setTypeface(font);
        v.setSingleLine(false);
        v.setTextSize(14f);
        // The colour is looked up through the static activity reference, not through the adapter's
        // own context.
        v.setTextColor(AbstractActivity.gif_self.getResources().getColor(R.color.input));

        return v;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);

        v.setTypeface(font);
        v.setTextSize(14f);
        v.setTextColor(AbstractActivity.gif_self.getResources().getColor(R.color.input));

        return v;
    }
}
