/*
 * Shows the chat list. onCreate builds the shared screen layout, marks the chats footer tab, and
 * fills a ChatsAdapter from local chat data before attaching it to the list. getChats reads up to
 * 999 chat records, adds display fields to each JSON object, and appends its string form to the
 * adapter. Two static fields are shared with other screens: reload_chat_list makes onResume clear
 * and refill the list, and pending_delete_group_id hides one group row.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ChatsAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.OnMoreListener;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Users;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsActivity extends AbstractActivity implements OnMoreListener {
	private SuperListview mList;
	private ChatsAdapter mAdapter;
	/**
	 * Read and reset in onResume; when true, the list is rebuilt once from scratch and scrolled
	 * back to the top.
	 */
	public static boolean reload_chat_list = false;
	/**
	 * "0" means no group is hidden; any other value is compared with each group row's group_id,
	 * and a matching row is skipped.
	 */
	public static String pending_delete_group_id = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		
		super.setHeaderTitle(R.string.title_activity_chats);
		
		super.handleBody(R.layout.activity_chats);
		
		super.handleOnClickForLayoutMain();
		super.handleForMore();
		
		findViewById(R.id.btn_chats).setBackgroundResource(R.drawable.footer_chat_h);
		((TextView) findViewById(R.id.text_chats)).setTextColor(getResources().getColor(R.color.black));
		
		((TextView) findViewById(R.id.empty_message)).setText(R.string.no_chat_available_yet);
		
		ArrayList<String> items = new ArrayList<String>();
		mAdapter = new ChatsAdapter(this, items);
		
		// getChats reaches the adapter through the inherited adapter field, so this assignment
		// must come before the first getChats call.
		adapter = mAdapter;
		mList = ((SuperListview) this.findViewById(R.id.list));
		try {
			getChats();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mList.setAdapter(mAdapter);
		mList.setupMoreListener(this, 1);
		
	}
	
	@Override
	public void onResume() {
		try {
			adapter = mAdapter;
			if (reload_chat_list) {
				reload_chat_list = false;
				// getChats only appends, so clearing first keeps the reload from duplicating every
				// row.
				mAdapter.data.clear();
				getChats();
				mAdapter.notifyDataSetChanged();
				mList.getList().setSelection(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	@Override
	public void onMoreAsked(int numberOfItems, int numberBefore,
			int numberAfter) {
	}
	public void getChats() throws JSONException {
		ChatsAdapter mAdapter = (ChatsAdapter) adapter;
		Chats chat = new Chats(self);
		JSONArray chats = chat.getChatsWithLimit( 0,999);
		for (int i = 0; i < chats.length(); i++) {
			JSONObject object = chats.getJSONObject(i);
			// Example: with pending_delete_group_id "12", a group row whose group_id is "12" is
			// skipped, while group "7" is kept with an empty users value; one-to-one rows instead
			// get the user looked up by user_id.
			if (object.getString("is_group").equals("1")) {
				// skip the group that is waiting to be deleted
				if (pending_delete_group_id.equals("0")
						|| !pending_delete_group_id.equals(object.getString("group_id")))
					object.put("users", "");
				else
					continue;
			} else {
				object.put("users", new Users(gif_self)
						.getUserById(object.getString("user_id")));
			}
			// Both group_date and group_time come from the same group_expired_date string;
			// format_created_at comes from updated_at.
			object.put("group_date", FormatDateTime.formatFullDateServerToClient_dd_MMM(object
					.getString("group_expired_date")));
			object.put("group_time", FormatDateTime
					.formatFullDateServerToClient_HH_mm(object
							.getString("group_expired_date")));
			object.put("show_button", "no");
			object.put("format_created_at", FormatDateTime
					.formatAutoGetDateTimeNew(object.getString("updated_at")));
			mAdapter.data.add(object.toString());
		}
		
		// An empty result leaves the adapter untouched, so no redraw is requested.
		if (chats.length() > 0) {
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
