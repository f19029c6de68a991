/*
 * Maps a list adapter to its backing row list, and to the source tag sent with a request, by
 * switching on the adapter's runtime class name. remove_item_from_data uses the first mapping,
 * with the adapter and position held as statics on AbstractActivity, to delete one row and refresh
 * the list. An adapter type not named in a switch yields null data or the default tag.
 */
package com.brabevel.lunchkaki.helpers;

import android.widget.BaseAdapter;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.adapter.BlockListAdapter;
import com.brabevel.lunchkaki.adapter.ChatBoxAdapter;
import com.brabevel.lunchkaki.adapter.ChatGroupAdapter;
import com.brabevel.lunchkaki.adapter.ChatsAdapter;
import com.brabevel.lunchkaki.adapter.LastMinLunchAdapter;
import com.brabevel.lunchkaki.adapter.PerkiesAdapter;
import com.brabevel.lunchkaki.adapter.RequestsAdapter;
import com.brabevel.lunchkaki.adapter.SearchKakiAdapter;

import java.util.ArrayList;

public class AdapterDataSwitcher {

	/**
	 * Matches the exact fully qualified class name, so a subclass of a listed adapter falls
	 * through and gets null. Each cast follows a name match, so it cannot fail. The adapter's own
	 * list reference is returned, so edits to it show in the adapter.
	 */
	public ArrayList<String> create(BaseAdapter adapter) {
		ArrayList<String> data = null;
		switch (adapter.getClass().getName()) {
			case "com.brabevel.lunchkaki.adapter.SearchKakiAdapter":
				SearchKakiAdapter searchKakiAdapter = (SearchKakiAdapter) adapter;
				data = searchKakiAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.RequestsAdapter":
				RequestsAdapter requestsAdapter = (RequestsAdapter) adapter;
				data = requestsAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.PerkiesAdapter":
				PerkiesAdapter perkiesAdapter = (PerkiesAdapter) adapter;
				data = perkiesAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.ChatBoxAdapter":
				ChatBoxAdapter chatBoxAdapter = (ChatBoxAdapter) adapter;
				data = chatBoxAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.ChatsAdapter":
				ChatsAdapter chatsAdapter = (ChatsAdapter) adapter;
				data = chatsAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.BlockListAdapter":
				BlockListAdapter blockListAdapter = (BlockListAdapter) adapter;
				data = blockListAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.LastMinLunchAdapter":
				LastMinLunchAdapter LastMinLunchAdapter = (LastMinLunchAdapter) adapter;
				data = LastMinLunchAdapter.data;
				break;
			case "com.brabevel.lunchkaki.adapter.ChatGroupAdapter":
				ChatGroupAdapter chatgroupAdapter = (ChatGroupAdapter) adapter;
				data = chatgroupAdapter.data;
				break;
		}
		return data;
	}
	
	/**
	 * SearchKakiAdapter gives "user_listing" and LastMinLunchAdapter gives "user_lastmin". Every
	 * other class, listed in create() or not, gets "user_food".
	 */
	public String get_request_send_from(BaseAdapter adapter) {
		String request_send_from = "user_food";
		switch (adapter.getClass().getName()) {
			case "com.brabevel.lunchkaki.adapter.SearchKakiAdapter":
				request_send_from = "user_listing";
				break;
			case "com.brabevel.lunchkaki.adapter.LastMinLunchAdapter":
				request_send_from = "user_lastmin";
				break;
		}
		return request_send_from;
	}

	/**
	 * Removes the row at AbstractActivity.adapter_position from the shared adapter's list and
	 * redraws it; -1 (a profile's user not in the list) removes none. Both statics must be set
	 * first, and the adapter must be one of the types handled by create(), otherwise data is null.
	 */
	public void remove_item_from_data() {
		// create() keeps no state, so any instance returns the same list reference. The removal
		// below therefore changes the adapter's own rows.
		ArrayList<String> data = new AdapterDataSwitcher().create(AbstractActivity.adapter);
		if (AbstractActivity.adapter_position >= 0)
			data.remove(AbstractActivity.adapter_position);
		// This runs even when nothing was removed, so the list redraws either way. It must come
		// after the removal so the view shows the shortened list.
		AbstractActivity.adapter.notifyDataSetChanged();
	}
}
