/*
 * List adapter over drawable resource ids, each shown in a row_upfors row with a caption taken
 * from Constants.upfors_data at the same index. A row's caption uses the upfors_text colour when
 * its position is in the checked list, and black otherwise. On each bind, the drawable's file name
 * decides whether the image goes into the animated GifImageView or the plain ImageView.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.GifAnimationDrawable;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class UpforsAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    public ArrayList<Integer> data;
    /**
     * Positions to highlight; contains(position) boxes the int to an Integer, so only Integer
     * entries can match.
     */
    public ArrayList checked;
    private Context context;
    private TypedValue value;
    private GifAnimationDrawable gif;
    /**
     * These view fields hold only the row most recently bound.
     */
    private ImageView img_upfors;
    private GifImageView gif_upfors;
    private TextView upfors_text;

    public UpforsAdapter(Context self, ArrayList<Integer> d, ArrayList c) {
        context = self;
        data = d;
        checked = c;
        inflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.row_upfors, null);

        }

        vi.setBackgroundResource(R.color.white);
        img_upfors = (ImageView) vi.findViewById(R.id.img_upfors);
        gif_upfors = (GifImageView) vi.findViewById(R.id.gif_upfors);
        upfors_text = (TextView) vi.findViewById(R.id.upfors_text);

        // Both image views are hidden first, because a reused row may still show the other one
        // from its previous item.
        img_upfors.setVisibility(View.GONE);
        gif_upfors.setVisibility(View.GONE);

        if (checked.contains(position))
            upfors_text.setTextColor(context.getResources().getColor(R.color.upfors_text));
        else
            upfors_text.setTextColor(context.getResources().getColor(R.color.black));

        value = new TypedValue();

        // Resolve the resource's file name to choose between the GIF view and the plain image view
        context.getResources().getValue(data.get(position), value, true);

        // With resolveRefs true the TypedValue string holds the resource path:
        // res/drawable/wave.gif selects the GIF view, while res/drawable/cup.png selects the
        // ImageView.
        if (value.string.toString().toLowerCase().endsWith(".gif")) {
            gif_upfors.setVisibility(View.VISIBLE);
            gif_upfors.setImageResource(data.get(position));
        } else {
            img_upfors.setVisibility(View.VISIBLE);
            img_upfors.setImageResource(data.get(position));
        }

        // upfors_data must be index-aligned with data and at least as long.
        upfors_text.setText(Constants.upfors_data.get(position));

        return vi;
    }
}
