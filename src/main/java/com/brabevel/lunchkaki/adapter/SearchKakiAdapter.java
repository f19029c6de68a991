package com.brabevel.lunchkaki.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the search list: each entry is one user as a JSON string (Users keys, distance,
 * same_interests and show_button), shown and offered as the last-minute list's rows are. The class
 * name stays its own, since AdapterDataSwitcher, Perkies and Requests match on it.
 */
public class SearchKakiAdapter extends LastMinLunchAdapter {

    public SearchKakiAdapter(Context context, ArrayList<String> data) {
        super(context, data);
    }
}
