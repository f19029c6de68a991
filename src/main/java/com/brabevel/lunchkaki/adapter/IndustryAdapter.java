/*
 * Shows a list of industry names, each row with a mark shown when its position is in the checked
 * list. Both lists are held by reference, so a caller that edits them and refreshes the list sees
 * the change on the next getView.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;

import java.util.ArrayList;

public class IndustryAdapter extends BaseAdapter {

    private LayoutInflater         inflater = null;
    private Context                context;
    public  ArrayList<String>      data;
    /**
     * Raw list of row positions; contains() boxes the int position to an Integer, so it must hold
     * Integer values for marks to appear.
     */
    public  ArrayList              checked;

    public IndustryAdapter(Context context, ArrayList<String> data, ArrayList checked) {
        this.context = context;
        this.data = data;
        this.checked = checked;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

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
            vi = inflater.inflate(R.layout.row_industry, null);
        else
            vi = convertView;
        // A recycled row keeps its old mark, so both branches set its visibility.
        if (checked.contains(position)){
            vi.findViewById(R.id.mark).setVisibility(View.VISIBLE);
        }else{
            vi.findViewById(R.id.mark).setVisibility(View.GONE);
        }
        ((TextView) vi.findViewById(R.id.industry_name)).setText(data.get(position));
        vi.setBackgroundResource(R.color.white);
        return vi;
    }
}
