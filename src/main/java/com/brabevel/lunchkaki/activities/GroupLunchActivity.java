/*
 * Lists lunch groups fetched from the server. onCreate sets up the list with a GroupLunchAdapter,
 * wires the create/edit and refresh buttons, and starts getMoreAsked with 0; refresh_data clears
 * the rows and runs the same task again. getMoreAsked disables refresh while it loads and passes
 * the user JSON and that number to RequestTask.GetListGroup. It then formats each returned group's
 * expiry date, appends only groups not already listed, and shows an empty view only if no earlier
 * load returned groups. The static is_refresh flag makes onCreate start one extra refresh.
 */
package com.brabevel.lunchkaki.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.GroupLunchAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperListview;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupLunchActivity extends AbstractActivity {
	private GroupLunchAdapter mAdapter;
	private SuperListview mList;
	/**
	 * Stays 0 until a load returns at least one group, then becomes 1. An empty result shows the
	 * empty message only while it is still 0.
	 */
	private int loading_more = 0;
	private TextView empty_message;
	private RelativeLayout empty_view;
	private ImageView refresh_group_lunch;
	private JSONObject jsonuser;
	public static boolean is_refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		
		super.handleHeader(R.layout.layout_header_group_lunch);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_group_lunch);
		super.handleForMore();
		
		ArrayList<String> items = new ArrayList<String>();
		mAdapter = new GroupLunchAdapter(this, items);
		
		mList = ((SuperListview) findViewById(R.id.list));
		mList.setAdapter(mAdapter);
		refresh_group_lunch = (ImageView) findViewById(R.id.refresh_group_lunch);
		findViewById(R.id.create_group_lunch).setOnClickListener(
				onClickCreate);
		refresh_group_lunch.setOnClickListener(
				onClickRefresh);
		try {
			empty_message = (TextView) findViewById(R.id.empty_message);

			empty_view = (RelativeLayout) findViewById(R.id.empty_view);
			// have_my_group is compared as the string "true", not as a boolean.
			if (user.have_my_group.equals("true")) {
				((TextView) findViewById(R.id.create_group_lunch)).setText("Edit");
			}
			jsonuser = new JSONObject(user.myself);

			// Hidden while the first load runs; onPostExecute shows it again only for an empty
			// first result.
			empty_view.setVisibility(View.GONE);
			mList.showMoreProgress();
			new getMoreAsked().execute(0);
		} catch (Exception ex) {

		}
		// Starts a second load right after the one above, then clears the flag. Rows returned by
		// both loads are kept once because of the duplicate check in onPostExecute.
		if(is_refresh) {
			refresh_data();
			is_refresh=false;
		}
	}
	/**
	 * Clearing first means the reload starts again from 0 instead of appending to the old rows;
	 * the progress indicator stays until onPostExecute hides it.
	 */
	public void refresh_data() {
		try {
			mAdapter.data.clear();
			mAdapter.notifyDataSetChanged();
			mList.showMoreProgress();
			new getMoreAsked().execute(0);
		} catch (Exception ex) {

		}
	}
	/**
	 * onPreExecute passes false and onPostExecute passes true, so refresh taps are ignored while a
	 * load is running.
	 */
	public void allowClickRefresh(boolean allow) {
		refresh_group_lunch.setClickable(allow);
	}
	public View.OnClickListener onClickRefresh = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			refresh_data();
		}

	};
	public View.OnClickListener onClickCreate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Any unavailable value other than "none" blocks both creating and editing and
				// shows the invisible-mode message.
				if (jsonuser.getString("unavailable").equals("none")) {
					if (user.have_my_group.equals("true")) {
						((TextView) findViewById(R.id.create_group_lunch))
								.setText("Edit");

						// A user who already has a group loads it through HttpHelpers.getGroupInfo
						// instead of opening the create screen.
						new HttpHelpers.getGroupInfo().execute();
					} else {
						Intent toNewGroup = new Intent(self,
								GroupLunchCreateActivity.class);
						startActivity(toNewGroup);
					}
				} else {
					showPopup(self.getResources().getString(R.string.invisible_mode));
				}
			} catch (Exception ex) {

			}
		}

	};

	public class getMoreAsked extends
			AsyncTask<Integer, Void, JSONObject> {

		private int numberOfItems;

		@Override
		protected void onPreExecute() {
			allowClickRefresh(false);
		}

		@Override
		protected JSONObject doInBackground(Integer... params) {
			// Sent as a string; for example, 0 becomes "0".
			numberOfItems = params[0];
			try {
				return RequestTask.GetListGroup(self, new JSONObject(
						user.myself), numberOfItems + "");
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Any answer, failed or not, ends the spinner and allows a refresh, so a failed load
			// can be retried.
			mList.hideMoreProgress();
			allowClickRefresh(true);
			try {
				if (result.getInt("statusCode") != 200
						&& result.getInt("statusCode") != 201) {
					if (result.has("error")
							&& result.getString("error").length() > 0) {
						arr_messages.add(result.getString("error"));
						showAlert();
					}
				} else {
					JSONArray groups;

					groups = new JSONArray(result.getString("stringValue"));
					int groups_count = groups.length();
					try {
						for (int i = 0; i < groups_count; i++) {
							JSONObject group = groups.getJSONObject(i);
							group.put(
									"group_date",
									FormatDateTime
											.formatFullDateServerToClient_dd_MMM(group.getString("group_expired_date")));
							group.put(
									"group_time",
									FormatDateTime
											.formatFullDateServerToClient_HH_mm(group.getString("group_expired_date")));
							
							// only add groups that are not already listed
							boolean add = true;
							// Whole serialized objects are compared, so a group that differs in
							// any field from a listed row counts as new and is added beside it.
							for (int i_data = 0; i_data < mAdapter.data.size(); i_data++) {
								if (mAdapter.data.get(i_data).equals(
										group.toString())) {
									add = false;
									break;
								}
							}
							if (add == true) {
								mAdapter.data.add(group.toString());
							}
						}

						if (groups_count > 0) {
							loading_more = 1;
							adapter = mAdapter;
							mAdapter.notifyDataSetChanged();
							empty_view.setVisibility(View.GONE);
						} else {
							// Example: if the first load returns no groups, the empty message
							// appears; after a load with 3 groups, loading_more is 1, and later
							// empty results leave the list shown.
							if (loading_more == 0) {
								empty_message
										.setText(self
												.getString(R.string.no_group_available_yet));
								empty_view.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				// A null result (network or parse error in doInBackground) or an unreadable
				// list lands here.
				gif_self.showPopup(self.getString(R.string.please_try_again));
				ex.printStackTrace();
			}
		}
	}

}
