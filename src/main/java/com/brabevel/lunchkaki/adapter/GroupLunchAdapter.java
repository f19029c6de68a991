/*
 * Binds group-lunch rows, each a JSON object string, to row_group_lunch views showing a title,
 * date, time and six fixed avatar slots found by the ids in Constants.avatar_id_data. Each visible
 * slot either shows a member avatar that opens that member's details or acts as a join button for
 * the group. Tapping the group detail area opens GroupLunchDetailActivity with the row string as
 * an Intent extra. clickAvatar uses the local Users store when it holds the member and otherwise
 * fetches that user's info in the background.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.GroupLunchDetailActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;
import com.brabevel.lunchkaki.models.Users;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupLunchAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<String> data;
    /**
     * Shared by every instance of this class; each constructor replaces it.
     */
    private static LayoutInflater inflater = null;

    public GroupLunchAdapter(Context a, ArrayList<String> d) {
        context = a;
        data = d;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The id is just the position.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_group_lunch, null);

        try {
            ((LinearLayout) vi.findViewById(R.id.group_detail)).setClickable(true);
            ((LinearLayout) vi.findViewById(R.id.group_detail)).setOnClickListener(clickRowGroupLunch(position));
            // The click listener is bound before parsing, so even a row that fails to parse still
            // opens its detail screen.
            JSONObject row = new JSONObject(data.get(position));
            ((TextView) vi.findViewById(R.id.group_name)).setText(row.getString("group_title"));
            ((TextView) vi.findViewById(R.id.group_date)).setText(row.getString("group_date"));
            ((TextView) vi.findViewById(R.id.group_time)).setText(row.getString("group_time"));

            LinearLayout list_avatars = (LinearLayout) vi.findViewById(R.id.list_avatar);

            // Slot side in pixels, for example a 1080 px screen with convertDpToPx(150) returning
            // 450 gives (1080 - 450) / 6 = 105 px.
            int width = (AbstractActivity.gif_self.getWidthScreen() - AbstractActivity.gif_self.convertDpToPx(150))/6;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
            // The top margin equals the slot side, and the right margin is 2 dp rounded to pixels,
            // which is 6 px at density 3.
            layoutParams.setMargins(0, width, Math.round(2 * context.getResources().getDisplayMetrics().density), 0);
            CircularImageView img;
            String avatar = "";
            JSONArray group_avatars = new JSONArray(row.getString("group_avatars"));
            // group_ids is index-aligned with group_avatars; clickAvatar reads the id at the same
            // x as the avatar.
            JSONArray group_ids = new JSONArray(row.getString("group_ids"));

            // All six slots are visited so that unused ones are hidden; Constants.avatar_id_data
            // must have at least six ids, and all of them must exist in the layout.
            for (int x = 0; x < 6; x++) {
                img = (CircularImageView) list_avatars.findViewById(Constants.avatar_id_data.get(x));
                // group_members + 1 slots are shown, for example "3" makes slots 0 to 3 visible
                // and 4 and 5 gone; a non-numeric value throws and ends the bind through the catch
                // below.
                if (x < Integer.parseInt(row.getString("group_members")) + 1) {
                    // The plus icon stays as the image unless a download replaces it.
                    img.setImageResource(R.drawable.group_plus_icon);
                    img.setLayoutParams(layoutParams);
                    img.setBorderColor(context.getResources().getColor(R.color.border_form));
                    img.setBorderWidth(AbstractActivity.gif_self.convertDpToPx(1));

                    // The first slot (group host) is drawn larger with a yellow border
                    if (x == 0) {
                        // The host slot is 10 dp wider than the others; its top margin, width -
                        // 20, is in raw pixels, not dp.
                        int bg_width = AbstractActivity.gif_self.convertDpToPx(10) + width;
                        LinearLayout.LayoutParams layoutParams_yellow = new LinearLayout.LayoutParams(bg_width, bg_width);
                        layoutParams_yellow.setMargins(0, width - 20, AbstractActivity.gif_self.convertDpToPx(4), 0);

                        img.setBorderColor(context.getResources().getColor(R.color.yellow));
                        img.setBorderWidth(AbstractActivity.gif_self.convertDpToPx(2));
                        img.setLayoutParams(layoutParams_yellow);
                    }

                    // Slots beyond the avatar list get an empty avatar and become join buttons.
                    if (x < group_avatars.length()) {
                        avatar = group_avatars.getString(x);
                    } else {
                        avatar = "";
                    }
                    img.setClickable(true);
                    if (avatar.equals("")) {
                        img.setOnClickListener(joinGroup(row.getString("group_id")));
                    } else {
                        // Slots 0 to 4 with an avatar show the member.
                        if (x < 5) {
                            img.setTag(avatar);
                            new ImageListDownloader(img).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatar);
                            img.setOnClickListener(clickAvatar(group_ids.getString(x)));
                        } else {
                            // The sixth slot shows its member only when both counts are 5 or
                            // group_members is not above group_current_members; for example, 5
                            // members with 4 current makes it a join button.
                            if ((((Integer.parseInt(row.getString("group_current_members")) == 5) && (Integer.parseInt(row.getString("group_members")) == 5))) || (Integer.parseInt(row.getString("group_members")) <= Integer.parseInt(row.getString("group_current_members")))) {
                                img.setTag(avatar);
                                new ImageListDownloader(img).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatar);
                                img.setOnClickListener(clickAvatar(group_ids.getString(x)));
                            } else {
                                img.setOnClickListener(joinGroup(row.getString("group_id")));
                            }
                        }
                    }

                    img.setVisibility(View.VISIBLE);
                } else {
                    // Hidden slots keep their old image and listener, but the GONE view cannot be
                    // tapped.
                    img.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set outside the try, so it is applied even when the bind fails.
        vi.setBackgroundResource(R.color.white);

        return vi;
    }

    /**
     * The row is parsed and serialized again, and the result is passed as the "group_detail"
     * extra.
     */
    public View.OnClickListener clickRowGroupLunch(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject row = new JSONObject(data.get(position));
                    Intent i = new Intent(context ,GroupLunchDetailActivity.class);
                    i.putExtra("group_detail", row.toString());
                    context.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends a join request carrying only the group_id.
     */
    public View.OnClickListener joinGroup(final String group_id) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jResult = new JSONObject();
                    jResult.put("group_id", group_id);
                    new HttpHelpers.joinGroup().execute(jResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    public View.OnClickListener clickAvatar(final String user_id){
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A user missing from the local store is fetched by id, with the flag set
					// before the request starts; a stored user is looked up again and opened
					// directly with actions disabled.
					if (new Users(AbstractActivity.gif_self).getUserById(user_id) == null) {
						PerkiesUserDetailsActivity.is_group_lunch_detail = true;
						new HttpHelpers.getUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user_id);
					} else {
						ClickFunction.executeUserDetailOfGroupLunchDetail(context, new Users(AbstractActivity.gif_self).getUserById(user_id), false, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
    }
}
