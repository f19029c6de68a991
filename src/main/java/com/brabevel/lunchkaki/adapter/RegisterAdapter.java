/*
 * Shows interest choices as a list of images, each from a resource id in data and labelled by the
 * same index in Constants.interest_data. Rows whose position is in checked get a mask and a check
 * image; GIF resources go to a GifImageView and others to a plain ImageView.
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

@SuppressWarnings("rawtypes")
public class RegisterAdapter extends BaseAdapter{

    private LayoutInflater  inflater = null;
    private Context         context;
    public ArrayList<Integer> data;
    /**
     * Raw list of positions; the int position is boxed to an Integer for contains().
     */
    public ArrayList checked;

    private GifAnimationDrawable gif;
    private TypedValue          value;

    /**
     * These view fields are overwritten on each getView, so they only hold the last bound row.
     */
    private ImageView       img_interest;
    private GifImageView    gif_interest;
    private TextView        interest_text;

    //constructor
    public RegisterAdapter(Context context, ArrayList<Integer> data, ArrayList checked) {
        this.context = context;
        this.data = data;
        this.checked = checked;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    //return to listview
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final View vi;
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_register, null);
        else
            vi = convertView;
        vi.setBackgroundResource(R.color.white);

        if (checked.contains(position)) {
            vi.findViewById(R.id.mask_checked).setVisibility(View.VISIBLE);
            vi.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
        } else {
            vi.findViewById(R.id.mask_checked).setVisibility(View.GONE);
            vi.findViewById(R.id.img_checked).setVisibility(View.GONE);
        }

        //Main UI of Listview
        //init the current ui for default value
        img_interest       = vi.findViewById(R.id.img_interest);
        gif_interest      = vi.findViewById(R.id.gif_interest);
        interest_text     = vi.findViewById(R.id.interest_text);

        // Both image views are hidden first so a recycled row shows only the one chosen below.
        img_interest.setVisibility(View.GONE);
        gif_interest.setVisibility(View.GONE);

        value = new TypedValue();
        // Resolves the resource to its file path; e.g. a path ending ".GIF" matches after
        // lowercasing and goes to the GIF view.
        context.getResources().getValue(data.get(position), value, true);
        if (value.string.toString().toLowerCase().endsWith(".gif")){
            //handle gif ui
            gif_interest.setVisibility(View.VISIBLE);
            gif_interest.setImageResource(data.get(position));
        }else{
            img_interest.setVisibility(View.VISIBLE);
            img_interest.setImageResource(data.get(position));
        }
        // Labels come from Constants.interest_data by position, so it must line up with data index
        // for index.
        interest_text.setText(Constants.interest_data.get(position));

        return vi;
    }
}
