/*
 * Keeps the signed-in user's profile as JSON text in myself, alongside string flags and counters.
 * Most instance methods work on the shared static user and the current activity gif_self, not on
 * this. A profile change is written into the JSON through updateUser, saved with
 * PrefUtils.setCurrentUser and sent to the server by an HttpHelpers task. updateChatNumber merges
 * synced unread counts into local chat rows and, on the chat screen, into the adapter's list.
 * startSynce starts the sync tasks and, three seconds later, requests profiles for collected ids
 * that are not yet in the local users table.
 */
package com.brabevel.lunchkaki.models;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.activities.GroupLunchActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.adapter.ChatsAdapter;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.SuperListview;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.brabevel.lunchkaki.activities.AbstractActivity.adapter;
import static com.brabevel.lunchkaki.activities.AbstractActivity.arr_messages;
import static com.brabevel.lunchkaki.activities.AbstractActivity.gif_self;
import static com.brabevel.lunchkaki.activities.AbstractActivity.location;
import static com.brabevel.lunchkaki.activities.AbstractActivity.user;

public class User {
	/**
	 * Flags such as have_my_group are the strings "true" or "false", not booleans, and myself
	 * holds serialized JSON rather than an object.
	 */
	public String
	myself 					= "",
	month_kaki 				= "",
	have_my_group 			= "",
	food_number 			= "",
	footer_number 			= "",
	group_info 				= "";
	
	public int
	migration 				= 0;
	
	/**
	 * tutorial starts as the text of an empty JSON object, so it can be parsed before anything is
	 * stored.
	 */
	public String
	tutorial 				= "{}",
	latitude 				= "",
	longitude 				= "";
	
	/**
	 * Static guard: getFooterNumber starts a request only while this is false and sets it to true
	 * first, so repeated calls start no second request.
	 */
	public static boolean
	is_getting_footer_number;

	/**
	 * The whole object is stored as text; the catch only covers the toString call.
	 */
	public User(JSONObject args) {
		try {
			myself 			= args.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public User() {

	}
	
	// some fields of JSONObject myself will be changed
	public boolean updateUser(String key, String value) {
		// Parses myself, sets one key to a string value and serializes it again; if myself is not
		// a JSON object it returns false and leaves myself unchanged. This changes memory only, so
		// callers still persist with PrefUtils.setCurrentUser.
		try {
			JSONObject temp = new JSONObject(myself);
			temp.put(key, value);
			myself = temp.toString();
			return true;
		} catch(Exception ex) {
			return false;
		}
	}
	
	public void logOut() {
		// clear current user in local
		PrefUtils.clearCurrentUser(gif_self);
		
		// The stored user is cleared and the Facebook session ended before the activity returns to
		// the welcome screen, and only then is the server logout sent.
		LoginManager.getInstance().logOut();

		// call onBackWelcome of the current activity
		gif_self.onBackWelcome();
		
		// call logOut API
		try {
			// A failure to start the logout task is printed and ignored, so the chat-list reload
			// flag below is still set.
			new HttpHelpers.logout().execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		ChatsActivity.reload_chat_list = true;
	}
	
	// delete group
	public void deleteGroup() throws JSONException {
		//update user params
		user.have_my_group 	= "false";
		user.group_info 	= "";
		// Group state is cleared and persisted before the screen changes, so any screen opened
		// next already sees no group.
		PrefUtils.setCurrentUser(user, gif_self);
		
		//go back to group lunch screen with a message if current activity is GroupLunchCreateActivity
		if(gif_self.getClass().getSimpleName().equals("GroupLunchCreateActivity")) {
			gif_self.openActivity(gif_self, GroupLunchActivity.class);
			// Inserted at index 0 so this message comes first in the pending message list.
			arr_messages.add(0, gif_self.getResources().getString(R.string.group_deleted_successfully));
		}

		JSONObject jsonUser = new JSONObject(user.myself);
		// Scans at most the first 999 locally stored chats.
		JSONArray arrChat = new Chats(gif_self).getChatsWithLimit(0, 999);

		for(int i = 0 ; i < arrChat.length() ; i++){
			JSONObject jsonChat = arrChat.getJSONObject(i);
			// Deletes every listed group chat whose group_owner equals this user's user_id, and
			// flags the chat list for reload each time.
			if(jsonChat.getString("group_owner").equals(jsonUser.getString("user_id"))){
				new Chats(gif_self).deleteChatGroup(jsonChat.getString("group_id"), "1");
				ChatsActivity.reload_chat_list = true;
			}
		}

	}
	
	// update group
	public void updateGroupInfo(JSONObject obj) throws JSONException {
		// obj must hold have_group; a missing key makes getString throw JSONException to the
		// caller. Only the exact string "true" counts as having a group.
		if(obj.getString("have_group").equals("true")) {
			user.have_my_group = "true";
			user.group_info = obj.getString("group");
			PrefUtils.setCurrentUser(user, gif_self);
		} else {
			user.have_my_group = "false";
			user.group_info = "";
			PrefUtils.setCurrentUser(user, gif_self);
			// change text from 'Edit' to 'Create'
			if(gif_self.getClass().getSimpleName().equals("GroupLunchActivity"))
				((TextView)gif_self.findViewById(R.id.create_group_lunch)).setText("Create");
		}
	}
	
	// update food number
	public void updateFoodNumber(String number) {
		// Stores the number as given and persists it; nothing is sent to the server.
		user.food_number = number;
		PrefUtils.setCurrentUser(user, gif_self);
	}
	
	// get new footer number
	public void getFooterNumber() throws JSONException {
		// Only one footer-number request is started while the static flag stays true.
		if(!is_getting_footer_number) {
			is_getting_footer_number = true;
			new HttpHelpers.getFooterNumber().execute();
		}
	}
	
	// update footer number and set to text view
	public void updateFooterNumber(String number) throws JSONException {
		// The value is persisted before the activity refreshes its footer from it.
		user.footer_number = number;
		PrefUtils.setCurrentUser(user, gif_self);
		gif_self.setFooterNumber();
	}
	
	// update chat number
	public void updateChatNumber(String doubleArrString, String groupArrString) throws JSONException {
		int j;
		// Local chats are read by type "0" and "1", which the loop comments below label one-to-one
		// and group. Each synced string must be a JSON array of objects with id, number and
		// updated_at.
		Chats chats 			= new Chats(gif_self);
		
		JSONArray doubleArr 	= chats.getChatsByType("0");
		JSONArray groupArr 		= chats.getChatsByType("1");
		JSONArray synceDoubleArr= new JSONArray(doubleArrString);
		JSONArray synceGroupArr = new JSONArray(groupArrString);
		// Set when a row's label changes or a row moves to the top; it triggers the full list
		// rebuild at the end.
		boolean needRefreshList = false;
		
		Chats obj;
		
		// Duyet mang 1-1
		for(int i = 0 ; i < doubleArr.length() ; i++) {
			// Tao object chat
			JSONObject dbObj = doubleArr.getJSONObject(i);
			
			// Every local one-to-one chat is compared with every synced entry, matching chat_id to
			// id.
			for(j = 0 ; j < synceDoubleArr.length() ; j++) {
				// Tao object nhan duoc
				JSONObject updateObj = synceDoubleArr.getJSONObject(j);
				
				if(dbObj.getString("chat_id").equals(updateObj.getString("id"))) {
					dbObj.put("unread_message", updateObj.getString("number"));
					dbObj.put("updated_at", updateObj.getString("updated_at"));
					// The merged row is written back to the database whether or not the chat
					// screen is showing.
					obj = new Chats(gif_self, dbObj);
					obj.saveChat();
					
					// && binds tighter than ||, so the adapter is touched on the chats screen when
					// number is neither "0" nor empty, or when the stored label is not empty.
					if(gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatsActivity")
						&& (!updateObj.getString("number").equals("0") && !updateObj.getString("number").equals("") || !dbObj.getString("label").equals(""))
						) {
						ArrayList<String> arrListAdapter = new AdapterDataSwitcher().create(adapter);
						
						for (int k = 0; k < arrListAdapter.size(); k++) { // DUyet mang trong adapter
							JSONObject objList = new JSONObject(arrListAdapter.get(k));
							
							// Only a row whose count actually differs is changed; an equal count
							// leaves the adapter row untouched.
							if(objList.getString("chat_id").equals(updateObj.getString("id"))) {
								if(!objList.getString("unread_message").equals(updateObj.getString("number"))) {
									objList.put("unread_message", updateObj.getString("number"));
									objList.put("updated_at", updateObj.getString("updated_at"));
									
									// Kiem tra neu label khong bang nhau
									if(!objList.getString("label").equals(dbObj.getString("label"))) {
										objList.put("label", dbObj.getString("label"));
										
										// Refresh List
										needRefreshList = true;
									}
									
									// Neu vi tri trong mang list khong bang 0
									if(k != 0) {
										// Swaps the updated row to the top. With k = 3, the
										// updated row goes to index 0 and the old first row takes
										// index 3.
										arrListAdapter.set(k, arrListAdapter.get(0));
										arrListAdapter.set(0, objList.toString());
										needRefreshList = true;
									} else
										arrListAdapter.set(k, objList.toString());
									
									// Get list view (its children count from the first visible row)
									SuperListview lvzzz = (SuperListview) gif_self.findViewById(R.id.list);
									// ListView children are indexed from the first visible row, so
									// with k = 5 and first visible position 3 this is child 2.
									// getChildAt returns null for a row that is off screen, and
									// then only the list data changes.
									View v = lvzzz.getList().getChildAt(k - lvzzz.getList().getFirstVisiblePosition());
									if (v != null) {
										((TextView)v.findViewById(R.id.chat_number)).setText(updateObj.getString("number"));
										((TextView)v.findViewById(R.id.chat_number)).setVisibility(View.VISIBLE);
										objList.put("unread_message", updateObj.getString("number"));
										arrListAdapter.set(k, objList.toString());
									}
									// Stops at the first adapter row with this chat_id.
									break;
								}
							}
						}
						((ChatsAdapter)adapter).data = arrListAdapter;
					}
				}
			}
		}
		
		// Duyet group chat
		for(int i = 0 ; i < groupArr.length() ; i++) {
			// Tao object chat
			JSONObject dbObj = groupArr.getJSONObject(i);
			
			// Same merge as above for group chats, matching group_id against the synced id.
			for(j = 0 ; j < synceGroupArr.length() ; j++) {
				// Tao object nhan duoc
				JSONObject updateObj = synceGroupArr.getJSONObject(j);
				
				if(dbObj.getString("group_id").equals(updateObj.getString("id"))) {
					dbObj.put("unread_message", updateObj.getString("number"));
					dbObj.put("updated_at", updateObj.getString("updated_at"));
					obj = new Chats(gif_self, dbObj);
					obj.saveChat();
					
					if(gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatsActivity")){
						if((updateObj.getString("number").equals("0") || updateObj.getString("number").equals(""))
								&& dbObj.getString("label").equals(""))
						{
							// The same filter as the one-to-one branch, negated: entries with no
							// unread count and no label are skipped before the adapter is read.
							continue;
						}
						
						ArrayList<String> arrListAdapter = new AdapterDataSwitcher().create(adapter);
						
						for (int k = 0; k < arrListAdapter.size(); k++) { // DUyet mang trong adapter
							JSONObject objList = new JSONObject(arrListAdapter.get(k));
							
							if(objList.getString("group_id").equals(updateObj.getString("id"))) {
								if(!objList.getString("unread_message").equals(updateObj.getString("number"))) {
									objList.put("unread_message", updateObj.getString("number"));
									objList.put("updated_at", updateObj.getString("updated_at"));
									
									// Kiem tra neu label khong bang nhau
									if(!objList.getString("label").equals(dbObj.getString("label"))) {
										objList.put("label", dbObj.getString("label"));
										
										// Refresh List
										needRefreshList = true;
									}
									
									// Neu vi tri trong mang list khong bang 0
									if(k != 0) {
										arrListAdapter.set(k, arrListAdapter.get(0));
										arrListAdapter.set(0, objList.toString());
										needRefreshList = true;
									} else
										arrListAdapter.set(k, objList.toString());
									
									// Get list view (its children count from the first visible row)
									SuperListview lvzzz = (SuperListview) gif_self.findViewById(R.id.list);
									View v = lvzzz.getList().getChildAt(k - lvzzz.getList().getFirstVisiblePosition());
									if (v != null) {
										((TextView)v.findViewById(R.id.chat_number)).setText(updateObj.getString("number"));
										((TextView)v.findViewById(R.id.chat_number)).setVisibility(View.VISIBLE);
										objList.put("unread_message", updateObj.getString("number"));
										arrListAdapter.set(k, objList.toString());
									}
									break;
								}
							}
						}
					}
				}
			}
		}

		// Refresh List
		if(needRefreshList) {
			// Thay doi mang trong adapter
			JSONArray allChats = new Chats(gif_self).getChatsWithLimit(0, 999);
			// This local adapter hides the statically imported one and is cast from the current
			// activity's field.
			ChatsAdapter adapter = (ChatsAdapter) gif_self.adapter;
			// The list is emptied and rebuilt from the database, at most 999 chats, in the order
			// the database returns them.
			adapter.data.clear();
			
			// Duyet List chat result
			JSONObject objTemp;
			for (int j2 = 0; j2 < allChats.length(); j2++) {
				objTemp = allChats.getJSONObject(j2);
				
				// Group rows get an empty users value; one-to-one rows get the local user record,
				// which is null when that id has no row.
				if(objTemp.getString("is_group").equals("1"))
					objTemp.put("users", "");
				else
					objTemp.put("users", new Users(gif_self).getUserById(objTemp.getString("user_id")));
				// Display strings for date, time and relative update time are derived here, so
				// every rebuilt row has them.
				objTemp.put("group_date", FormatDateTime.formatFullDateServerToClient_dd_MMM(objTemp.getString("group_expired_date")));
				objTemp.put("group_time", FormatDateTime.formatFullDateServerToClient_HH_mm(objTemp.getString("group_expired_date")));
				objTemp.put("show_button", "no");
				objTemp.put("format_created_at", FormatDateTime.formatAutoGetDateTimeNew(objTemp.getString("updated_at")));

				adapter.data.add(objTemp.toString());
			}
			// After the adapter is notified, the list is scrolled back to its first row.
			adapter.notifyDataSetChanged();

			((SuperListview)gif_self.findViewById(R.id.list)).getList().setSelection(0);
		}
	}
	
	
	// start sync
	public static JSONObject json_ids_synce;
	public void startSynce() throws JSONException {
		// json_ids_synce is replaced with an empty object before the sync tasks start, and the
		// delayed runnable later reads whatever keys it holds.
		json_ids_synce = new JSONObject();
		new HttpHelpers.synceReceiveRequest().execute();
		new HttpHelpers.synceSendRequest().execute();
		new HttpHelpers.synceReceivePerkies().execute();
		new HttpHelpers.synceSendPerkies().execute();
		new HttpHelpers.synceChatBoxs().execute();
		new HttpHelpers.synceChatGroups().execute();
		new HttpHelpers.synceBlocks().execute();
		
		// Sau 3s thi request call API get Users
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 3000 ms after the tasks are started, on the thread that created the
				// Handler.
				try {
					// Duyet danh sach id can request
					Iterator<String> itr 		= json_ids_synce.keys();
					ArrayList<String> ids_list 	= new ArrayList<String>();
					
					// Examines at most 1000 keys per run; ids that already have a local row are
					// not requested.
					for(int i = 0 ; i < 1000 && itr.hasNext() ; i++) {
						String key 		= itr.next();
						JSONObject obj 	= new Users(gif_self).getUserById(key);
						
						// Neu du lieu chua co trong database
						if(obj == null)
							ids_list.add(key);
					}
					
					// Xoa khoi json_ids_synce de tiep tuc moi truong hop
					for(int i = 0 ; i < ids_list.size() ; i++)
						json_ids_synce.remove(ids_list.get(i));
					
					// Noi thanh chuoi
					String params = TextUtils.join(",", ids_list);
					
					// Missing ids are joined with commas, so ids 12 and 40 become "12,40". No
					// request is made when no id is missing. Only the requested ids were removed
					// from json_ids_synce above; ids already stored stay in it.
					if(!params.equals(""))
						new HttpHelpers.synceUsers().execute(params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, 3000);			
	}
	
	// update user information about latest latitude and logitude
	public void updateLatLong() throws JSONException {
		// Does nothing when there is no user; without a location fix it uses fixed fallback
		// coordinates.
		if(user != null) {
			// Update GPS
			if(location!=null){
				user.latitude = String.valueOf(location.getLatitude());
				user.longitude = String.valueOf(location.getLongitude());
			}else{
				user.latitude = "10.7331";
				user.longitude = "106.617";
			}
			
			// Update user
			JSONArray arr_field_name	= new JSONArray("[\"latitude\", \"longitude\"]");
			// Coordinates are concatenated into JSON text, and the new User instance only provides
			// updateUserFields, which acts on the static user.
			JSONArray arr_field_value	= new JSONArray("[\"" + user.latitude + "\", \"" + user.longitude + "\"]");
			new User().updateUserFields(arr_field_name, arr_field_value);
			
		}
	}
	
	// update field of user
	public void updateUserFields(JSONArray arr_field_name, JSONArray arr_field_value) {
		// Names and values are parallel arrays; entry i of one pairs with entry i of the other.
		try {
			JSONObject data = new JSONObject();
			data.put("function", "update_fields");
			data.put("field_names", arr_field_name);
			data.put("field_values", arr_field_value);
			
			// Each pair is written into the local JSON, the user is persisted once, and then one
			// update_fields request carries every pair. Any exception stops the remaining steps
			// without a report.
			for (int i = 0; i < arr_field_name.length(); i++) {
				user.updateUser(arr_field_name.getString(i), arr_field_value.getString(i));
			}
			PrefUtils.setCurrentUser(user, gif_self);
			new HttpHelpers.updateFields().execute(data);
		} catch (Exception ex) {
		}
	}
									
	// when edittext lose focus
	public void onSaveEditText(final EditText edt_input, final String field_name) {
		// Registers a listener that saves the field each time the EditText loses focus.
		edt_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) { // if lose focus
					try {
						JSONArray arr_field_name	= new JSONArray("[\"" + field_name + "\"]");
						String edit_text = edt_input.getText().toString();
						// The typed text is added with JSONArray.put, so it is stored as a JSON
						// string value.
						JSONArray arr_field_value	= new JSONArray().put(edit_text);
						// A blank display_name on MyProfileActivity is not saved; after 100 ms
						// focus is cleared, a popup is shown and focus returns to the field.
						if(field_name.equals("display_name") && edit_text.equals("") && gif_self.getClass().getSimpleName().equals("MyProfileActivity")) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									gif_self.getWindow().getDecorView().clearFocus();
									gif_self.showPopup(gif_self.getResources().getString(R.string.display_name_not_blank));
									edt_input.requestFocus();
								}
							}, 100);
						} else {
							new User().updateUserFields(arr_field_name, arr_field_value);
						}
					} catch(Exception ex) {}
				}
			}
		});
	}
	
	// when spinner is selected
		public static void onSaveSpinner(final Spinner spinner, final String field_name) {
			// Saves on every selection, including the one Android reports when the listener is
			// first set, but only when the mapped value differs from the stored one.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            	try {
	            		JSONArray arr_field_name	= new JSONArray("[\"" + field_name + "\"]");
						JSONArray arr_field_value	= null;
						JSONObject obj = new JSONObject(user.myself);
	            		
	            		if (field_name.equals("unavailable")) {
	            			// invisible_data and invisible_key are parallel lists: the label's
	            			// index in one picks the stored key in the other. A label not in the
	            			// list gives index -1, get throws, and nothing is saved.
	            			arr_field_value = new JSONArray("[\"" + Constants.invisible_key.get(Constants.invisible_data.indexOf(spinner.getSelectedItem().toString())) + "\"]");
							// "Four hours" also saves unavailable_time as now plus four hours, in
							// UTC with a literal UTC suffix, so both fields go in one request.
							if (spinner.getSelectedItem().toString().equals("Four hours")) {
		            			Calendar unavaibleTime = Calendar.getInstance();
		            			unavaibleTime.add(Calendar.HOUR, 4);
		            			
		            			// updated unvalable_time
		            			SimpleDateFormat notNullIDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
		            			notNullIDFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		            			arr_field_name.put("unavailable_time");
		            			arr_field_value.put(notNullIDFormat.format(unavaibleTime.getTime()));
	            			}
		            	} else if (field_name.equals("use_app_for")) {
		            		// Maps the shown label to its stored key through the parallel
		            		// interested_in lists, as for unavailable.
		            		arr_field_value = new JSONArray("[\"" + Constants.interested_in_key.get(Constants.interested_in_data.indexOf(spinner.getSelectedItem().toString())) + "\"]");
		            	} else if (field_name.equals("status_message")) {
		            		// Every "None" in the label is removed, so choosing "None" saves an
		            		// empty status.
		            		arr_field_value = new JSONArray("[\"" + spinner.getSelectedItem().toString().replace("None", "") + "\"]");
		            	} else if (field_name.equals("gender")) {
		            		arr_field_value	= new JSONArray("[\"" + spinner.getSelectedItem().toString().toLowerCase() + "\"]");
		            	} else {
		            		arr_field_value	= new JSONArray("[\"" + spinner.getSelectedItem().toString() + "\"]");
		            	}
			            	
						// if user has lastmin status and change invisible status manually
						if (obj.getString("lastmin_status").equals("1") && field_name.equals("unavailable") && !spinner.getSelectedItem().toString().equals("None")) {
							// While lastmin_status is "1", choosing any invisibility other than
							// "None" shows a popup and resets the spinner to position 0 without
							// saving.
							gif_self.showPopup(gif_self.getResources().getString(R.string.invisible_lml));
							spinner.setSelection(0);
						} else if(!obj.getString(arr_field_name.getString(0)).equals(arr_field_value.getString(0))) {
			            	// The comparison uses only the first name and value. A field missing
			            	// from the stored JSON makes getString throw, and nothing is saved.
			            	new User().updateUserFields(arr_field_name, arr_field_value);
							// callInvisibleMode runs after every saved change, whatever the field.
							gif_self.callInvisibleMode();
							
							// If country changed, reset search position and clear data file
							if(field_name.equals("country")) {
								// A country change resets the search position and deletes the
								// cached data file under filesDir/packageName, creating the
								// directory first if it is missing.
								SearchKakiActivity.pos_index = 0;
								SearchKakiActivity.pos_top = 0;
								File sd = new File(gif_self.getFilesDir(), gif_self.getPackageName());
								if (!sd.exists()) {
									sd.mkdir();
								}
								File data = new File(sd, "data");
								
								if(data.exists())
									data.delete();
							}
						}
					} catch (Exception e) {
					}

	            }
	
	            @Override
	            public void onNothingSelected(AdapterView<?> arg0) {
	            }
	        });
		
		}
	
		// update user information
		public void updateSynceUser(JSONObject obj) throws JSONException {
			// Copies premium and unavailable from the sync result into the local JSON and persists
			// once; either key missing throws before anything is persisted.
			user.updateUser("premium", obj.getString("premium"));
			user.updateUser("unavailable", obj.getString("unavailable"));
	        PrefUtils.setCurrentUser(user, gif_self);
		}
}
