/*
 * Turns a group chat's messages, each held in data as a JSON string, into list rows, and handles
 * deleting and copying them. A sender_id of "1" marks a system notice, which is drawn as a
 * centred, full-width grey bubble with no name, time or delete box. The current user's messages
 * sit on the right with a left delete box. Other members' messages sit on the left with a right
 * delete box and a coloured name. Rows are recycled, so each branch resets the visibility,
 * alignment rules and width that the other branch changes. The delete listener removes the row
 * from the shared AbstractActivity.adapter and rewrites the stored chat summary.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroupAdapter extends BaseAdapter {
	public Context context;
	/**
	 * Each entry is a JSON string with sender_id, conversation, and for member messages
	 * sender_name, timing_send, message_id and chat_id; the caller's list is kept by reference, so
	 * removals here change it.
	 */
	public ArrayList<String> data;
	/**
	 * Static, so every construction replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;
	private AbstractActivity self;
	/**
	 * Parsed once from AbstractActivity.user.myself; if parsing fails it stays null and the
	 * own-message check in getView throws into its catch.
	 */
	private JSONObject jsonuser;
	/**
	 * Name colours, picked by the sender's index in the group's group_ids array.
	 */
	private ArrayList<String> colors = new ArrayList<String>(Arrays.asList("#3366FF", "#FF9900", "#CC0000", "#009900", "#CC00FF", "#FF0066", "#00FFFF", "#3da185", "#7bdbd9", "#234573", "#f28220", "#522449", "#333870", "#7dc15c", "#4daddd", "#3774b5", "#cb4175", "#6c83c7", "#60b469", "#be5c83", "#3d6540", "#294664", "#61366c", "#3b3c36", "#31b8a7", "#881f3d", "#d65470", "#679ddd", "#fb754f", "#a57545", "#75b7ad", "#73c0ee", "#dd7dab", "#87383e", "#d63638", "#92a35c", "#98822d", "#d13a31", "#3da185", "#7bdbd9", "#234573", "#f28220", "#522449", "#333870", "#7dc15c", "#4daddd", "#3774b5", "#cb4175", "#6c83c7", "#60b469", "#be5c83", "#3d6540", "#294664", "#61366c", "#3b3c36", "#31b8a7", "#881f3d", "#d65470", "#679ddd", "#fb754f", "#a57545", "#75b7ad", "#73c0ee", "#dd7dab", "#87383e", "#d63638", "#92a35c", "#98822d", "#d13a31"));
	
	public ChatGroupAdapter(Context context, ArrayList<String> src) {
        this.context = context;
        this.data = src;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	 	try {
   	 		jsonuser = new JSONObject(AbstractActivity.user.myself); 
   	 	} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Only a fresh row is inflated; a recycled one still has the previous message's settings
		// until a branch below overwrites them.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row_chat_group, null);
		}
		
		try {

		    String obj		= data.get(position);	 
			JSONObject objs = new JSONObject(obj);

			if(objs.getString("sender_id").equals("1")) {
				vi.findViewById(R.id.right_delete_box).setVisibility(View.GONE);
				vi.findViewById(R.id.left_delete_box).setVisibility(View.GONE);
				vi.findViewById(R.id.message_time).setVisibility(View.GONE);
				vi.findViewById(R.id.chat_name_text).setVisibility(View.GONE);
				
				//show status system coming message here
				TextView convo 					= (TextView) vi.findViewById(R.id.chat_text);
				convo.setText(objs.getString("conversation"));
				LinearLayout row_box			= ((LinearLayout) vi.findViewById(R.id.row_box));
				LinearLayout chat_box 			= ((LinearLayout) vi.findViewById(R.id.chat_box));
				
				RelativeLayout.LayoutParams chat_box_params	= (RelativeLayout.LayoutParams) chat_box.getLayoutParams();
				// A rule value of 0 removes ALIGN_PARENT_RIGHT, which a recycled own-message row
				// may still carry, before the bubble is centred.
				chat_box_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				chat_box_params.addRule(RelativeLayout.CENTER_IN_PARENT);
				// The margins replace the member-row margins completely: 0 on three sides and 10dp
				// below.
				chat_box_params.setMargins(0, 0, 0, AbstractActivity.gif_self.convertDpToPx(10));
				
				row_box.setBackgroundResource(R.drawable.bg_button_deactive);				
				row_box.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
			    
				convo.setGravity(Gravity.CENTER_HORIZONTAL);
				
				chat_box.setLayoutParams(chat_box_params);
				chat_box.setLongClickable(true);
				chat_box.setOnLongClickListener(longClickMessage(position));
				
			} else {		
			
				vi.findViewById(R.id.message_time).setVisibility(View.VISIBLE);
				vi.findViewById(R.id.chat_name_text).setVisibility(View.VISIBLE);
				
				// The group record is read from the local Chats store on every bind, using the
				// static ChatGroupActivity.group_id.
				JSONObject group = new Chats(AbstractActivity.gif_self).getChatGroupById(ChatGroupActivity.group_id);
				JSONArray GroupIds = new JSONArray(group.getString("group_ids"));
				
				String str_color = "";
				// Example: group_ids ["12","7","30"] and sender "7" matches at i=1, giving
				// colors.get(1) = "#FF9900"; the array element is compared as an object with the
				// sender_id string.
				for (int i=0;i<GroupIds.length();i++){
					if(GroupIds.get(i).equals(objs.getString("sender_id"))) {
						str_color = colors.get(i);
						break;
					}
				}
				// A sender missing from group_ids gets the colour just past the members, e.g.
				// three members give colors.get(3) = "#009900".
				if(str_color == "") {
					str_color = colors.get(GroupIds.length());
				}
				
				LinearLayout right_delete_box = ((LinearLayout) vi.findViewById(R.id.right_delete_box));
				LinearLayout left_delete_box = ((LinearLayout) vi.findViewById(R.id.left_delete_box));
				LinearLayout row_box = ((LinearLayout) vi.findViewById(R.id.row_box));
				LinearLayout chat_box = ((LinearLayout) vi.findViewById(R.id.chat_box));				
				RelativeLayout.LayoutParams chat_box_lp = (RelativeLayout.LayoutParams) chat_box.getLayoutParams();
				
				// Clears the centring a recycled system row left behind.
				chat_box_lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				// A recycled system row also left the bubble at full width; the layout's width comes back.
				row_box.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				// Margins are dp scaled by screen density, e.g. at density 2.0 these are 200, 10
				// and 20 px.
				int right_margin = Math.round(100 * context.getResources().getDisplayMetrics().density);
				int top_margin = Math.round(5 * context.getResources().getDisplayMetrics().density);
				int left_left_margin = Math.round(10 * context.getResources().getDisplayMetrics().density);
								
				if(objs.getString("sender_id").equals(jsonuser.getString("user_id"))) {
					
					// setMargins takes left, top, right, bottom, so the wide gap is on the side
					// away from the bubble: 100dp on the left here and on the right for other
					// senders.
					chat_box_lp.setMargins(right_margin, top_margin, left_left_margin, top_margin);
					chat_box_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);					
					row_box.setBackgroundResource(R.drawable.bg_chat_box);
				    
					right_delete_box.setVisibility(View.GONE);
					left_delete_box.setVisibility(View.VISIBLE);

					((TextView) vi.findViewById(R.id.chat_name_text)).setVisibility(View.GONE);
					
     		   	} else {				
	     		   chat_box_lp.setMargins(left_left_margin, top_margin, right_margin, top_margin);
	     		   // With right alignment removed, the bubble falls back to the parent's left
	     		   // edge.
	     		   chat_box_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	     		   row_box.setBackgroundResource(R.drawable.bg_button_deactive);
	     		   
	     		  right_delete_box.setVisibility(View.VISIBLE);
	     		  left_delete_box.setVisibility(View.GONE);

	     		  ((TextView) vi.findViewById(R.id.chat_name_text)).setVisibility(View.VISIBLE);
	     		  ((TextView) vi.findViewById(R.id.chat_name_text)).setText(objs.getString("sender_name")+":");
	     		  ((TextView) vi.findViewById(R.id.chat_name_text)).setTextColor(Color.parseColor(str_color));
	     	   
				}
        
				right_delete_box.setClickable(true);
				// Both boxes get the same listener with the message string captured at bind time;
				// the branch above decides which box is visible.
				right_delete_box.setOnClickListener(deleteMessage(position, data.get(position))); 
				left_delete_box.setClickable(true);
				left_delete_box.setOnClickListener(deleteMessage(position, data.get(position))); 
				
				// When allow_edit is 0 both boxes are hidden, even on the user's own messages;
				// their listeners remain attached.
				if(ChatGroupActivity.allow_edit == 0){
					right_delete_box.setVisibility(View.GONE);
					left_delete_box.setVisibility(View.GONE);
				}
			    
			    chat_box.setLayoutParams(chat_box_lp);		    
			    
      		   	TextView convo = (TextView) vi.findViewById(R.id.chat_text);
	     		convo.setText(objs.getString("conversation"));
	     		// Only web URLs become links; the system-notice branch does not set this mask.
	     		convo.setAutoLinkMask(Linkify.WEB_URLS);
	     		convo.setGravity(Gravity.LEFT);
	     		
	            String timing_send = FormatDateTime.formatAutoGetDateTimeForMessageNew(objs.getString("timing_send"));
	            ((TextView) vi.findViewById(R.id.message_time)).setText(timing_send); 	     		
	     		
	     		chat_box.setLongClickable(true);
	     		chat_box.setOnLongClickListener(longClickMessage(position));				

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return vi;

	}
	
	/**
	 * Static, so it works on AbstractActivity.adapter and not on the adapter that built the row.
	 * It records pos, sends the delete request, stores the preceding row's text as the chat
	 * summary, drops the row, refreshes the list and flags the chat list for reload.
	 */
	public static OnClickListener deleteMessage(final int pos, final String in) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AbstractActivity.adapter_position = pos;
					
					JSONObject obj = new JSONObject(in);
					
					JSONObject json = new JSONObject();
					json.put("message_id", obj.getString("message_id"));
					
					// The request runs asynchronously; the local changes below go ahead without
					// waiting for its result.
					new HttpHelpers.deleteMessageChatGroup().execute(json);				
					
					
					// src is only read to get the message just above the deleted one.
					ArrayList<String> src 	= new AdapterDataSwitcher().create(AbstractActivity.adapter);			
					ArrayList<String> update_columns 	= new ArrayList<String>();
					update_columns.add("updated_at");
					update_columns.add("conversation");
					
					ArrayList<String> update_params 	= new ArrayList<String>();
					update_params.add(FormatDateTime.getCurrentTimeUTC());
					
					String str = "";
					// Example: deleting pos 0 stores an empty summary; deleting pos 4 stores row
					// 3's conversation.
					if ((pos-1) >= 0) {
					    JSONObject previous_message = new JSONObject(src.get(pos-1));
					    str = previous_message.getString("conversation");
					} 
					
					update_params.add(str);
					
					Chats chats = new Chats(AbstractActivity.gif_self); 		
					// Columns and values pair by order: updated_at gets the current UTC time and
					// conversation gets str, in the chat_group record named by chat_id.
					chats.updateChatByParams("chat_group", obj.getString("chat_id"), update_columns, update_params);
					
					((ChatGroupAdapter) AbstractActivity.adapter).data.remove(pos);
					
					SuperListview list = (SuperListview) AbstractActivity.gif_self.findViewById(R.id.list);
					
					 AbstractActivity.adapter.notifyDataSetChanged();
					 // An empty list scrolls back to the header; otherwise the row above the
					 // deleted one is selected, e.g. deleting row 4 selects row 3.
					 if(((ChatGroupAdapter) AbstractActivity.adapter).data.isEmpty()) {
					    	list.getList().setSelectionAfterHeaderView();
					 } else {
						    list.getList().setSelection(pos-1);
					 }					
					
		      	    // The chat list screen checks this flag so it can rebuild its summaries.
		      	    ChatsActivity.reload_chat_list = true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Reads data.get(pos) at click time, copies that message's text to the clipboard and confirms
	 * with a toast.
	 */
	public OnLongClickListener longClickMessage(final int pos) {
		return new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					JSONObject obj = new JSONObject(data.get(pos));
					ClipboardManager clipboard = (ClipboardManager) AbstractActivity.gif_self.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("", obj.getString("conversation"));
					clipboard.setPrimaryClip(clip);
					Toast.makeText(AbstractActivity.gif_self, "Copied to clipboard",	Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the long press even when copying failed.
				return true;
			}
		};
	}

}
