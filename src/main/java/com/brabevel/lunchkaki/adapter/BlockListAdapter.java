/*
 * Shows a list of blocked users whose rows are built from JSON strings held in data. getView
 * parses a row's string to fill the name, description and avatar, and shows or hides the unblock
 * button from its "show_button" flag. A long press flips that flag and writes the edited JSON back
 * into data, so a redrawn row keeps the new state. Tapping unblock records the row position in a
 * shared static field and starts the unblock request with the row's user_id.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockListAdapter extends BaseAdapter {
	public ArrayList<String> data;
	/**
	 * Static, so every instance shares one inflater, replaced by each new adapter.
	 */
	private static LayoutInflater inflater = null;
	public Context context;
	public BlockListAdapter(Context mContext, ArrayList<String> d) {
		context = mContext;
		data = d;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
		View vi = convertView;
		// Inflates a row only when no recycled view is given; reused rows are fully rebound below.
		if (convertView == null) vi = inflater.inflate(R.layout.row_block_list, null);
		try {
			vi.setBackgroundResource(R.color.white);
			// Each entry must be a JSON object string with display_name, description,
			// avatar_file_name, show_button and user_id; if a key is missing, the rest of the
			// binding is skipped and the row stays as inflated or recycled.
			JSONObject item = new JSONObject(data.get(position));
			((TextView) vi.findViewById(R.id.user_name)).setText(item.getString("display_name"));
			((TextView) vi.findViewById(R.id.user_description)).setText(item.getString("description").replaceAll("\n\n", "\n"));
			
			CircularImageView bmImage = (CircularImageView)vi.findViewById(R.id.img_avatar);
			// Tags the image view with the same file name the download is started with, and shows
			// the default avatar meanwhile.
			bmImage.setTag(item.getString("avatar_file_name"));
			bmImage.setImageResource(R.drawable.default_avatar);
			new ImageListDownloader(bmImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item.getString("avatar_file_name"));
			
			if (item.getString("show_button").equals("yes")) {
				((Button) vi.findViewById(R.id.unblock_button)).setVisibility(View.VISIBLE);
			} else {
				((Button) vi.findViewById(R.id.unblock_button)).setVisibility(View.GONE);
			}
			((LinearLayout) vi.findViewById(R.id.row_block)).setOnLongClickListener(longClickRowBlock(position));
			((Button) vi.findViewById(R.id.unblock_button)).setOnClickListener(clickUnBlock(position));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return vi;
	}
	/**
	 * The flag's new value is stored back into data because a rebind reads show_button from there
	 * again.
	 */
	public View.OnLongClickListener longClickRowBlock(final int position) {
        return new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
				try {
					JSONObject item = new JSONObject(data.get(position));
					if (item.getString("show_button").equals("yes")) {
						item.put("show_button","no");
						((Button) v.findViewById(R.id.unblock_button)).setVisibility(View.GONE);
					} else {
						item.put("show_button","yes");
						((Button) v.findViewById(R.id.unblock_button)).setVisibility(View.VISIBLE);
					}
					data.set(position, item.toString());
				} catch(JSONException e) {
					e.printStackTrace();
				}				
                return true;
            }
        };
    }
	
	public View.OnClickListener clickUnBlock(final int position) {
        return new View.OnClickListener() {
            public void onClick(View v) {
				try {
					 // Stored in a shared static field before the request starts, so other code
					 // can tell which row was unblocked.
					 AbstractActivity.adapter_position = position;
					 JSONObject item = new JSONObject(data.get(position));
					 new HttpHelpers.unblockUser().execute(item.getString("user_id"));
				} catch(JSONException e) {
					e.printStackTrace();
				}
            }
        };
    }
}
