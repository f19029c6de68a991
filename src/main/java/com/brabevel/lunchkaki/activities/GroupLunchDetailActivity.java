/*
 * Reads one group lunch's JSON from the launching intent and fills the detail screen: the header
 * title, the date and time from group_expired_date, a row of circular avatars and a blurred cover.
 * Each avatar starts on the default image and is replaced by an ImageDownloader task on the
 * thread-pool executor, so the downloads run in parallel. Tapping an avatar goes through
 * clickAvatar, which opens the member's profile from the local Users store or fetches the member
 * first. A JSON or lookup failure is printed, and the screen keeps whatever was filled in before
 * it.
 */
package com.brabevel.lunchkaki.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.brabevel.lunchkaki.helpers.ImageDownloaderWithBlur;
import com.brabevel.lunchkaki.models.Users;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one group lunch of GroupLunchActivity's list, passed as the row's JSON in the
 * "group_detail" extra: title, date and time, and the members' avatars (the host's first).
 */
public class GroupLunchDetailActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_no_bottom);
		super.handleBody(R.layout.activity_group_lunch_detail);
		ActivityHistoryManager.addNewActivity(this);

		try {
			// A group_detail that is not valid JSON lands in the catch below, leaving every view
			// as the layout draws it.
			JSONObject group = new JSONObject(getIntent().getStringExtra("group_detail"));
			super.setHeaderTitleByString(group.getString("group_title"));
			((TextView) findViewById(R.id.group_date)).setText(FormatDateTime.formatFullDateServerToClient_dd_MMM(group.getString("group_expired_date")));
			((TextView) findViewById(R.id.group_time)).setText(FormatDateTime.formatFullDateServerToClient_HH_mm(group.getString("group_expired_date")));

			// group_avatars and group_ids line up by index; an empty avatar is an open slot.
			JSONArray group_avatars = new JSONArray(group.getString("group_avatars"));
			JSONArray group_ids = new JSONArray(group.getString("group_ids"));
			LinearLayout list_avatar = (LinearLayout) findViewById(R.id.list_avatar);
			// Each avatar is a 60dp square with a 10dp gap on its right; all avatars share this
			// one params object.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(convertDpToPx(60), convertDpToPx(60));
			layoutParams.setMargins(0, 0, convertDpToPx(10), 0);
			// Counts only filled slots: avatars ["a", "", "b"] give two images and "MEMBERS (2)".
			int members = 0;
			for (int i = 0; i < group_avatars.length(); i++) {
				if (group_avatars.getString(i).equals("")) continue;
				CircularImageView img = new CircularImageView(this);
				img.setLayoutParams(layoutParams);
				img.setImageResource(R.drawable.default_avatar);
				// Index 0 is the host and gets a yellow 2dp border, the others a 1dp border_form
				// one; the test is on i, so when slot 0 is empty no avatar gets the host border.
				img.setBorderColor(getResources().getColor(i == 0 ? R.color.yellow : R.color.border_form));
				img.setBorderWidth(convertDpToPx(i == 0 ? 2 : 1));
				new ImageDownloader(img).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group_avatars.getString(i));
				// group_ids is read at the same index; if it is shorter than group_avatars,
				// getString throws and the catch ends the loop, so the remaining avatars, the
				// member count and the cover are not set.
				img.setOnClickListener(clickAvatar(group_ids.getString(i)));
				list_avatar.addView(img);
				members++;
			}
			((TextView) findViewById(R.id.members)).setText("MEMBERS (" + members + ")");

			// The host's avatar, blurred, is the cover.
			new ImageDownloaderWithBlur((ImageView) findViewById(R.id.group_cover)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group_avatars.getString(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A member not stored locally is fetched first, and the profile opens with is_group_detail set
	 * either way.
	 */
	public View.OnClickListener clickAvatar(final String user_id) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// getUserById looks the member up in local storage; null means the member is
					// not stored.
					JSONObject member = new Users(self).getUserById(user_id);
					if (member == null) {
						// The static flag is set before the request starts, so it is already set
						// by the time the fetched result is handled.
						PerkiesUserDetailsActivity.is_group_detail = true;
						new HttpHelpers.getUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user_id);
					} else {
						// A stored member opens straight away, with no request.
						ClickFunction.executeUserDetailForGroupDetail(self, member, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
}
