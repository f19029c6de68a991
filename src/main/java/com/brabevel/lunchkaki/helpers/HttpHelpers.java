/*
 * Runs the app's server calls as AsyncTask subclasses. Each task builds its request in
 * doInBackground, off the UI thread, and applies the reply in onPostExecute, on the UI thread.
 * Most requests are GET URLs carrying the signed-in user's id, read from the JSON string
 * AbstractActivity.user.myself. The create, edit, upload and profile calls post multipart forms
 * instead. MyHttp hands back an object with a statusCode and a stringValue, and most tasks parse
 * the stringValue again as a JSON body with a result flag. Results are written into the local
 * models (Chats, Requests, Perkies, Users, Blocks, User) and shown through the static current
 * activity AbstractActivity.gif_self. Group pictures move through a chain: createGroup or
 * editGroup calls uploadImg, each successful uploadPictureGroup calls uploadImg for the next
 * picture, and an empty upload list ends the chain on the group list screen.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.activities.GroupLunchActivity;
import com.brabevel.lunchkaki.activities.GroupLunchCreateActivity;
import com.brabevel.lunchkaki.activities.PerkiesActivity;
import com.brabevel.lunchkaki.activities.RequestsActivity;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.models.Blocks;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two static helpers, deleteImg and uploadImg, plus the nested task classes. Shared state
 * lives in static fields of other classes: the current activity, the user, the picture lists of
 * GroupLunchCreateActivity, and the message queue arr_messages. The only per-object state is the
 * json_query or id fields that some tasks keep for their onPostExecute.
 */
public class HttpHelpers {
	/**
	 * Queues one deletePictureGroup task for each id in GroupLunchCreateActivity.img_delete_id,
	 * all for the same group. A new task and a new JSONObject are made on every pass, because an
	 * AsyncTask instance can only be executed once and each task reads its own img_id later on a
	 * worker thread. When this runs on the UI thread, as it does from editGroup's onPostExecute,
	 * the loop finishes before any delete task's onPostExecute can remove ids from the list. The
	 * size in the loop condition therefore does not shrink while iterating.
	 */
	public static void deleteImg(String group_id)
	{
		try
		{
			// An empty list makes the loop body never run, so no request is sent and nothing else
			// changes.
			for(int i=0; i<GroupLunchCreateActivity.img_delete_id.size(); i++)
			{
				JSONObject json = new JSONObject();
				json.put("group_id", group_id);
				// get(i) returns the stored Integer. The delete task reads it back with getString,
				// which JSONObject turns into text, so 7 is sent as "7".
				json.put("img_id", GroupLunchCreateActivity.img_delete_id.get(i));
				(new deletePictureGroup()).execute(json);
			}
		}catch (JSONException e) {e.printStackTrace();}
	}
	/**
	 * Starts the upload of one picture or ends the upload chain. num_img is both the index into
	 * GroupLunchCreateActivity.img_base64 and the picture_number sent to the server. When
	 * img_upload_id is empty, num_img is ignored, and the chain ends by opening GroupLunchActivity
	 * with the success text. That is why uploadPictureGroup can pass 0 on its last step.
	 */
	public static void uploadImg(int num_img, String group_id)
	{
		// The empty check runs before any request is built, so a call with nothing left to upload
		// never starts a task.
		if(GroupLunchCreateActivity.img_upload_id.size() == 0)
		{
			// The created-group text is used even when an edit reaches this branch through the
			// upload chain. Both createGroup and editGroup feed into this method.
			AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, GroupLunchActivity.class);
			// Inserting at index 0 puts this message ahead of any already waiting in arr_messages.
			AbstractActivity.arr_messages.add(0, AbstractActivity.gif_self.getResources().getString(R.string.group_created_successfully));
			return;
		}
		
		JSONObject json = new JSONObject();
		try
		{
			// img_id is stored as an int here. uploadPictureGroup reads it with getString and
			// Integer.parseInt, so a value such as 3 goes out as "3" and comes back as 3.
			json.put("img_id", num_img);
			json.put("group_id", group_id);
			(new uploadPictureGroup()).execute(json);
		}catch(JSONException e) {e.printStackTrace();}
	}
	
	/**
	 * Asks the server to delete every message of one chat group for the current user; params[0]
	 * must hold group_id. There is no onPostExecute override, so the reply is not applied anywhere
	 * in this class.
	 */
	public static class deleteAllMessageChatGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			// params[0] is the single JSON argument the caller passes to execute. A call with no
			// argument would throw here, outside the try.
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/delete_all_message_chat_group?api_key=YOUR_API_KEY";
			
				// The user id is parsed out of the cached JSON string on every request. If myself
				// is missing or has no user_id, the exception lands in the catch below and the
				// task returns null.
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&group_id="+json_query.getString("group_id");
				
				// The full URL, including the query string, is passed as one string. Only values
				// inserted by the caller decide what is sent.
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				// The object returned carries statusCode and stringValue, the same shape every
				// onPostExecute in this class unpacks.
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				// Any failure, whether in reading params, parsing myself or the network call,
				// collapses to null. Callers cannot tell these cases apart.
				json = null;
			}
			
			return json;
		}
		
	}
	
	/**
	 * Same request as deleteAllMessageChatGroup, but for a one-to-one chat box keyed by chat_id.
	 * It also has no onPostExecute, so the reply is not applied here.
	 */
	public static class deleteAllMessageChatBox extends AsyncTask<JSONObject, Void, JSONObject>
	{

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/delete_all_message_chat_box?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&chat_id="+json_query.getString("chat_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
	}
	
	/**
	 * Deletes a single chat group message. Only message_id identifies it; no group id is sent.
	 * There is no onPostExecute, so the local copy of the message is left to the caller.
	 */
	public static class deleteMessageChatGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/delete_message_chat_group?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&message_id="+json_query.getString("message_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
	}
	
	/**
	 * Deletes a single chat box message by message_id alone. The reply is not handled in this
	 * task.
	 */
	public static class deleteMessageChatBox extends AsyncTask<JSONObject, Void, JSONObject>
	{

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/delete_message_chat_box?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&message_id="+json_query.getString("message_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		
	}
	
	/**
	 * Loads a page of chat group messages. group_id, message_id and limit are read with getString
	 * and passed through as text, so the caller decides the paging values. Messages are only
	 * displayed when the activity in front is ChatGroupActivity.
	 */
	public static class getMessageChatGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/get_message_chat_group?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&group_id="+json_query.getString("group_id");
				url_string += "&message_id="+json_query.getString("message_id");
				// limit must be present in params, as must every other key read here. A missing
				// key throws JSONException, and the task returns null.
				url_string += "&limit="+json_query.getString("limit");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            // super.onPostExecute does nothing of its own, so the work that matters is in the body
            // below.
            super.onPostExecute(json);
            try
			{
        		// If doInBackground returned null, getInt throws a NullPointerException and the
        		// catch below only logs it, so nothing is displayed. A status other than 200 or
        		// 201 also skips the block without any change on screen.
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
        		{
        			// stringValue is itself JSON text. It is parsed a second time, and the result
        			// replaces json, so from here json is the body holding result and messages.
        			json = new JSONObject(json.getString("stringValue"));
        			// result is compared as text. A boolean true in the body is read by getString
        			// as "true", so both forms pass.
        			if(json.getString("result").equals("true"))
        			{
        				
        				// display for chatgroupactivity
        				if(AbstractActivity.gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatGroupActivity"))
            			{
        					// The cast cannot fail because the exact class name was checked just
        					// above. A subclass of ChatGroupActivity would not match that name and
        					// would get no display.
        					ChatGroupActivity chatGroupActivity = (ChatGroupActivity) AbstractActivity.gif_self;
        					// displayMessages is an instance method, so the messages go to the
        					// activity object that is in front right now.
        					chatGroupActivity.displayMessages(json.getJSONArray("messages"));
        				}
        				
        			}
        			else
        			{
        				// On a false result the static removeLoadingIcon runs whatever activity is
        				// showing, and no messages are added.
        				ChatGroupActivity.removeLoadingIcon();
        			}
        		}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Same query as getMessageChatGroup, but on the _new endpoint. The results go to the static
	 * ChatGroupActivity.displayMessagesNew without checking which activity is in front. A false
	 * result does not touch the loading icon.
	 */
	public static class getMessageChatGroupNew extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/get_message_chat_group_new?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&group_id="+json_query.getString("group_id");
				url_string += "&message_id="+json_query.getString("message_id");
				// group_id, message_id and limit are all required here too. Any missing key makes
				// the task return null, and the display step is skipped.
				url_string += "&limit="+json_query.getString("limit");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		// A null result reaches getInt and throws, and the catch only logs it. The pattern
        		// is the same in every handler below that calls json.getInt without a null check.
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
        		{
        			json = new JSONObject(json.getString("stringValue"));
        			if(json.getString("result").equals("true"))
        			{
        				
            			// The static call does not depend on gif_self, unlike the paging variant,
            			// which checks the class of the front activity first.
            			ChatGroupActivity.displayMessagesNew(json.getJSONArray("messages"));
        			}
        		}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Chat box counterpart of getMessageChatGroup, keyed by chat_id. It shows the page only on
	 * ChatBoxActivity and removes the loading icon when result is not "true".
	 */
	public static class getMessageChatBox extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/get_message_chat_box?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&chat_id="+json_query.getString("chat_id");
				url_string += "&message_id="+json_query.getString("message_id");
				// message_id and limit are passed through as text from params, so paging depends
				// entirely on the caller's values.
				url_string += "&limit="+json_query.getString("limit");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
        		{
        			json = new JSONObject(json.getString("stringValue"));
        			if(json.getString("result").equals("true"))
        			{
        				
        				// display for chatboxactivity
        				if(AbstractActivity.gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity"))
            			{
        					// The name check above guarantees the cast. A different front activity
        					// skips display but still gets no loading-icon removal, because that
        					// branch only handles result not "true".
        					ChatBoxActivity chatBoxActivity = (ChatBoxActivity) AbstractActivity.gif_self;
        					chatBoxActivity.displayMessages(json.getJSONArray("messages"));
        				}
        				
        			}
        			else
        			{
        				// Static call, so it acts on ChatBoxActivity's loading icon even if
        				// another screen is in front.
        				ChatBoxActivity.removeLoadingIcon();
        			}
        		}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Chat box counterpart of getMessageChatGroupNew. New messages go to the static
	 * ChatBoxActivity.displayMessagesNew with no check of the front activity.
	 */
	public static class getMessageChatBoxNew extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/messages/get_message_chat_box_new?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&chat_id="+json_query.getString("chat_id");
				url_string += "&message_id="+json_query.getString("message_id");
				url_string += "&limit="+json_query.getString("limit");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
        		{
        			json = new JSONObject(json.getString("stringValue"));
        			if(json.getString("result").equals("true"))
        			{
        				
        				// Runs only when both the status and the body's result pass. Other replies
        				// change nothing.
        				ChatBoxActivity.displayMessagesNew(json.getJSONArray("messages"));
        			}
        		}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Deletes a chat box on the server. When the body's result is "true", it deletes the same chat
	 * locally.
	 */
	public static class deleteChatBox extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chats/delete_chat_box?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// chat_id is the only key read from params. Without it the task returns null, and
				// no local delete happens.
				url_string += "&chat_id="+json_query.getString("chat_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			// The parsed body must carry chat_id, because the local delete takes its id
        			// from the reply, not from the request.
        			json = new JSONObject(json.getString("stringValue"));			
        			
        			if(json.getString("result").equals("true"))
        			{
        				(new Chats(AbstractActivity.gif_self)).deleteChatBox(json.getString("chat_id")); // delete at local
        			}
        			
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	
	/**
	 * Fetches one chat group's info and saves it locally through Chats.saveChat without touching
	 * the screen. leaveChatGroup starts it after a successful leave, so the local group row is
	 * refreshed from the server.
	 */
	public static class getChatGroupInfoDoNothing extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/get_chat_group_info?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// group_id is required in params. A missing key gives a null result, which the
				// handler below logs and ignores.
				url_string += "&group_id="+json_query.getString("group_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			// Re-parsing stringValue gives the body whose chat_group object feeds the
        			// Chats constructor.
        			json = new JSONObject(json.getString("stringValue"));			
        			if(json.getString("result").equals("true"))
        			{
        				(new Chats(AbstractActivity.gif_self, json.getJSONObject("chat_group"))).saveChat(); // sync local
        			}
        			
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Same request as getChatGroupInfoDoNothing. Here the reply is stored with saveChatOnly, and
	 * ChatsActivity is reopened when it is the front screen, so its list is rebuilt with the saved
	 * group.
	 */
	public static class getChatGroupInfo extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/get_chat_group_info?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&group_id="+json_query.getString("group_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				// Same MyHttp call as the other GET tasks; a failure anywhere above returns null
				// and the handler does nothing.
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			
        			if(json.getString("result").equals("true"))
        			{
        				(new Chats(AbstractActivity.gif_self)).saveChatOnly(AbstractActivity.gif_self, json.getJSONObject("chat_group")); // sync local
        				
        				// getSimpleName compares without the package, while some tasks here
        				// compare getName with the full package. Both tests match only the exact
        				// class, not subclasses.
        				if(AbstractActivity.gif_self.getClass().getSimpleName().equals("ChatsActivity"))
        					AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, ChatsActivity.class);
        			}
        			
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Leaves a chat group through the same delete_chat_group endpoint that deleteChatGroup uses.
	 * The two tasks differ only in how they handle the reply locally. On success it removes the
	 * group locally, shows a message, and fetches the group again so the local row matches the
	 * server.
	 */
	public static class leaveChatGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/delete_chat_group?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// group_id must be in params. It is sent alongside the user id, and the server
				// reply echoes it back.
				url_string += "&group_id="+json_query.getString("group_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			// The body must contain group_id and is_owner. A missing key throws, and the
        			// rest of the handler, including the footer refresh, is skipped.
        			json = new JSONObject(json.getString("stringValue"));			
        			if(json.getString("result").equals("true"))
        			{
        				(new Chats(AbstractActivity.gif_self)).leaveChatGroup(json.getString("group_id"), json.getString("is_owner")); // delete on local
        				// This message is appended at the end of arr_messages, unlike the index-0
        				// inserts elsewhere. showAlert then displays the queue.
        				AbstractActivity.arr_messages.add(AbstractActivity.gif_self.getString(R.string.leave_group_successful));
        				// showAlert runs on the activity that is in front when the reply arrives,
        				// which may differ from the one that started the leave.
        				AbstractActivity.gif_self.showAlert();
        				
        				// sync latest version
        				JSONObject json_latest = new JSONObject();
        				// The follow-up fetch runs on THREAD_POOL_EXECUTOR, so it does not wait
        				// behind tasks started with plain execute, which share AsyncTask's single
        				// serial queue.
        				json_latest.put("group_id", json.getString("group_id"));
        				(new getChatGroupInfoDoNothing()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json_latest);
        			}
        			
        			(new User()).getFooterNumber(); // refresh number
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Deletes a chat group through the same endpoint as leaveChatGroup. On a "true" result it
	 * removes the group locally with deleteChatGroup, using the group_id and is_owner from the
	 * reply. The footer count is refreshed on any 200 or 201, even when result is false.
	 */
	public static class deleteChatGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/delete_chat_group?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// The request carries only the user and group ids. Whether it counts as a delete
				// or a leave is decided by the reply handling below.
				url_string += "&group_id="+json_query.getString("group_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			// is_owner is read from the reply as text and passed on unchanged to the local
        			// delete.
        			json = new JSONObject(json.getString("stringValue"));			
        			if(json.getString("result").equals("true"))
        			{
        				(new Chats(AbstractActivity.gif_self)).deleteChatGroup(json.getString("group_id"), json.getString("is_owner")); // delete on local
        			}
        			(new User()).getFooterNumber(); // refresh number
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Joins the current user to a group. On success it saves the group and opens its chat window.
	 * On failure it shows the popup mapped from the reply's error_code. Either way, after a 200 or
	 * 201 it refreshes the footer count.
	 */
	public static class joinGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/join_group?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// group_id is the only value read from params. The server decides whether the join
				// is allowed.
				url_string += "&group_id="+json_query.getString("group_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			
        			if(json.getString("result").equals("true"))
        			{
        				// The static flag is set before the local save, so ChatsActivity knows to
        				// rebuild its list when it next loads.
        				ChatsActivity.reload_chat_list = true;
        				(new Chats(AbstractActivity.gif_self)).saveChatGroupAndOpenChatWindow(AbstractActivity.gif_self, json.getJSONObject("chat_group"), AbstractActivity.gif_self.getString(R.string.join_group_successfully)); // save on local and open chat
        			}
        			else
        				AbstractActivity.gif_self.showPopupByCode(json.getString("error_code"));
        			(new User()).getFooterNumber(); // refresh number
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Removes a member from a group using member_id alone; no group id is sent. There is no
	 * onPostExecute, so nothing local changes here.
	 */
	public static class removeUserGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json = null;
			JSONObject json_query = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/remove_user_group?api_key=YOUR_API_KEY";
			
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// member_id must be present in params, or the task returns null without sending.
				url_string += "&member_id="+json_query.getString("member_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
	}
	
	/**
	 * Takes no arguments and deletes the current user's own group, identified only by the user id.
	 */
	public static class deleteGroupNoNotification extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/delete_group_no_notification?api_key=YOUR_API_KEY";
				// Only user_id is appended. The server picks the group from it.
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			// Any 200 or 201 marks the user as having no group, without reading the body's
        			// result. The flag is set in memory only and is not written to shared
        			// preferences, unlike in createGroup.
        			AbstractActivity.user.have_my_group = "false";
        		}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Fetches the current user's group info and stores it on AbstractActivity.user. It then opens
	 * GroupLunchCreateActivity if GroupLunchActivity is in front.
	 */
	public static class getGroupInfo extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/get_group_info?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			
        			// The whole parsed body goes to updateGroupInfo. Which keys it reads is up to
        			// User.
        			AbstractActivity.user.updateGroupInfo(json);
        		}
			}
			catch(Exception e){e.printStackTrace();}
        	
        	// open 
        	if(AbstractActivity.gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.GroupLunchActivity"))
        	{
        		 // This step sits outside the try, so it runs even when the request failed or the
        		 // body could not be parsed. The create screen then opens with whatever group info
        		 // was already held.
        		 Intent intent = new Intent(AbstractActivity.gif_self, GroupLunchCreateActivity.class);
    			 AbstractActivity.gif_self.startActivity(intent);
        	}
        	
		}
	}
	/**
	 * Deletes the current user's own group. On a "true" result it clears the group locally through
	 * User.deleteGroup, and it refreshes the footer count on any 200 or 201.
	 */
	public static class deleteGroup extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/chat_groups/delete_group?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			
        			// Only the exact text "true" triggers the local delete. The footer refresh on
        			// the next line runs either way.
        			if(json.getString("result").equals("true"))
        				AbstractActivity.user.deleteGroup();
        			(new User()).getFooterNumber(); // refresh number
        		}
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	
	
	
	/**
	 * Deletes one group picture on the server. json_query is kept as a field because onPostExecute
	 * needs the img_id again after doInBackground has returned.
	 */
	public static class deletePictureGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		JSONObject json_query;
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			 // The field is written on the worker thread and read in onPostExecute. AsyncTask runs
			 // onPostExecute only after doInBackground returns, so the value is set by then.
			 json_query = params[0];
			 JSONObject json = null;
			 
			 try{
				 String url_string = "https://api.mealmates.example/api/v3/chat_groups/delete_picture?api_key=YOUR_API_KEY";
				 url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				 url_string += "&group_id="+json_query.getString("group_id");
				 // img_id is sent as picture_number. The same number indexes the picture slots in
				 // GroupLunchCreateActivity.
				 url_string += "&picture_number="+json_query.getString("img_id");
				 
				 MyHttp myHttp = new MyHttp(url_string);
				 myHttp.connectForMultipartGet();			
				 json = myHttp.getArrayResponse();
			 }
			 catch(Exception e)
			 {
				 json = null;
			 }
			 return json;
		}
	
		@Override
	    protected void onPostExecute(JSONObject json) {
	        super.onPostExecute(json);
	       try
	       {
	    		// indexOf gets an int that autoboxes to Integer, so it searches by value, and its
	    		// result goes to remove(int), which removes by position. For example, with the
	    		// list [4, 1] and img_id "1", indexOf gives 1 and remove(1) leaves [4]. An absent
	    		// id gives -1, remove throws, and the catch logs it. The reply is not checked, so
	    		// the id leaves the list even when the request failed.
	    		GroupLunchCreateActivity.img_delete_id.remove(GroupLunchCreateActivity.img_delete_id.indexOf(Integer.parseInt(json_query.getString("img_id"))));
	       }catch(Exception e){e.printStackTrace();}
		}
	
	}
	
	/**
	 * Uploads one picture of a group and, on any 2xx reply, moves the chain to the next id in
	 * img_upload_id. json_query is a field because onPostExecute reads img_id and group_id again.
	 */
	public static class uploadPictureGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		JSONObject json_query;
		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
			// Written on the worker thread before any step that can fail, so onPostExecute can
			// still read it after an exception.
			json_query = params[0];
			ByteArrayOutputStream stream = null;
			JSONObject result = null;
			
			try 
	        {
	            // create stream
				Bitmap img = GroupLunchCreateActivity.img_base64[Integer.parseInt(json_query.getString("img_id"))];
				// An empty slot returns null without sending anything. onPostExecute treats that
				// like a failed upload and opens GroupLunchActivity with the retry message.
				if(img==null) return null;
				stream = new ByteArrayOutputStream();
				// PNG is lossless, so Bitmap.compress ignores the quality argument and encodes the
				// whole bitmap.
				img.compress(Bitmap.CompressFormat.PNG, 00, stream);
		   	
	            JSONObject json = new JSONObject(AbstractActivity.user.myself);
	            // Unlike the GET tasks, this one posts a multipart form, and the api_key travels
	            // as a form field instead of in the URL.
	            MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/chat_groups/upload_picture");
	    		
	    		// The calls follow a fixed order: open the multipart connection, add the parts,
	    		// finish the body, then read the reply.
	    		http.connectForMultipart();
	    		
	    		http.addFormPart("user_id", json.getString("user_id"));
	    		http.addFormPart("group_id", json_query.getString("group_id"));
	    		http.addFormPart("picture_number", json_query.getString("img_id"));
	    		// The PNG bytes from the stream go up as the file part named picture.
	    		http.addFilePart("picture", "picture.jpg", stream.toByteArray());
	    		// The key part is added after the file part. The order of form parts does not
	    		// matter to the multipart format itself.
	    		http.addFormPart("api_key", "YOUR_API_KEY");
	    		http.finishMultipart();
	    		
	    		// A failure in any step above, including parsing img_id, leaves result null and
	    		// sends the chain to the failure branch.
	    		result = http.getArrayResponse();
			} 
	        catch (Exception e) 
	        {
				result = null;
			}
			return result;
		}
	
		 @Override
	        protected void onPostExecute(JSONObject json) {
	            super.onPostExecute(json);
	            // Any 2xx counts: integer division maps 200 to 299 onto 2, so 201/100 is 2 and
	            // 302/100 is 3. optInt returns 0 when statusCode is absent, which fails the test.
	            // The null check keeps a failed background step out of the success path.
	            if(json != null && json.optInt("statusCode") / 100 == 2)
	            {
		            try
					{
		            	// The uploaded bitmap's slot is cleared, so the array no longer holds a
		            	// reference to it.
		            	GroupLunchCreateActivity.img_base64[Integer.parseInt(json_query.getString("img_id"))] = null;
		            	// Same remove-by-value-then-position step as in deletePictureGroup:
		            	// indexOf finds the Integer, and remove drops that position.
		            	GroupLunchCreateActivity.img_upload_id.remove( GroupLunchCreateActivity.img_upload_id.indexOf( Integer.parseInt(json_query.getString("img_id"))));
		            	
		            	// With the list now empty, uploadImg(0, ...) takes its empty-list branch
		            	// and ends the chain, so the 0 is never sent. Trace for ids [2, 5]: upload
		            	// 2, the list becomes [5], uploadImg(5); upload 5, the list becomes [],
		            	// uploadImg(0), and GroupLunchActivity opens.
		            	if(GroupLunchCreateActivity.img_upload_id.size()==0)
		            	{
		            		uploadImg(0, json_query.getString("group_id"));
		            	}
		            	else
		            	{
		            		// The next upload always takes the front of the list, so pictures go
		            		// up in the order their ids were added.
		            		uploadImg( GroupLunchCreateActivity.img_upload_id.get(0), json_query.getString("group_id"));
		            	}
		            	
					}catch(Exception e) {e.printStackTrace();}
	            }
	            else // the upload failed: the group is saved, so its list opens with the error in place of the never-closing alert
	            {
	            	// Only the first failure ends the chain. The ids still in img_upload_id stay
	            	// there, and their bitmaps stay in img_base64.
	            	AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, GroupLunchActivity.class);
	            	AbstractActivity.arr_messages.add(0, AbstractActivity.gif_self.getResources().getString(R.string.please_try_again));
	            }
		 }
	}
	/**
	 * Sends the edited group fields as a multipart form. On success it either starts the picture
	 * chain and queues the deletions, or, with nothing to upload, queues the deletions and goes
	 * straight to GroupLunchActivity.
	 */
	public static class editGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		JSONObject json_query;
		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
		
			json_query = params[0];
			JSONObject json_result = null;
			try
			{
				JSONObject json = new JSONObject(AbstractActivity.user.myself);
	
		    	MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/chat_groups/edit_group");
		    	http.connectForMultipart();
		    	
		    	http.addFormPart("user_id", json.getString("user_id"));
		    	http.addFormPart("api_key", "YOUR_API_KEY");
		    	// title, activity, description, members and expired_date must all be in params.
		    	// Any missing key throws, and the task returns null, so nothing is saved.
		    	http.addFormPart("title", json_query.getString("title"));
		    	http.addFormPart("activity", json_query.getString("activity"));
		    	http.addFormPart("description", json_query.getString("description"));
		    	http.addFormPart("members", json_query.getString("members"));
		    	http.addFormPart("expired_date", json_query.getString("expired_date"));
		    	
		    	http.finishMultipart();
		    	
		    	json_result = http.getArrayResponse();
			}
			catch(Exception e)
			{
				json_result = null;
			}
			return json_result;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
	        super.onPostExecute(json);
	       try
	       {
	    	   // A null result throws at getInt and is only logged. A non-2xx reply skips the
	    	   // whole block, so no pictures are uploaded or deleted.
	    	   if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
	    	   {
		    	   // The group id comes from the cached AbstractActivity.user.group_info, not from
		    	   // this reply. The reply body is never parsed here.
		    	   JSONObject object = new JSONObject(AbstractActivity.user.group_info);
		    	   if(GroupLunchCreateActivity.img_upload_id.size()>0) // start upload img
		    	   { 
		    	  		// Index 0 makes this the first message the never-closing alert shows.
		    	  		AbstractActivity.arr_messages.add(0,"Uploading pictures");
		    	   		// The alert stays up through the upload chain. The chain's end opens
		    	   		// GroupLunchActivity and replaces this screen.
		    	   		AbstractActivity.gif_self.showAlertNeverClose();
		    	   		// Uploads start before deletions are queued. With plain execute, both
		    	   		// share AsyncTask's serial queue, so the deletes run after this first
		    	   		// upload and ahead of uploads queued later from onPostExecute.
		    	   		HttpHelpers.uploadImg( GroupLunchCreateActivity.img_upload_id.get(0), object.getString("group_id")); // start
		    	   		
		    	   		// deleteImg runs only after the first upload has been queued, in the same
		    	   		// handler call.
		    	   		HttpHelpers.deleteImg( object.getString("group_id")); // delete image
		    	   }
		    	   else
		    	   {
		    		   // With no uploads, the deletes are queued and the screen changes at once.
		    		   // The delete replies are not awaited.
		    		   HttpHelpers.deleteImg( object.getString("group_id")); // delete image 
		    		   AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, GroupLunchActivity.class);
		    		   // The success text goes first in the queue for the screen being opened.
		    		   AbstractActivity.arr_messages.add(0, AbstractActivity.gif_self.getResources().getString(R.string.group_updated_successfully));
		    	   }
	    	   }
	       }catch(Exception e){e.printStackTrace();}
		}
	}
	/**
	 * Creates a group from the fields in params via a multipart form. On success it records that
	 * the user has a group, saves the user to shared preferences, and then either starts the
	 * picture chain or opens GroupLunchActivity.
	 */
	public static class createGroup extends AsyncTask<JSONObject, Void, JSONObject>
	{
		JSONObject json_query;
		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
			
			json_query = params[0];
			JSONObject json_result = null;
			
			try
			{
				JSONObject json = new JSONObject(AbstractActivity.user.myself);
				
				MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/chat_groups/create_group");
				http.connectForMultipart();
				
				http.addFormPart("user_id", json.getString("user_id"));
		    	http.addFormPart("api_key", "YOUR_API_KEY");
		    	http.addFormPart("title", json_query.getString("title"));
		    	http.addFormPart("activity", json_query.getString("activity"));
		    	http.addFormPart("description", json_query.getString("description"));
		    	http.addFormPart("members", json_query.getString("members"));
		    	// The same five fields as editGroup are required. A missing one makes the task
		    	// return null, and no group is created locally.
		    	http.addFormPart("expired_date", json_query.getString("expired_date"));
		    	
		    	http.finishMultipart();
		    	
		    	json_result = http.getArrayResponse();
			}
			catch(Exception e)
			{
				json_result = null;
			}
			
			return json_result;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
      		{
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		// The parsed body must carry group_id, which the upload chain below uses for
            		// every picture.
            		json = new JSONObject(json.getString("stringValue"));
            		
            		// Set and saved before any upload starts, so the group is recorded even if a
            		// later picture upload fails.
            		AbstractActivity.user.have_my_group = "true";
            		// Writing to shared preferences keeps have_my_group after the app restarts.
            		// deleteGroupNoNotification's in-memory change does not do this.
            		PrefUtils.setCurrentUser(AbstractActivity.user, AbstractActivity.gif_self); // save to shared preference

            		// img_upload_id is filled by the create screen. An empty list skips the alert
            		// and the chain entirely.
            		if(GroupLunchCreateActivity.img_upload_id.size()>0) // start upload img
            		{
            			AbstractActivity.arr_messages.add(0,"Uploading pictures");
            			AbstractActivity.gif_self.showAlertNeverClose();
    					// The first id in the list starts the chain. Each success in
    					// uploadPictureGroup calls uploadImg for the next one.
    					uploadImg( GroupLunchCreateActivity.img_upload_id.get(0), json.getString("group_id"));
    				}
            		else
            		{
    					// Without pictures, the success screen opens directly, with the same
    					// message the end of the upload chain uses.
    					AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, GroupLunchActivity.class);
    					AbstractActivity.arr_messages.add(0, AbstractActivity.gif_self.getResources().getString(R.string.group_created_successfully));
            		}
    				
				}
            } catch(Exception e) {e.printStackTrace();}
        }
	}
	
	/**
	 * Looks up a request named in a notification and, on a "true" result, marks it declined
	 * locally through updateRequestStatusFromNotification. The footer count is refreshed on any
	 * 200 or 201.
	 */
	public static class getRequestInfoDecline extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/get_request_info_decline?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				// request_id comes from params, as passed by the notification caller.
				url_string += "&request_id="+json_temp.getString("request_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// null is passed for the chat, since a declined request has no chat.
    					Requests.updateRequestStatusFromNotification(AbstractActivity.gif_self, json.getString("request_id"), "declined", null); // update local
    				}
    				
    				(new User()).getFooterNumber(); // refresh number
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	/**
	 * Like getRequestInfoDecline, but for an accepted request. It flags the chat list for reload
	 * and passes the reply's chat object, so the local update can attach the new chat.
	 */
	public static class getRequestInfoAccept extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/get_request_info_accept?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&request_id="+json_temp.getString("request_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// Set before the local update, so ChatsActivity rebuilds its list the next
    					// time it loads.
    					ChatsActivity.reload_chat_list = true;
    					
    					// The body must hold a chat object. A missing one throws, and the footer
    					// refresh below is skipped too.
    					Requests.updateRequestStatusFromNotification(AbstractActivity.gif_self, json.getString("request_id"), "accepted", json.getJSONObject("chat")); // update local
    				}
    				
    				(new User()).getFooterNumber(); // refresh number
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	/**
	 * Fetches a newly received request and its sender, saves both and shows a message. Unlike the
	 * decline and accept versions, it does not refresh the footer count.
	 */
	public static class getRequestInfoReceive extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/get_request_info_receive?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&request_id="+json_temp.getString("request_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// Both request and user objects must be in the body, or getJSONObject
    					// throws and nothing is saved.
    					Requests.saveRequestAndDisplayMessage(AbstractActivity.gif_self, json.getJSONObject("request"), json.getJSONObject("user")); // insert at local
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	/**
	 * Marks the user's requests as read on the server. On a "true" result it sets the first footer
	 * count to 0 locally and redraws the footer, then asks the server for fresh counts.
	 */
	public static class readRequest extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/read_request?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
            		json = new JSONObject(json.getString("stringValue"));			
					if(json.getString("result").equals("true"))
					{
						// footer_number is JSON array text with at least three entries. get(1) or
						// get(2) throw on a shorter array. For ["3","1","2"], the line below
						// builds ["0","1","2"]: the first count is zeroed and the other two are
						// kept.
						JSONArray jsonArray = new JSONArray(AbstractActivity.user.footer_number);
						
						(new User()).updateFooterNumber("[\"" + 0 + "\",\"" + jsonArray.get(1).toString() + "\",\"" + jsonArray.get(2).toString() + "\"]"); // get from user
						
						// The footer is redrawn from the updated local value before the server
						// refresh on the next call returns.
						AbstractActivity.gif_self.setFooterNumber();
					}
					(new User()).getFooterNumber(); // refresh number
        		}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	/**
	 * Declines a request from the listing. On "true" it updates the local row. When result is not
	 * "true" and code is "1", it shows the no-more-request popup; other codes change nothing.
	 */
	public static class declineRequest extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/decline_request?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&request_id="+json_temp.getString("request_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					Requests.updateRequestStatusFromListing(AbstractActivity.gif_self, json.getString("request_id"), "declined", null); // update local
    				}
    				else if(json.getString("code").equals("1")) // request is not available
    				{
    					// Only reached when result is not "true"; a body without a code key throws
    					// here and is logged.
    					AbstractActivity.gif_self.showPopup(AbstractActivity.gif_self.getResources().getString(R.string.no_more_request));
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	
	/**
	 * Accepts a request from the listing. On "true" it flags the chat list for reload and stores
	 * the accepted state with the reply's chat. Otherwise it shows the popup for error_code.
	 */
	public static class acceptRequest extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/accept_request?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&request_id="+json_temp.getString("request_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					ChatsActivity.reload_chat_list = true;
    					
    					// The chat object from the reply is handed to the local update along with
    					// the new status.
    					Requests.updateRequestStatusFromListing(AbstractActivity.gif_self, json.getString("request_id"), "accepted", json.getJSONObject("chat")); // update local
    				}
    				else
    					AbstractActivity.gif_self.showPopupByCode(json.getString("error_code"));
    				
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	/**
	 * Deletes a request on the server and, on a "true" result, marks it "deleted" locally. Any
	 * other result leaves the local row unchanged without a message.
	 */
	public static class deleteRequest extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/delete_request?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&request_id="+json_temp.getString("request_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// The status string is "deleted", so the local row is updated rather than
    					// removed here.
    					Requests.updateRequestStatusFromListing(AbstractActivity.gif_self, json.getString("request_id"), "deleted", null); // update local
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	
	/**
	 * Sends a new request to receiver_id with request_from as given by the caller. On "true" it
	 * saves the returned request with no user object; otherwise it shows the popup for error_code.
	 */
	public static class sendRequest extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_temp = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/requests/send_request?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&request_from="+json_temp.getString("request_from");
				// Both request_from and receiver_id must be in params, or the task returns null
				// and no popup appears.
				url_string += "&receiver_id="+json_temp.getString("receiver_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// null is passed for the user because the sender is the current user.
    					Requests.saveRequestAndDisplayMessage(AbstractActivity.gif_self, json.getJSONObject("request"), null); // insert at local
    				}
    				else
    					AbstractActivity.gif_self.showPopupByCode(json.getString("error_code"));
    				
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	
	/**
	 * Fetches a received perkie by id, passed as the String argument, and stores it with its
	 * sender. The footer count is refreshed on any 200 or 201. The id is kept in a field, although
	 * the handler reads only the reply.
	 */
	public static  class getPerkieInfoReceive extends AsyncTask<String, Void, JSONObject>
	{
		private String perkie_id = "";
		@Override
		protected JSONObject doInBackground(String... params)
		{
			perkie_id = params[0];
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/perkies/get_perkie_info_receive?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				// perkie_id is appended as given, so a null argument is sent as the text "null".
				url_string += "&perkie_id="+perkie_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// Static call: receivePerkie gets the two objects from the body and needs
    					// no context argument.
    					Perkies.receivePerkie(json.getJSONObject("perkie"), json.getJSONObject("user")); // insert perkie to local
    				}
    				
    				(new User()).getFooterNumber(); // refresh number
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	/**
	 * Deletes a perkie on the server. On "true" it updates its local status with the id from the
	 * reply; otherwise it shows the popup for error_code.
	 */
	public static class deletePerkie extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json_query = null;
			String perkie_id = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/perkies/delete_perkie?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&perkie_id="+perkie_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// The perkie id is read from the reply, not from the argument passed to
    					// execute.
    					Perkies.updatePerkieStatus(AbstractActivity.gif_self, json.getString("perkie_id")); // update perkie to local
    				}
    				else AbstractActivity.gif_self.showPopupByCode(json.getString("error_code"));
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	/**
	 * Marks a perkie as read on the server and, on "true", locally. Other results are ignored
	 * without a message.
	 */
	public static class readPerkie extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json_query = null;
			String perkie_id = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/perkies/read_perkie?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&perkie_id="+perkie_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}
			catch(Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					(new Perkies(AbstractActivity.gif_self)).markPerkieAsRead(json.getString("perkie_id")); // update perkie to local
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	/**
	 * Sends a perkie of perkie_type to receiver_id. On any 200 or 201 it re-enables sending
	 * through ClickFunction.can_send, then saves the perkie locally or shows the error popup.
	 */
	public static class sendPerkie extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject json_query = null;
			JSONObject json_perkie = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/perkies/send_perkie?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&perkie_type="+json_perkie.getString("perkie_type");
				// Both perkie_type and receiver_id are required, or the task returns null.
				url_string += "&receiver_id="+json_perkie.getString("receiver_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}
			catch(Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
            		// The flag is reset before the result check, so a refused send also re-enables
            		// sending. It is only reset on a 200 or 201 reply; a null or other status
            		// leaves it as it was.
            		ClickFunction.can_send = true;
    				if(json.getString("result").equals("true"))
    				{
    					// The saved perkie is the one the server returned, not the values sent.
    					Perkies.sendPerkie(AbstractActivity.gif_self, json.getJSONObject("perkie")); // insert to local
    				}
    				else
    					AbstractActivity.gif_self.showPopupByCode(json.getString("error_code"));
            	}
            }
            catch(Exception e) {e.printStackTrace();}
        }
	}
	
	
	/**
	 * Reports that the user has seen the given event. There is no onPostExecute, so the reply is
	 * not used here.
	 */
	public static  class seeEvent extends AsyncTask<String, Void, JSONObject>
	{
		private String event_id = "";
		@Override
		protected JSONObject doInBackground(String... params)
		{
			event_id = params[0];
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/configs/see_event?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				// The event id arrives as the String argument; checkEvent is where such ids are
				// read from the server.
				url_string += "&event_id="+event_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
	}
	
	/**
	 * Tells the server the user logged out. The reply is not handled, so local logout steps are
	 * left to the caller.
	 */
	public static  class  logout extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/log_out?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
				
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
	}
	
	/**
	 * Fetches another user's profile by kaki_id. On "true" it saves and displays it through
	 * Users.saveUserAndDisplay.
	 */
	public static  class getUserInfo extends AsyncTask<String, Void, JSONObject>
	{
		private String kaki_id = "";
		@Override
		protected JSONObject doInBackground(String... params)
		{
			kaki_id = params[0];
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/get_user_info?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				// kaki_id is the other user. user_id is the caller, sent on every request in this
				// class.
				url_string += "&kaki_id="+kaki_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					(new Users(AbstractActivity.gif_self)).saveUserAndDisplay(json.getJSONObject("user"));
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace(); }
        }
	}
	
	/**
	 * Same request as getUserInfo, but it saves the profile with saveUserOnly and does not display
	 * it.
	 */
	public static  class getUserInfoForAndroidOnly extends AsyncTask<String, Void, JSONObject>
	{
		private String kaki_id = "";
		@Override
		protected JSONObject doInBackground(String... params)
		{
			kaki_id = params[0];
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/get_user_info?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&kaki_id="+kaki_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					(new Users(AbstractActivity.gif_self)).saveUserOnly(json.getJSONObject("user"));
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace(); }
        }
	}
	
	/**
	 * Reports another user, sending kaki_id, chat_id and a free-text message. Any 200 or 201 shows
	 * a fixed confirmation popup without reading the body.
	 */
	public static  class reportUser extends AsyncTask<JSONObject, Void, JSONObject>
	{
		private JSONObject json_params;
		@Override
		protected JSONObject doInBackground(JSONObject... params)
		{
			json_params = params[0];
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/report_kaki?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&kaki_id="+json_params.getString("kaki_id");
				url_string += "&chat_id="+json_params.getString("chat_id");
				// The free-text message is the only value here passed through URLEncoder. With
				// UTF-8, "bad & rude" becomes "bad+%26+rude", so the & cannot start a new query
				// parameter.
				url_string += "&message="+URLEncoder.encode(json_params.getString("message"), "UTF-8");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
            	{
            		// The popup text is a fixed string, not a string resource.
            		AbstractActivity.gif_self.showPopup("Report Kaki successfully");
            	}
            }
            catch(Exception e) {e.printStackTrace(); }
        }
	}
	
	
	/**
	 * Unblocks a user. blocker_id is kept as a field because the local unblock uses the id passed
	 * in, not one from the reply.
	 */
	public static  class unblockUser extends AsyncTask<String, Void, JSONObject>
	{
		private String blocker_id = "";
		@Override
		protected JSONObject doInBackground(String... params)
		{
			blocker_id = params[0];
			JSONObject json_query = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/unblock_user?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&blocker_id="+blocker_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// Runs only on a "true" result, with the id captured in doInBackground.
    					Blocks.unblockUser(AbstractActivity.gif_self, blocker_id);
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace(); }
        }
	}
	
	/**
	 * Blocks a user. On "true" it flags the chat list for reload and saves the block object
	 * returned by the server.
	 */
	public static  class blockUser extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject json_query = null;
			String blocker_id = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/block_user?api_key=YOUR_API_KEY";
				url_string += "&user_id="+(new JSONObject(AbstractActivity.user.myself)).getString("user_id");
				url_string += "&blocker_id="+blocker_id;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json_query = myHttp.getArrayResponse();
			}catch (Exception e) {json_query = null;}
			return json_query;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
            {
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		json = new JSONObject(json.getString("stringValue"));			
    				if(json.getString("result").equals("true"))
    				{
    					// Setting the flag makes ChatsActivity rebuild its list, so chats with the
    					// blocked user can drop out.
    					ChatsActivity.reload_chat_list = true;
    					
    					Blocks.blockUser(AbstractActivity.gif_self, json.getJSONObject("block")); // drop user at local
    				}
            	}
            }
            catch(Exception e) {e.printStackTrace(); }
        }
	}
	
	
	/**
	 * Asks the server to remove the user's animation. On success it clears the stored animation
	 * file name and saves the user to shared preferences.
	 */
	public static class removeAnimation extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) 
		{
			JSONObject json_result = null;
			try
			{
				JSONObject json = new JSONObject(AbstractActivity.user.myself);
	
		    	MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/users/remove_animation");
		    	http.connectForMultipart();
		    	
		    	http.addFormPart("user_id", json.getString("user_id"));
		    	http.addFormPart("api_key", "YOUR_API_KEY");
		    	
		    	http.finishMultipart();
		    	
		    	json_result = http.getArrayResponse();
			}
			catch(Exception e)
			{
				json_result = null;
			}
			
			return json_result;
		}
		
		 @Override
	        protected void onPostExecute(JSONObject json) {
	            super.onPostExecute(json);
	            try
				{
	            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
	            	{
	            		// This endpoint's stringValue is compared with "true" directly instead of
	            		// being parsed as a JSON body, as the other tasks do.
	            		if(json.getString("stringValue").equals("true"))
	            		{
	            			// The field is set to the text "null", not to a JSON null, so readers
	            			// must compare against that string.
	            			AbstractActivity.user.updateUser("animation_file_name", "null");
	            			PrefUtils.setCurrentUser(AbstractActivity.user, AbstractActivity.gif_self); // save to shared preference
	            		}
	            	}
				}catch(Exception e){e.printStackTrace();}
		 }
	}
	
	/**
	 * Posts field_names and field_values exactly as the caller built them. Their format is set by
	 * the caller.
	 */
	public static class updateFields extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
		
			JSONObject json_query = params[0];
			JSONObject json_result = null;
			try
			{
				JSONObject json = new JSONObject(AbstractActivity.user.myself);
	
		    	MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/users/update_fields");
		    	http.connectForMultipart();
		    	
		    	http.addFormPart("user_id", json.getString("user_id"));
		    	http.addFormPart("api_key", "YOUR_API_KEY");
		    	http.addFormPart("field_names", json_query.getString("field_names"));
		    	// Both keys must be in params. A missing one throws, and the task returns null.
		    	http.addFormPart("field_values", json_query.getString("field_values"));
		    	
		    	http.finishMultipart();
		    	
		    	json_result = http.getArrayResponse();
			}
			catch(Exception e)
			{
				json_result = null;
			}
			
			return json_result;
		}
		
		 @Override
	        protected void onPostExecute(JSONObject json) {
	            super.onPostExecute(json);
	            try
				{
	            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
	            	{
	            		json = new JSONObject(json.getString("stringValue"));
	            		if(json.getString("result").equals("true"))
	            		{
	            			
	            		}
	            	}
					
				}catch(Exception e){e.printStackTrace();}
		 }
	}

	/**
	 * Posts every key and value in params as form fields to check_udid. If the reply's result is
	 * "false", it logs the user out locally.
	 */
	public static class checkUdid extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
		
			JSONObject json_query = params[0];
			JSONObject json_result = null;
			try
			{
		    	MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/users/check_udid");
		    	http.connectForMultipart(); 

		    	
		    	// The key is added first; the loop below may add more fields, and none of them
		    	// come from myself.
		    	http.addFormPart("api_key", "YOUR_API_KEY");
		    	
		    	// The raw Iterator is cast per item; the cast to String holds because JSONObject
		    	// keys are strings. Every key is sent, so the caller controls the whole form.
		    	Iterator iterator =  json_query.keys();
		        while(iterator.hasNext()){
		            String key = (String) iterator.next();
		            
		            http.addFormPart(key, json_query.getString(key));
		        }
		    	
		    	http.finishMultipart();
		    	
		    	// This task reads the reply with getResponse, while the others use
		    	// getArrayResponse. The handler still expects statusCode and stringValue.
		    	json_result = http.getResponse();
			}
			catch(Throwable e)
			{
				// Unlike the other tasks, it prints the failure and catches Throwable, so errors
				// as well as exceptions become a null result.
				e.printStackTrace();
				json_result = null;
			}
			
			return json_result;
		}
		 @Override
	        protected void onPostExecute(JSONObject json) {
	            super.onPostExecute(json);
	            try
				{
	            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) {
	            		json = new JSONObject(json.getString("stringValue"));
	            		// Only an explicit "false" logs out. A null result, a non-2xx status or
	            		// any other value keeps the user signed in.
	            		if(json.getString("result").equals("false")) { // log out
	            			AbstractActivity.user.logOut();
	            		}
	            	}
	            	
				}catch(Exception e){e.printStackTrace();}
		 }
	}	
	/**
	 * Asks the server for an admin event for the user. On "true" it stores the event's name, url
	 * and id in static fields and opens a custom popup that reads them.
	 */
	public static class checkEvent extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/configs/check_event?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // This handler checks for null before getInt, so a failed request is skipped without
            // throwing.
            if(json!=null)
            {
            	try
    			{
            		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 )
            		{
            			json = new JSONObject(json.getString("stringValue"));			

            			if(json.getString("result").equals("true"))
            			{
            				// The three statics are set before showCustomPopup is called, so the
            				// popup can read them when it is built.
            				AbstractActivity.admin_notification_message = json.getString("name");
            				AbstractActivity.admin_notification_url = json.getString("url");
            				AbstractActivity.admin_notification_event_id = json.getString("event_id");
            				
            				// The tag "admin_notification_event" selects how showCustomPopup
            				// treats this layout.
            				AbstractActivity.gif_self.showCustomPopup( R.layout.alert_dialog_message, "admin_notification_event");
            			}
            		}
            	}catch(Exception e){e.printStackTrace();}
            }
		}
	}
	
	/**
	 * Fetches the users named in ids and saves each one locally. ids is passed unchanged, so its
	 * format comes from the caller.
	 */
	public static class synceUsers extends AsyncTask<String, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			String ids = params[0];
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_users?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				// ids is appended raw. The caller must already have it in the server's expected
				// form.
				url_string += "&ids="+ids;
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			
    				JSONArray jsonArray = json.getJSONArray("users");
    				int len = jsonArray.length();
    				
    				// Each user is saved in order. An exception partway through stops the loop,
    				// and users already saved stay saved.
    				for(int i=0; i<len; i++)
    				{
    					(new Users(AbstractActivity.gif_self, jsonArray.getJSONObject(i))).saveUser();
    				}
    				
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Fills in missing profile defaults, then posts the profile fields to synce_user and stores
	 * the user object the server returns.
	 */
	public static class synceUser extends AsyncTask<Void, Void, JSONObject>
	{
		
		@Override
		protected JSONObject doInBackground(Void... params) 
		{
		
			JSONObject json_query = null;
			JSONObject json_result = null;
			
			try
			{
				json_query = new JSONObject(AbstractActivity.user.myself);
				// json_query holds the values from before any default is applied. An empty
				// industry or the text "Industry" becomes "Self Employed".
				if(json_query.getString("industry").equals("") || json_query.getString("industry").equals("Industry")) // set default
				{
					AbstractActivity.user.updateUser("industry", "Self Employed");
					PrefUtils.setCurrentUser(AbstractActivity.user, AbstractActivity.gif_self); // save to shared preference
				}
				
				// "", "," and ",," count as empty. The default ",0,1,2,3,4," lists five entries,
				// with a comma at each end.
				if(json_query.getString("interests").equals("") || json_query.getString("interests").equals(",") || json_query.getString("interests").equals(",,")) // set default
				{
					AbstractActivity.user.updateUser("interests", ",0,1,2,3,4,");
					// The user is saved to shared preferences after each default, so every change
					// persists even if a later step throws.
					PrefUtils.setCurrentUser(AbstractActivity.user, AbstractActivity.gif_self); // save to shared preference
				}
				
				// Same empty tests and same default as interests.
				if(json_query.getString("upfors").equals("") || json_query.getString("upfors").equals(",") || json_query.getString("upfors").equals(",,")) // set default
				{
					AbstractActivity.user.updateUser("upfors", ",0,1,2,3,4,");
					PrefUtils.setCurrentUser(AbstractActivity.user, AbstractActivity.gif_self); // save to shared preference
				}
				
				
				// myself is parsed again here rather than reusing json_query, so the form reads
				// whatever myself holds after the default steps.
				JSONObject json = new JSONObject(AbstractActivity.user.myself);
	
		    	MyHttp http = new MyHttp("https://api.mealmates.example/api/v3/synce/synce_user");
		    	http.connectForMultipart();
		    	
		    	http.addFormPart("user_id", json.getString("user_id"));
		    	http.addFormPart("api_key", "YOUR_API_KEY");
		    	http.addFormPart("function", "synce_user");
		    	// with_local_data is sent as "1". The form also carries the local profile fields
		    	// below.
		    	http.addFormPart("with_local_data", "1");
		    	
		    	http.addFormPart("display_name", json.getString("display_name"));
		    	http.addFormPart("description", json.getString("description"));
		    	http.addFormPart("status_message", json.getString("status_message"));
		    	http.addFormPart("use_app_for", json.getString("use_app_for"));
		    	http.addFormPart("interests", json.getString("interests"));
		    	http.addFormPart("industry", json.getString("industry"));
		    	// Every field read here must exist in myself, or getString throws and the task
		    	// returns null.
		    	http.addFormPart("upfors", json.getString("upfors"));

		    	
		    	http.finishMultipart();
		    	
		    	json_result = http.getArrayResponse();
			}
			catch(Exception e)
			{
				json_result = null;
			}
			
			return json_result;
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
            	if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
            	{
            		// The body must contain a user object. Otherwise getJSONObject throws, and the
            		// local user is left as it was.
            		json = new JSONObject(json.getString("stringValue"));
            		(new User()).updateSynceUser(json.getJSONObject("user"));
            	}
				
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads the user's block list, saves each block locally, and records each blocked user's
	 * id in User.json_ids_synce.
	 */
	public static class synceBlocks extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_blocks?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("blocks");
        				int len = jsonArray.length();
        				
        				for(int i=0; i<len; i++)
        				{
        					// Each array entry becomes its own Blocks object before saving.
        					Blocks blocks = new Blocks(AbstractActivity.gif_self, jsonArray.getJSONObject(i));
        					
        					blocks.saveBlock();
        					
        					// json_ids_synce is keyed and valued by the same user id, so a user
        					// met several times during syncing is stored once.
        					User.json_ids_synce.put(blocks.block.getAsString("user_id"), blocks.block.getAsString("user_id")); // added to synce
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads the user's chat groups and saves each locally. No user ids are collected for
	 * syncing.
	 */
	public static class synceChatGroups extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_chat_groups?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("chat_groups");
        				int len = jsonArray.length();
        				
        				// An exception on any entry stops the loop, and earlier groups stay saved.
        				for(int i=0; i<len; i++)
        				{
        					(new Chats(AbstractActivity.gif_self, jsonArray.getJSONObject(i))).saveChat();
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads the user's chat boxes, saves each, and records the other user's id in
	 * User.json_ids_synce.
	 */
	public static class synceChatBoxs extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_chat_boxs?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("chat_boxs");
        				int len = jsonArray.length();
        				
        				for(int i=0; i<len; i++)
        				{
        					Chats chats = new Chats(AbstractActivity.gif_self, jsonArray.getJSONObject(i));
        					chats.saveChat();
        					
        					// The id comes from chats.chat after saveChat. A missing user_id key
        					// is handled by getAsString, not by JSON.
        					User.json_ids_synce.put(chats.chat.getAsString("user_id"), chats.chat.getAsString("user_id")); // added to synce 
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads the perkies the user sent and saves them, recording each other user's id for
	 * syncing.
	 */
	public static class synceSendPerkies extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_send_perkies?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		// Only 200 is accepted here; 201, which the other sync tasks accept, skips the
        		// update.
        		if(json.getInt("statusCode") == 200) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("send_perkies");
        				int len = jsonArray.length();
        				
        				for(int i=0; i<len; i++)
        				{
        					Perkies perkies = new Perkies(AbstractActivity.gif_self, jsonArray.getJSONObject(i));
        					perkies.savePerkie();

        					// Same de-duplicating put as the other sync tasks: the user id is both
        					// the key and the value.
        					User.json_ids_synce.put(perkies.perkie.getAsString("user_id"), perkies.perkie.getAsString("user_id")); // added to synce
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads received perkies and saves each, recording the other user's id for syncing.
	 */
	public static class synceReceivePerkies extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_receive_perkies?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("receive_perkies");
        				int len = jsonArray.length();
        				
        				for(int i=0; i<len; i++)
        				{
        					Perkies perkies = new Perkies(AbstractActivity.gif_self, jsonArray.getJSONObject(i));
        					perkies.savePerkie();
        					
        					// Ids gathered here are later available to a user sync through the
        					// shared static map.
        					User.json_ids_synce.put(perkies.perkie.getAsString("user_id"), perkies.perkie.getAsString("user_id")); // added to synce
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads the requests the user sent, saves each, and records the other user's id for
	 * syncing.
	 */
	public static class synceSendRequest extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_send_requests?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("send_requests");
        				int len = jsonArray.length();
        				
        				for(int i=0; i<len; i++)
        				{
        					Requests requests = new Requests(AbstractActivity.gif_self, jsonArray.getJSONObject(i));
        					requests.saveRequest();
        					
        					// The id comes from the saved request's values, read with getAsString.
        					User.json_ids_synce.put(requests.request.getAsString("user_id"), requests.request.getAsString("user_id")); // added to synce
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads received requests, saves each, and records the sender's id for syncing.
	 */
	public static class synceReceiveRequest extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_receive_requests?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("receive_requests");
        				int len = jsonArray.length();
        				
        				for(int i=0; i<len; i++)
        				{
        					Requests requests = new Requests(AbstractActivity.gif_self, jsonArray.getJSONObject(i));
        					requests.saveRequest();
        					
        					// Duplicate senders collapse to one entry, because the id is the map
        					// key.
        					User.json_ids_synce.put(requests.request.getAsString("user_id"), requests.request.getAsString("user_id")); // added to synce
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Downloads perkies newer than timing_receive and timing_send and saves each, with its user.
	 * If any perkie is new, it resets the received list's scroll position and reopens
	 * PerkiesActivity when that screen is in front.
	 */
	public static class synceNewPerkies extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params)
		{
			JSONObject json = null;
			
			try{
				JSONObject json_query = params[0];
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_new_perkies?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&timing_receive="+json_query.getString("timing_receive");
				// Both timing values are passed as text. Their format must match what the server
				// expects.
				url_string += "&timing_send="+json_query.getString("timing_send");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("new_perkies");
        				int len = jsonArray.length();
        				
        				// auto_open starts false, and a single new perkie is enough to set it.
        				boolean auto_open = false;
        				for(int i=0; i<len; i++)
        				{
        					// Once auto_open is true, checkPerkieHaveNew is no longer called. Each
        					// check runs before its perkie is saved, so it sees the local state
        					// from before that save.
        					if(auto_open == false)
        					{
        						auto_open = (new Perkies(AbstractActivity.gif_self)).checkPerkieHaveNew(jsonArray.getJSONObject(i)) ;
        					}
        					(new Perkies(AbstractActivity.gif_self, jsonArray.getJSONObject(i))).savePerkie();
        					(new Users(AbstractActivity.gif_self, jsonArray.getJSONObject(i))).saveUser();
        				}
        				
        				if(auto_open == true) // open perkies
        				{
        					// Both positions go to 0, so the received list opens at its first
        					// item.
        					PerkiesActivity.pos_index_received = 0;
        					PerkiesActivity.pos_top_received = 0;
        					
        					// PerkiesActivity reopens only if it is already in front. On another
        					// screen only the positions are reset.
        					if(AbstractActivity.gif_self.getClass().getSimpleName().equals("PerkiesActivity"))
        						AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, PerkiesActivity.class);
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Same flow as synceNewPerkies, for requests. New ones reset RequestsActivity's received
	 * position and reopen that screen when it is in front.
	 */
	public static class synceNewRequests extends AsyncTask<JSONObject, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(JSONObject... params)
		{
			JSONObject json = null;
			
			try{
				JSONObject json_query = params[0];
				String url_string = "https://api.mealmates.example/api/v3/synce/synce_new_requests?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				url_string += "&timing_receive="+json_query.getString("timing_receive");
				// timing_receive and timing_send are both required; a missing key returns null.
				url_string += "&timing_send="+json_query.getString("timing_send");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			

        			if(json.getString("result").equals("true"))
        			{
        				JSONArray jsonArray = json.getJSONArray("new_requests");
        				int len = jsonArray.length();
        				
        				boolean auto_open = false; // auto open new request
        				
        				for(int i=0; i<len; i++)
        				{
        					if(auto_open == false)
        					{
        						// Checked before each save, and skipped once any new request has
        						// been found.
        						auto_open = (new Requests(AbstractActivity.gif_self)).checkRequestHaveNew(jsonArray.getJSONObject(i));
        					}
        					
        					(new Requests(AbstractActivity.gif_self, jsonArray.getJSONObject(i))).saveRequest();
        					(new Users(AbstractActivity.gif_self, jsonArray.getJSONObject(i))).saveUser();
        				}
        				
        				if(auto_open == true) // open request
        				{
        					// Resetting both values makes the received list start from its first
        					// item.
        					RequestsActivity.pos_index_received = 0;
        					RequestsActivity.pos_top_received = 0;
        					
        					// Compared by simple class name. Other screens keep their place, and
        					// only the stored positions change.
        					if(AbstractActivity.gif_self.getClass().getSimpleName().equals("RequestsActivity"))
        						AbstractActivity.gif_self.openActivity(AbstractActivity.gif_self, RequestsActivity.class);
        				}
        			}
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Fetches the footer badge counts and the chat item counts and stores them on User.
	 */
	public static class getFooterNumber extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/get_footer_number?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) // sync data to local
        		{
        			json = new JSONObject(json.getString("stringValue"));			
        			
        			// The static flag is cleared only on a 200 or 201. A failed request leaves it
        			// as it was.
        			User.is_getting_footer_number = false;
        			(new User()).updateFooterNumber(json.getString("numbers"));
        			
        			(new User()).updateChatNumber(json.getString("chat_box_items"), json.getString("chat_group_items"));
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Fetches the user's food number and stores it through updateFoodNumber.
	 */
	public static class getFoodNumber extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			
			try{
				String url_string = "https://api.mealmates.example/api/v3/users/get_food_number?api_key=YOUR_API_KEY";
				url_string += "&user_id="+new JSONObject(AbstractActivity.user.myself).getString("user_id");
				
				MyHttp myHttp = new MyHttp(url_string);
				myHttp.connectForMultipartGet();			
				json = myHttp.getArrayResponse();				
			}
			catch (Exception e)
			{
				json = null;
			}
			
			return json;
		}
		
		@Override
	    protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try
			{
        		if(json.getInt("statusCode") == 200 || json.getInt("statusCode") == 201 ) 
        		{
        			json = new JSONObject(json.getString("stringValue"));			
        			// food_number is read as text and stored unchanged.
        			AbstractActivity.user.updateFoodNumber(json.getString("food_number"));
        		}
			}catch (Exception e) {e.printStackTrace();}
		}
	}
	
}
