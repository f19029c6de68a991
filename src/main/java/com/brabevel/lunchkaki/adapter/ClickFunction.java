/*
 * Static click helpers shared by list adapters. The listener factories capture a position and a
 * row's JSON string, and the execute methods turn these into a background HTTP request or a switch
 * to PerkiesUserDetailsActivity. Data reaches the detail screen through static fields on
 * PerkiesUserDetailsActivity set just before openActivity, and the selected row is recorded in
 * AbstractActivity.adapter_position. can_send is process-wide state that limits how often perkies
 * can be sent.
 */
package com.brabevel.lunchkaki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.HttpHelpers;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClickFunction {
	/**
	 * Shared by all callers; only the delayed runnable in executeClickPerkie sets it back to true.
	 */
	public static boolean can_send = true;
	/**
	 * users is the row's full JSON string, but only its user_id is sent.
	 */
	public static View.OnClickListener clickBlock(final int position, final String users) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickFunction.executeBlockUser(position, users);
			}
		};
	}
	
	public static void executeBlockUser(int position, String users) {
		try {
			AbstractActivity.adapter_position = position;
			JSONObject row = new JSONObject(users);
			new HttpHelpers.blockUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, row.getString("user_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static View.OnClickListener clickPerkie(final int position, final String users, final String execute_type) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickFunction.executeClickPerkie(position, users, execute_type);
			}
		};
	}
	
	public static void executeClickPerkie(int position, String users, String execute_type) {
		try {
			// AbstractActivity.user.myself is the current user as a JSON string; "four_hours" or
			// "forever" in "unavailable" blocks sending, and any other value lets it proceed.
			JSONObject unavailable_row = new JSONObject(AbstractActivity.user.myself);
			boolean unavailable = false;
			if (unavailable_row.getString("unavailable").equals("four_hours") || unavailable_row.getString("unavailable").equals("forever")) {
				unavailable = true;
			}
			if (unavailable) {
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(AbstractActivity.gif_self);
		        alertDialog.setMessage(R.string.invisible_mode);
		        // The OK button has no action of its own; the dialog simply closes.
		        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            }
		        });
		        alertDialog.show();
			} else {
				// While a send is pending, further taps return silently with no message.
				if (!can_send) {
					return;
				}
				// Throttle perkie sending to one request every 5 seconds
				can_send = false;
				// A Handler created with no arguments needs a Looper on the calling thread, so
				// this must run on a looper thread such as the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
		             public void run() {
		            	 can_send = true;
		             }
		        }, 5000);

				// can_send is already false at this point, so if parsing users fails, sending
				// stays blocked for the full 5 seconds.
				AbstractActivity.adapter_position = position;
				JSONObject row = new JSONObject(users);
				
				JSONObject jResult = new JSONObject();
		        jResult.put("function", "send_perkie");
		        jResult.put("perkie_type", execute_type);
		        jResult.put("receiver_id", row.getString("user_id"));
		        new HttpHelpers.sendPerkie().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static View.OnClickListener clickUserDetail(final Context context, final int position, final boolean allow_action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ClickFunction.executeUserDetail(context, position, allow_action);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * The position must index the list that AdapterDataSwitcher returns for
	 * AbstractActivity.adapter; a null list means nothing happens.
	 */
	public static void executeUserDetail(Context context, int position, boolean allow_action) throws Exception {
		ArrayList<String> data = new AdapterDataSwitcher().create(AbstractActivity.adapter);
		if (data != null) {
			AbstractActivity.adapter_position = position;
			JSONObject row = new JSONObject(data.get(position));
			executeUserDetailWithoutPosition(context, row, allow_action);
		}
	}
	
	public static void executeUserDetailWithoutPosition(Context context, JSONObject row, boolean allow_action) throws Exception {
		// distance is set only when present, otherwise the static field keeps its previous value.
		if (row.has("distance")) {
			PerkiesUserDetailsActivity.distance = row.getString("distance");
		}
		PerkiesUserDetailsActivity.json_user = row;
		PerkiesUserDetailsActivity.allow_action = allow_action;

		AbstractActivity.gif_self.openActivity(context, PerkiesUserDetailsActivity.class);
	}
	
	/**
	 * Leaves distance untouched and marks whether the detail screen was opened from a chat.
	 */
	public static void executeUserDetailOfGroupLunchDetail(Context context, JSONObject row, boolean allow_action, boolean is_from_chat) {
		PerkiesUserDetailsActivity.is_from_chat = is_from_chat;
		PerkiesUserDetailsActivity.json_user = row;
		PerkiesUserDetailsActivity.allow_action = allow_action;
		AbstractActivity.gif_self.openActivity(context, PerkiesUserDetailsActivity.class);
	}
	
	public static void executeUserDetailForGroupDetail(Context context, JSONObject row, boolean is_group_detail) throws Exception {
		if (row.has("distance")) {
			PerkiesUserDetailsActivity.distance = row.getString("distance");
		}

		PerkiesUserDetailsActivity.json_user = row;
		PerkiesUserDetailsActivity.is_group_detail = is_group_detail;
		AbstractActivity.gif_self.openActivity(context, PerkiesUserDetailsActivity.class);
	}
	
	public static void executeUserDetailForProfile(Context context, JSONObject row, boolean allow_action, boolean is_profile) {
		PerkiesUserDetailsActivity.json_user = row;
		PerkiesUserDetailsActivity.allow_action = allow_action;
		PerkiesUserDetailsActivity.is_profile = is_profile;
		
		AbstractActivity.gif_self.openActivity(context, PerkiesUserDetailsActivity.class);
	}
	
	/**
	 * Does not open the screen itself; it sets the flags and then requests the user's info by
	 * user_id in the background.
	 */
	public static void executeUserDetailForMonkaki(Context context, JSONObject row, boolean allow_action, boolean is_monkaki) throws Exception {
		PerkiesUserDetailsActivity.json_user = row;
		PerkiesUserDetailsActivity.allow_action = allow_action;
		PerkiesUserDetailsActivity.is_monkaki = is_monkaki;

		new HttpHelpers.getUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, row.getString("user_id"));
	}
}
