/*
 * Stores and queries rows of the "requests" table through a MySQLiteHelper, keeping one request's
 * request_id, type, user_id, status and created_at in a ContentValues that saveRequest and
 * deleteRequest act on. The static helpers react to a request's status change, send new requests
 * and fetch request info through HttpHelpers tasks. They update shared state on AbstractActivity
 * (gif_self, adapter, arr_messages, user) and show alerts or popups. A status update reads the
 * stored row, sets its status, rebuilds a Requests from that JSON, saves it, and only then
 * branches on the new status.
 */
package com.brabevel.lunchkaki.models;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.adapter.RequestsAdapter;
import com.brabevel.lunchkaki.db.MySQLiteHelper;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.HttpHelpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requests {
    
	/**
	 * Helper built per instance from the given Context; every query and write in this class goes
	 * through it.
	 */
	private MySQLiteHelper db;
	/**
	 * Holds the single request that saveRequest and deleteRequest write or remove, keyed by
	 * request_id.
	 */
	public ContentValues request;

	/**
	 * Every field starts as an empty string, so all five keys exist before any save or delete.
	 */
	public Requests(Context activity) {
		
		db = new MySQLiteHelper(activity);
		
		request = new ContentValues();
		request.put("request_id", "");
		request.put("type", "");
		request.put("user_id", "");
		request.put("status", "");
		request.put("created_at", "");
	}
	
	public Requests(Context activity, JSONObject object) {
		// getString throws on a missing key and the catch ignores it, so that field and every
		// later one are left unset.
		try {
			db = new MySQLiteHelper(activity);
			
			request = new ContentValues();
			request.put("request_id", object.getString("request_id"));
			request.put("type", object.getString("type"));
			request.put("user_id", object.getString("user_id"));
			request.put("status", object.getString("status"));
			request.put("created_at", object.getString("created_at"));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Builds one list with pending received requests (type '0') first, then sent requests (type
	 * '1') and settled received ones, each group newest first, and pages over the merged list in
	 * memory.
	 */
	public JSONArray getAllRequestsWithLimit(int start, int limit) {

		JSONArray pendingReceived = db.selectParamsWithLimitAndConditions("requests", 0, 999999999, " WHERE type='0' AND status= 'pending' ORDER BY created_at DESC ");
		JSONArray sentAndOld = db.selectParamsWithLimitAndConditions("requests", 0, 999999999, " WHERE type='1' OR (type='0' and status!='pending') ORDER BY created_at DESC");

		JSONArray result_array = new JSONArray();
		for(int i = 0; i < pendingReceived.length(); i++){
			try {
				result_array.put(pendingReceived.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for(int i = 0; i < sentAndOld.length(); i++){
			try {
				result_array.put(sentAndOld.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONArray subsetObj = new JSONArray();
		// Returns at most limit items starting at index start. With start=10, limit=5 and 12
		// merged rows, only rows 10 and 11 are returned. When start is past the end, the result is
		// empty.
		for(int i = start; i < result_array.length(); i++){

			if(i < (start + limit))
				try {
					subsetObj.put(result_array.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return subsetObj;
	}

	public JSONArray getRequestsWithLimit(String type, int start, int limit) {
		
		// The type is placed between quotes in the WHERE text as given; start and limit go
		// straight to the helper.
		String sql_where = " WHERE type='" + type + "' ";
		
		return db.selectParamsWithLimitAndConditionsAndOrder("requests", start, limit, sql_where);
	}
	
	public JSONObject getRequest(String request_id) throws JSONException {
		
		// Returns the first element of the lookup, or null when nothing matches the id.
		JSONArray arr = db.selectByKey("requests", "request_id", request_id);
		JSONObject object;
		if(arr.length() > 0) {
			object = arr.getJSONObject(0);
		} else {
			object = null;
		}
		return object;
	}

	public JSONObject getLastRequest(String type) throws JSONException {

		// Same first-or-null rule as getRequest, applied to the lookup by type.
		JSONArray arr = db.selectByKeyOrderCreate("requests", type);
		JSONObject object;
		if(arr.length() > 0) {
			object = arr.getJSONObject(0);
		} else {
			object = null;
		}
		return object;
	}

	/**
	 * Removes stored requests with the same user_id and type, then updates the row with this
	 * request_id if one remains, otherwise inserts it.
	 */
	public boolean saveRequest() {
		boolean status;

		// The delete runs through a second instance whose helper is opened on
		// AbstractActivity.gif_self, not on this instance's context.
		Requests requests = new Requests(AbstractActivity.gif_self);
		requests.deleteRequestOfUser(request.getAsString("user_id"), request.getAsString("type"));

		// If the deletion above already removed the row with this request_id, arr is empty and the
		// request is inserted fresh rather than updated.
		JSONArray arr = db.selectByKey("requests", "request_id", request.getAsString("request_id"));
		
		if(arr.length() > 0){
			status = db.updateParams("requests", request, "request_id");
		}else{
			status = db.postParams("requests", request);
		}

		return status;
	}
	
	/**
	 * Returns true for an id not stored yet or a stored status that differs from the incoming one,
	 * and false when they match or the JSON lacks a key.
	 */
	public boolean checkRequestHaveNew(JSONObject object) {
		try {
			JSONArray arr = db.selectByKey("requests", "request_id", object.getString("request_id"));
			if(arr.length() > 0){
				JSONObject rs = getRequest(object.getString("request_id"));
				if(!rs.getString("status").equals(object.getString("status"))){
					return true;
				}else{
					return false;
				}
			}else{
				return true;
			}
			
		} catch (JSONException e) {
			return false;
		}
	}
	
	public boolean deleteRequest() {
		return db.deleteParams("requests", request, "request_id");
	}

	public boolean deleteRequestOfUser(String user_id, String type) {
		return db.deleteByUserIdAndType("requests", user_id, "user_id", type, "type");
	}

	public boolean deleteRequestByUserId(String user_id) {
		return db.deleteByUserId("requests", user_id, "user_id");
	}
	
	public boolean deleteAllRequests() {
		return db.deleteAllParams("requests");
	}
	
	public JSONArray getRequestById(String id) {
		
		return db.selectByKey("requests", "request_id", id);
	}

	/**
	 * True only when a pending row of type '1' exists for this user.
	 */
	public boolean haveRequestWithUser(String user_id){
		JSONArray requests = db.selectBy3Key("requests", "user_id", user_id, "type", "1", "status", "pending");
		if(requests.length() > 0){
			return true;
		}else{
			return false;
		}
	}

	public JSONArray getAllRequests(){
		return  db.selectAll("requests");
	}
	
	
	
	/**
	 * The request must already be stored, because a missing row makes object_self null.
	 */
	public static void updateRequestStatusFromListing(Context activity, String request_id, String val, JSONObject data) throws JSONException {
		// An empty instance is enough here, because only its helper is used for the lookup.
		Requests request = new Requests(activity);
		
		JSONObject object_self = request.getRequest(request_id);
		object_self.put("status", val);
		request = new Requests(activity, object_self);
		request.saveRequest();
		
		// Any value other than "declined" or "deleted", such as an acceptance, falls to the
		// default branch, which stores the chat and opens its window.
		switch(val) {
			default: {
				new Chats(activity).saveChatAndOpenChatWindow(activity, data, AbstractActivity.gif_self.getString(R.string.request_accepted_successfully));
				break;
			}
			case "declined": {
				// Finds the first list entry for this request's user, marks its nested requests
				// status as declined, writes the edited JSON back into the list and refreshes the
				// adapter.
				AdapterDataSwitcher switcher = new AdapterDataSwitcher();
				ArrayList<String> arr_data = switcher.create(AbstractActivity.adapter);
				
				for(int i = 0; i < arr_data.size(); i++){
					JSONObject old_tmp_sp = new JSONObject(arr_data.get(i));
					if(old_tmp_sp.getString("user_id").equals(object_self.getString("user_id"))){
						old_tmp_sp.getJSONObject("requests").put("status", "declined");
						arr_data.set(i, old_tmp_sp.toString());
						AbstractActivity.adapter.notifyDataSetChanged();
						break;
					}
				}
				AbstractActivity.arr_messages.add(AbstractActivity.gif_self.getString(R.string.request_declined_successfully));
				AbstractActivity.gif_self.showAlert();
				break;
			}
			// The row was just saved with status "deleted" and is then removed, after which the
			// list row is dropped with a message.
			case "deleted": {
				request.deleteRequest();
				RequestsAdapter.removeRequestRow(AbstractActivity.gif_self.getString(R.string.request_deleted_successfully));
				break;
			}
		}
		
	}
	
	/**
	 * Unlike the listing variant, there is no "deleted" case, so any value other than "declined"
	 * takes the accepted path.
	 */
	public static void updateRequestStatusFromNotification(Context activity, String request_id, String val, JSONObject data) throws JSONException {
		Requests request = new Requests(activity);
		
		JSONObject object_self = request.getRequest(request_id);
		object_self.put("status", val);
		request = new Requests(activity, object_self);
		request.saveRequest();
		
		switch(val) {
			default: {
				new Chats(activity).saveChatOnly(activity, data);
				// The chat is saved without opening it; its id is kept in pending_chat_id for the
				// popup shown next.
				ChatBoxActivity.pending_chat_id = data.getString("chat_id");
				AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message, "accepted_request_popup");
				break;
			}
			case "declined": {
				AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message, "declined_request_popup");
				break;
			}
		}
	}

	public static void sendRequest(BaseAdapter adapter, int position) throws JSONException {
		JSONObject mySelf = new JSONObject(AbstractActivity.user.myself);
		boolean userSetToInvisibleMode = false;

		// Users marked unavailable for four hours or forever only get an informational dialog, and
		// nothing is sent.
		if (mySelf.getString("unavailable").equals("four_hours") || mySelf.getString("unavailable").equals("forever")) {
			userSetToInvisibleMode = true;
		}

		if (userSetToInvisibleMode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.gif_self);
			builder.setMessage(R.string.invisible_mode);
			// The OK handler is empty, so the dialog just closes.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {
			AdapterDataSwitcher switcher = new AdapterDataSwitcher();
			ArrayList<String> arrayList = switcher.create(adapter);

			JSONObject postjson = new JSONObject();
			// From a food listing the receiver is monkaki_id and the source is fixed; otherwise
			// both come from the adapter's data.
			if (PerkiesUserDetailsActivity.is_monkaki){
				postjson.put("receiver_id", PerkiesUserDetailsActivity.monkaki_id);
				postjson.put("request_from", "user_food");
			}else {
				// A profile whose kaki is not in the list behind gives -1: the shown user is the receiver.
				JSONObject data = position < 0 ? PerkiesUserDetailsActivity.json_user : new JSONObject(arrayList.get(position));
				postjson.put("receiver_id", data.getString("user_id"));
				postjson.put("request_from", switcher.get_request_send_from(adapter));
			}
			// The request is posted by an asynchronous task, so this method returns before any
			// reply arrives.
			new HttpHelpers.sendRequest().execute(postjson);
		}
	}
	
	public static void saveRequestAndDisplayMessage(Context activity, JSONObject object_self, JSONObject object_friend) throws JSONException {
		Requests request = new Requests(activity, object_self);
		request.saveRequest();
		
		// A null friend means the saved request was sent by this user; a non-null friend means one
		// was received from that user.
		if(object_friend == null) {
			// Adapter classes are matched by full name; only these two lists lose the item after
			// sending.
			if (AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.SearchKakiAdapter") || AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.LastMinLunchAdapter")) {
				AdapterDataSwitcher switcher = new AdapterDataSwitcher();
				switcher.remove_item_from_data();
			}
			AbstractActivity.arr_messages.add(activity.getString(R.string.send_successful));
			AbstractActivity.gif_self.showAlert();
		} else {
			Users user = new Users(activity);
			user.saveUserOnly(object_friend);

			// The footer count is refreshed from the server after the friend's details are stored.
			new HttpHelpers.getFooterNumber().execute();
			
			AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message, "received_request_popup");
		}
	}
	
	public void getRequestInfo(String function, String request_id) throws JSONException {
		JSONObject postjson = new JSONObject();
		postjson.put("function", function);
		postjson.put("request_id", request_id);

		// The function name selects the task; any other name sends nothing.
		if (function.equals("get_request_info_receive")) {
			new HttpHelpers.getRequestInfoReceive().execute(postjson);
		} else if (function.equals("get_request_info_accept")) {
			new HttpHelpers.getRequestInfoAccept().execute(postjson);
		} else if (function.equals("get_request_info_decline")) {
			new HttpHelpers.getRequestInfoDecline().execute(postjson);
		}
	}

}
