/*
 * Stores one-to-one chats and group chats in a single local table and drives the screens that show
 * them. Each instance holds its own database helper and one row in `chat`. saveChat decides
 * whether a row is a group by is_group and then matches on chat_id or group_id. The action methods
 * build fresh instances for each read or write. They then act on shared static state in
 * AbstractActivity, ChatBoxActivity, ChatGroupActivity and ChatsActivity, either opening the
 * matching window or removing a list row. Server calls for group deletion and group info go
 * through HttpHelpers tasks.
 */
package com.brabevel.lunchkaki.models;

import android.content.ContentValues;
import android.content.Context;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.adapter.ChatsAdapter;
import com.brabevel.lunchkaki.db.MySQLiteHelper;
import com.brabevel.lunchkaki.helpers.HttpHelpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chats {
	
	private MySQLiteHelper db; 
	/**
	 * One row of the chats table keyed by column name; the no-JSON constructor sets every column
	 * to an empty string, so is_group is "" rather than "0".
	 */
	public ContentValues chat;  

	public Chats(Context context){
		db = new MySQLiteHelper(context); 

	    chat = new ContentValues();
	    chat.put("chat_id", "");
	    chat.put("user_id", "");
	    chat.put("conversation", "");
	    chat.put("label", "");
	    chat.put("unread_message", "");
	    chat.put("updated_at", "");
	    chat.put("is_group", "");
	    chat.put("group_id", "");
	    chat.put("group_title", "");
	    chat.put("group_activity", "");
		chat.put("group_expired_date", "");
	    chat.put("group_owner", "");
	    chat.put("group_ids", "");
	    chat.put("group_names", "");
	    chat.put("group_avatars", "");
	    chat.put("group_picture_1", "");
	    chat.put("group_picture_2", "");
	    chat.put("group_picture_3", "");
	    chat.put("group_picture_4", "");
	    chat.put("group_description", "");
	}
	
	/**
	 * A missing key makes getString throw; the exception is swallowed, so only the columns put
	 * before that key are present in `chat`.
	 */
	public Chats(Context context, JSONObject params){
		try{
			db = new MySQLiteHelper(context); 
		    chat = new ContentValues();
			chat.put("chat_id", params.getString("chat_id"));
			chat.put("user_id", params.getString("user_id"));
			chat.put("conversation", params.getString("conversation"));
			chat.put("label", params.getString("label"));
			chat.put("unread_message", params.getString("unread_message"));
			chat.put("updated_at", params.getString("updated_at"));
			chat.put("is_group", params.getString("is_group"));
			chat.put("group_id", params.getString("group_id"));
			chat.put("group_title", params.getString("group_title"));
			chat.put("group_activity", params.getString("group_activity"));
			chat.put("group_expired_date", params.getString("group_expired_date"));
			chat.put("group_owner", params.getString("group_owner"));
			chat.put("group_ids", params.getString("group_ids"));
			chat.put("group_names", params.getString("group_names"));
			chat.put("group_avatars", params.getString("group_avatars"));
			chat.put("group_description", params.getString("group_description"));
			chat.put("group_picture_1", params.getString("group_picture_1"));
			chat.put("group_picture_2", params.getString("group_picture_2"));
			chat.put("group_picture_3", params.getString("group_picture_3"));
			chat.put("group_picture_4", params.getString("group_picture_4"));
		} catch(Exception ignored) {}
	}

	public boolean saveChat(){
		// Chooses the upsert key by chat type. For example, is_group "0" with chat_id "15" updates
		// the row whose chat_id is "15", or inserts one if there is none. Any other is_group value
		// matches on group_id instead.
		if(chat.getAsString("is_group").equals("0")) {
			JSONArray jsonArray = this.db.selectByKey("chats", "chat_id", chat.getAsString("chat_id"));
			if(jsonArray.length()>0){
				// UPDATE
				return this.db.updateParams("chats", chat, "chat_id");
			} else {
				// SAVE
				return this.db.postParams("chats", chat);
			}
		} else {
			JSONArray jsonArray = this.db.selectByKey("chats", "group_id", chat.getAsString("group_id"));
			if (jsonArray.length() > 0) {
				// UPDATE
				return this.db.updateParams("chats", chat, "group_id");
			} else {
				// SAVE
				return this.db.postParams("chats", chat);
			}
		}
	}
	
	public boolean deleteChat(){
		// Deletes by chat_id, the key used for one-to-one chats; deleteChatGroup below uses
		// group_id for group rows.
		return this.db.deleteParams("chats", chat, "chat_id");
	}

	public boolean deleteChatGroup(){
		return this.db.deleteParams("chats", chat, "group_id");
	}
	
	public boolean deleteChatByUserId(String user_id){
		return this.db.deleteByUserId("chats", user_id, "user_id");
	}
	
	public boolean deleteAllChats(){
		return this.db.deleteAllParams("chats");
	}
	
	public JSONObject getChatById(String id) throws JSONException{
		JSONArray jsonArray = this.db.selectByKey("chats", "chat_id", id);
		if(jsonArray.length()>0){
			return jsonArray.getJSONObject(0);
		} else {
			return null;
		}
	}

	public JSONObject getChatGroupById(String id) throws JSONException{
		JSONArray jsonArray = this.db.selectByKey("chats", "group_id", id);
		if(jsonArray.length()>0){
			return jsonArray.getJSONObject(0);
		} else {
			return null;
		}
	}
	
	/**
	 * True when at least one chat row has this user_id.
	 */
	public boolean haveChatWithUser(String user_id){
		JSONArray jsonArray = this.db.selectByKey("chats", "user_id", user_id);
		return jsonArray.length() > 0;
	}

	public JSONArray getChatsWithLimit(int start, int limit){
		// Pages through chats using the helper's order by updated time, starting at row `start`
		// and taking up to `limit` rows.
		return this.db.selectParamsWithLimitAndOrderByUpdated("chats", start, limit);
	}
	
	public JSONArray getAllChats(){
		return this.db.selectAll("chats");
	}
	
	public JSONArray getChatsByType(String type){
		// Escape quotes so the value stays inside the SQL literal
		String extra_conditions = " WHERE is_group='"+String.valueOf(type).replace("'", "''")+"' ";
		// Start 0 and a limit of 999999999 return every row of the chosen type.
		return this.db.selectParamsWithLimitAndConditionsAndOrderForChatOnly("chats", 0, 999999999, extra_conditions);
	}

	/********************************************************************
	*							Chat one to one							*
	********************************************************************/

	public void saveChatAndOpenChatWindow(Context context, JSONObject chat, String body) throws JSONException {

		// Save chat
		Chats new_chats = new Chats(context);
		// saveChatOnly builds another instance from the JSON, so the blank row of new_chats is
		// never written.
		new_chats.saveChatOnly(context, chat);

		// Notification
		AbstractActivity.arr_messages.add(body);
		
		// Open Chat Window
		if(AbstractActivity.gif_self.getClass().getSimpleName().equals("ChatBoxActivity")){
			// Already in the chat window: the window is reopened only when the incoming chat_id
			// differs, so a message for the chat already on screen opens nothing.
			if(!ChatBoxActivity.chat_id.equals(chat.getString("chat_id"))){
				ChatBoxActivity.chat_id = chat.getString("chat_id");
				AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, ChatBoxActivity.class);
			}
		} else {
			// The static chat_id is set before openActivity so the opened ChatBoxActivity can read
			// which chat to show.
			ChatBoxActivity.chat_id = chat.getString("chat_id");
			AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, ChatBoxActivity.class);
		}
	}

	public void saveChatGroupAndOpenChatWindow(Context context, JSONObject chat, String body) throws JSONException {

		// Save chat
		Chats new_chats = new Chats(context);
		new_chats.saveChatOnly(context, chat);

		// Notification
		AbstractActivity.arr_messages.add(body);

		// Open Chat Group Window
		if(AbstractActivity.gif_self.getClass().getSimpleName().equals("ChatGroupActivity")){
			// Same rule as the one-to-one case, keyed on the static group_id of ChatGroupActivity.
			if(!ChatGroupActivity.group_id.equals(chat.getString("group_id"))){
				ChatGroupActivity.group_id = chat.getString("group_id");
				AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, ChatGroupActivity.class);
			}
		} else {
			ChatGroupActivity.group_id = chat.getString("group_id");
			AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, ChatGroupActivity.class);
		}
	}

	/**
	 * Upserts the given JSON through saveChat, so is_group in the JSON decides whether chat_id or
	 * group_id is matched.
	 */
	public void saveChatOnly(Context context, JSONObject chat) throws JSONException {

		// Save chat
		Chats new_chats = new Chats(context, chat);
		new_chats.saveChat();
	}

	
	public void deleteChatBox(String chat_id) throws JSONException {
		// The row is read first so that the delete has the full column set, including chat_id, to
		// match on.
		JSONObject chat_box = new Chats(AbstractActivity.gif_self).getChatById(chat_id);
		new Chats(AbstractActivity.gif_self, chat_box).deleteChat();
		// removeChatRow gets the success text to show when it drops the row from the chat list.
		ChatsAdapter.removeChatRow(AbstractActivity.gif_self.getString(R.string.chat_deleted_successful));
	}

	/********************************************************************
	*							Chat groups								*
	********************************************************************/

	public void deleteChatGroup(String group_id, String is_group_owner) throws JSONException {

		// Resets the pending group id to "0" before the delete runs.
		ChatsActivity.pending_delete_group_id = "0";
		JSONObject chat_group = new Chats(AbstractActivity.gif_self).getChatGroupById(group_id);
		Chats group_chats = new Chats(AbstractActivity.gif_self, chat_group);

		// The server delete only runs when is_group_owner is "1". Any exception here, including a
		// null is_group_owner, is swallowed so the local delete below still runs.
		try {
			if (is_group_owner.equals("1")) {
				HttpHelpers.deleteGroupNoNotification delete_group = new HttpHelpers.deleteGroupNoNotification();
				delete_group.execute();
			}
		} catch (Exception ignored) {}

		// The local group row is removed whether or not the server call was started.
		group_chats.deleteChatGroup();
		ChatsAdapter.removeChatRow(AbstractActivity.gif_self.getString(R.string.chat_group_deleted_successful));
	}

	/**
	 * Resets the pending id and, for an owner, starts the same server delete as deleteChatGroup,
	 * but it removes no local row and no list row.
	 */
	public void leaveChatGroup(String group_id, String is_group_owner) throws JSONException {

		ChatsActivity.pending_delete_group_id = "0";

		try {
			if (is_group_owner.equals("1")) {
				HttpHelpers.deleteGroupNoNotification delete_group = new HttpHelpers.deleteGroupNoNotification();
				delete_group.execute();
			}
		} catch (Exception ignored) {}
	}

	/********************************************************************
	 *							Chat groups info						*
	 ********************************************************************/

	public void getChatGroupInfo(String function, String group_id) throws JSONException {

		// Request info
		JSONObject request_info = new JSONObject();
		// The request JSON carries the function name and group_id and is the single argument
		// passed to the task.
		request_info.put("function", function);
		request_info.put("group_id", group_id);
		new HttpHelpers.getChatGroupInfo().execute(request_info);
	}

	/********************************************************************
	*						Chat update helpers							*
	********************************************************************/

	public void updateChatByParams(String table, String table_id, ArrayList<String> kp, ArrayList<String> vp) throws JSONException {
		// Applies key/value edits to a stored chat. kp and vp are parallel lists where index i
		// pairs key kp[i] with value vp[i], so vp needs at least as many entries as kp.
		Chats chats = new Chats(AbstractActivity.gif_self);

		JSONObject new_chat;
		// "chat_group" looks the row up by group_id; any other table value looks it up by chat_id.
		if(table.equals("chat_group")){
			new_chat = chats.getChatGroupById(table_id);
		} else {
			new_chat = chats.getChatById(table_id);
		}

		for(int i=0; i<kp.size(); i++){
			// put replaces an existing column value or adds a new key to the row.
			new_chat.put(kp.get(i), vp.get(i));
		}
		// The edited row is saved through saveChat, which again picks chat_id or group_id from the
		// row's is_group value.
		new Chats(AbstractActivity.gif_self, new_chat).saveChat();
	}
}
