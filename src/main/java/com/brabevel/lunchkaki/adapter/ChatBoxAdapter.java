/*
 * Shows the messages of a single chat, one JSON string per row. The user's own messages sit on the
 * right with a wide left margin, and the friend's sit on the left with a wide right margin. Delete
 * boxes appear only when ChatBoxActivity.allow_edit is nonzero. A delete click asks the server to
 * delete the message, removes it from the shared static adapter, and updates the stored chat's
 * last text and time. A long press copies the message text to the clipboard.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatBoxAdapter extends BaseAdapter{

	public ArrayList<String> data;
	private static LayoutInflater inflater = null;
	public Context context;
	private AbstractActivity self;
	/**
	 * The current user's JSON, whose user_id decides which messages are the user's own; if parsing
	 * fails it stays null and every row's binding stops at that comparison.
	 */
	private JSONObject jsonuser;
	public ChatBoxAdapter(Context mContext, ArrayList<String> d) {
		context = mContext;
		data = d;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			jsonuser = new JSONObject(AbstractActivity.user.myself);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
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
		if (convertView == null)
			vi = inflater.inflate(R.layout.row_chat_box, null);
		try {
			JSONObject item = new JSONObject(data.get(position));				
			LinearLayout right_delete_message = (LinearLayout)vi.findViewById(R.id.right_delete_box);
			LinearLayout left_delete_message = (LinearLayout)vi.findViewById(R.id.left_delete_box);
			LinearLayout row_box = (LinearLayout)vi.findViewById(R.id.row_box);
			LinearLayout chat_box = (LinearLayout) vi.findViewById(R.id.chat_box);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)chat_box.getLayoutParams();
			// The dp values become pixels through screen density; at density 2.0 the margins are
			// 200, 10 and 20 px.
			int margin_left = Math.round(100 * context.getResources().getDisplayMetrics().density);
			int margin_top = Math.round(5 * context.getResources().getDisplayMetrics().density);
			int margin_right = Math.round(10 * context.getResources().getDisplayMetrics().density);
			//Me
			if (item.getString("sender_id").equals(jsonuser.getString("user_id"))) {
				lp.setMargins(margin_left, margin_top, margin_right, margin_top);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				row_box.setBackgroundResource(R.drawable.bg_chat_box);
				(chat_box.findViewById(R.id.img_mark)).setVisibility(View.VISIBLE);
				right_delete_message.setVisibility(View.GONE);
				left_delete_message.setVisibility(View.VISIBLE);
				// The img_mark indicator is shown on the user's own messages except those whose
				// read field is "0".
				if (item.getString("read").equals("0")) {
					(chat_box.findViewById(R.id.img_mark)).setVisibility(View.GONE);
				}
			//Friend
			} else {
				lp.setMargins(margin_right, margin_top, margin_left, margin_top);
				// Clears the right-align rule explicitly, because a recycled row may still carry
				// it from an earlier own message.
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				row_box.setBackgroundResource(R.drawable.bg_button_deactive);
				(chat_box.findViewById(R.id.img_mark)).setVisibility(View.GONE);
				right_delete_message.setVisibility(View.VISIBLE);
				left_delete_message.setVisibility(View.GONE);
			}
			// Editing turned off hides both delete boxes, whichever side the message is on.
			if (ChatBoxActivity.allow_edit == 0) {
				right_delete_message.setVisibility(View.GONE);
				left_delete_message.setVisibility(View.GONE);
			}			
			chat_box.setLayoutParams(lp);

			right_delete_message.setClickable(true);
			// Each listener captures this row's JSON string as it was at bind time.
			right_delete_message.setOnClickListener(deleteMessage(position,data.get(position)));
			
			left_delete_message.setClickable(true);
			left_delete_message.setOnClickListener(deleteMessage(position,data.get(position)));
			
			((TextView) vi.findViewById(R.id.chat_text)).setText(item.getString("conversation"));
			((TextView) vi.findViewById(R.id.chat_text)).setAutoLinkMask(Linkify.WEB_URLS);
			String formatted =  FormatDateTime.formatAutoGetDateTimeForMessageNew(item.getString("timing_send"));
			((TextView) vi.findViewById(R.id.message_time)).setText(formatted);
			chat_box.setLongClickable(true);
			chat_box.setOnLongClickListener(longClickMessage(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}
	
	/**
	 * Static, so it works on AbstractActivity.adapter rather than on the adapter that bound the
	 * row. The server delete runs on its own while the row is removed locally right away.
	 */
	public static View.OnClickListener deleteMessage(final int position,final String message) {
        return new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				try {
					AbstractActivity.adapter_position = position;
					JSONObject item_message = new JSONObject(message);
					JSONObject param = new JSONObject();
					param.put("message_id",item_message.getString("message_id"));
					(new HttpHelpers.deleteMessageChatBox()).execute(param);
					
					ChatBoxAdapter temp_a = (ChatBoxAdapter)AbstractActivity.adapter; 
					// Removes by position, so position must still index the clicked message in the
					// shared adapter.
					temp_a.data.remove(position);
					SuperListview container = (SuperListview)AbstractActivity.gif_self.findViewById(R.id.list);
					AbstractActivity.adapter.notifyDataSetChanged();
					if(temp_a.data.isEmpty()) {
						// With no messages left the list goes back to its top; otherwise it
						// selects the row above the removed one.
						container.getList().setSelectionAfterHeaderView();
					} else {
						container.getList().setSelection(position - 1);
					}
					ChatsActivity.reload_chat_list = true;
					ArrayList<String> list_adapter = (new AdapterDataSwitcher()).create(AbstractActivity.adapter);	
					ArrayList<String> update_columns = new ArrayList<String>();
					update_columns.add("updated_at");
					update_columns.add("conversation");
					ArrayList<String> update_params = new ArrayList<String>();
					update_params.add(FormatDateTime.getCurrentTimeUTC());
					// Index of the last remaining message; with three left it is 2, and that
					// message's text becomes the chat's preview.
					int count_send_messages = list_adapter.size() - 1;
					// With nothing left the preview text becomes an empty string.
					if (count_send_messages < 0) {		update_params.add("");}
					else {
						JSONObject last_json_message = new JSONObject(list_adapter.get(count_send_messages));
						update_params.add(last_json_message.getString("conversation"));
					}
					(new Chats(AbstractActivity.gif_self)).updateChatByParams("chat_box", item_message.getString("chat_id") , update_columns,update_params);
				} catch (Exception e) {
				    e.printStackTrace();
				}
            }
        };
    }
	public View.OnLongClickListener longClickMessage(final int position) {
        return new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
				try {
					JSONObject item = new JSONObject(data.get(position));
					ClipboardManager clipboard = (ClipboardManager) AbstractActivity.gif_self.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("", item.getString("conversation"));
					clipboard.setPrimaryClip(clip);
					Toast.makeText(AbstractActivity.gif_self, "Copied to clipboard", Toast.LENGTH_LONG).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
                // Returning true consumes the long press once the text has been copied.
                return true;
            }
        };
    }
}
