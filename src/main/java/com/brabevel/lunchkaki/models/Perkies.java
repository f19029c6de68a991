/*
 * Keeps received and sent perkies in a local table and updates the counts and lists that display
 * them. Each instance holds a database helper and one row in `perkie`, and the save and delete
 * methods upsert or remove rows by perkie_id. getPerkiesWithLimit builds the display order, with
 * unseen perkies (see_profile '0') before seen ones. The static actions combine stored perkies and
 * users with the shared AbstractActivity state: the current activity, adapter, adapter_position
 * and footer_number. Incoming perkies and counts also go through HttpHelpers tasks.
 */
package com.brabevel.lunchkaki.models;

import android.content.ContentValues;
import android.content.Context;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.adapter.PerkiesAdapter;
import com.brabevel.lunchkaki.db.MySQLiteHelper;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.SuperListViewNoScroll;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Perkies {

	private MySQLiteHelper db; 
	/**
	 * One row of the perkies table keyed by column name; see_profile is "0" for an unseen perkie
	 * and "1" once it has been marked read.
	 */
	public ContentValues perkie;
		
	public Perkies(Context context){
		db = new MySQLiteHelper(context); 
		
	    perkie = new ContentValues();
	    perkie.put("perkie_id", ""); 
	    perkie.put("type", ""); 
	    perkie.put("user_id", ""); 
	    perkie.put("perkie_type", ""); 
	    perkie.put("see_profile", ""); 
	    perkie.put("created_at", "");
	}
	
	/**
	 * A missing key throws inside the try; the exception is swallowed, leaving only the columns
	 * put before it.
	 */
	public Perkies(Context context, JSONObject params){
		try {
			db = new MySQLiteHelper(context); 
			perkie = new ContentValues();
			perkie.put("perkie_id", params.getString("perkie_id")); 
			perkie.put("type", params.getString("type")); 
			perkie.put("user_id", params.getString("user_id")); 
			perkie.put("perkie_type", params.getString("perkie_type")); 
			perkie.put("see_profile", params.getString("see_profile")); 
			perkie.put("created_at", params.getString("created_at")); 
		} catch(Exception ignored) {}
	}

	/**
	 * Upsert keyed on perkie_id: an existing row with that id is updated, otherwise a new row is
	 * inserted.
	 */
	public boolean savePerkie(){
		JSONArray jsonArray = this.db.selectByKey("perkies", "perkie_id", perkie.getAsString("perkie_id"));
		
		if(jsonArray.length()>0){
			// UPDATE
			return this.db.updateParams("perkies", perkie, "perkie_id");
		} else {
			// SAVE
			return this.db.postParams("perkies", perkie);
		}
	}
	
	public boolean deletePerkie(){
		return this.db.deleteParams("perkies", perkie, "perkie_id");
	}
	
	public boolean deletePerkieByUserId(String user_id){
		return this.db.deleteByUserId("perkies", user_id, "user_id");
	}
	
	public boolean deleteAllPerkies(){
		return this.db.deleteAllParams("perkies");
	}
	
	public JSONArray getPerkieById(String id){
		// Returns the raw result array, which is empty when no row matches; getPerkie below
		// unwraps the first row instead.
		return this.db.selectByKey("perkies", "perkie_id", id);
	}
	
	public JSONObject getLastPerkies(String type) throws JSONException {
		// Returns the first row that selectByKeyOrderCreate gives for this type, or null when it
		// returns none.
		JSONArray jsonArray = this.db.selectByKeyOrderCreate("perkies", type);
		if(jsonArray.length()>0){
			return jsonArray.getJSONObject(0);
		} else {
			return null;
		}
	}

	/**
	 * Reports whether a perkie from the server is new to this device. It is new when no local row
	 * has its perkie_id, or when the stored see_profile differs from the incoming one.
	 */
	public boolean checkPerkieHaveNew(JSONObject user_perkie){
		boolean is_new = false;
		try {
			JSONArray jsonArray = this.db.selectByKey("perkies", "perkie_id", user_perkie.getString("perkie_id"));

			if (jsonArray.length() > 0) {
				// see profile not equal
				JSONObject old_perkie = this.getPerkie(user_perkie.getString("perkie_id"));
				if (!old_perkie.getString("see_profile").equals(user_perkie.getString("see_profile")))
					is_new = true;
			} else {
				is_new = true;
			}
		} catch(JSONException e){
			// Any JSON error, such as a missing perkie_id or see_profile, counts as not new.
			is_new = false;
		}
		return is_new;
	}

	public JSONArray getAllPerkies(){
		return this.db.selectAll("perkies");
	}
	
	public JSONArray getPerkiesWithLimit(int start, int limit){
		String extra_conditions = " WHERE see_profile='0' ORDER BY created_at DESC ";
		// Unseen perkies newest first; start 0 and limit 999999999 fetch them all.
		JSONArray pending_perkies = this.db.selectParamsWithLimitAndConditions("perkies", 0, 999999999, extra_conditions);

		String extra_conditions2 = " WHERE see_profile='1' ORDER BY created_at DESC ";
		// Seen perkies newest first; they come after all unseen ones in the combined list.
		JSONArray the_perkies = this.db.selectParamsWithLimitAndConditions("perkies", 0, 999999999, extra_conditions2);

		JSONArray the_array = new JSONArray();
		for(int i=0; i < pending_perkies.length(); i++){
			try {
				the_array.put(pending_perkies.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for(int i=0; i < the_perkies.length(); i++){
			try {
				the_array.put(the_perkies.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Slices the combined list to the page. For example, start 10 and limit 5 keep indexes 10
		// to 14, and a list of 12 gives only 10 and 11. A start past the end gives an empty array.
		JSONArray array = new JSONArray();
		for(int i=start; i < the_array.length(); i++){
			if(i < start+limit){
				try {
					array.put(the_array.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return array; 
	}

	public JSONObject getPerkie(String id) throws JSONException{
		JSONArray jsonArray = this.db.selectByKey("perkies", "perkie_id", id);
		if(jsonArray.length()>0){
			return jsonArray.getJSONObject(0);
		} else {
			return null;
		}
	}

	/********************************************************************
	 *						Send Perkie, get Perkie						*
	 ********************************************************************/

	public static void sendPerkie(Context context, JSONObject perkie) throws JSONException {

		// Save perkie
		Perkies perkies = new Perkies(context, perkie);
		perkies.savePerkie();

		// Map perkie type to the user's counter field
		String the_perkie_type="";
		// Maps perkie_type to the user column that counts that kind: "0" burgers, "1" coffees, "2"
		// cakes.
		switch (perkie.getString("perkie_type")) {
			case "0":
				the_perkie_type = "burgers";
				break;
			case "1":
				the_perkie_type = "coffees";
				break;
			case "2":
				the_perkie_type = "cakes";
				break;
		}

		// Get user row result
		JSONObject user_row_result = new Users(context).getUserById(perkie.getString("user_id"));

		// Increment the user's perkie counter
		int the_perkie_type_number = Integer.parseInt(user_row_result.getString(the_perkie_type));
		// The counter is stored as a string, so it is parsed, incremented and written back. For
		// example, coffees "4" becomes "5".
		the_perkie_type_number = the_perkie_type_number + 1;
		user_row_result.put(the_perkie_type, String.valueOf(the_perkie_type_number));
		// Saving the user row keeps the stored count the same as the incremented value shown
		// below.
		new Users(context).saveUserOnly(user_row_result);

		// Set text view
		if(PerkiesUserDetailsActivity.is_sending_perkie){
			// When the is_sending_perkie flag is set, the detail screen's count shows the new
			// value and the flag is cleared.
			PerkiesUserDetailsActivity.perkie_text_view.setText(Integer.toString(the_perkie_type_number));
			PerkiesUserDetailsActivity.is_sending_perkie = false;
		}

		// Perkie animation
		AbstractActivity.gif_self.loadAnimationPerkies(perkie.getString("perkie_type"));

		// Dont update chat adapter, nor a list without the receiver's row (-1)
		if(AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.ChatBoxAdapter")
				|| AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.ChatGroupAdapter")
				|| AbstractActivity.adapter_position < 0){ return; }

		// Create data array
		ArrayList<String> the_data = new AdapterDataSwitcher().create(AbstractActivity.adapter);

		// Update user value in array
		JSONObject entry = new JSONObject(the_data.get(AbstractActivity.adapter_position));
		// Updates the same counter column in the adapter's JSON entry at adapter_position.
		entry.put(the_perkie_type, String.valueOf(the_perkie_type_number));

		// Set in the adapter
		the_data.set(AbstractActivity.adapter_position, entry.toString());

		// REFRESH VIEW
		if(AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.SearchKakiAdapter")
				|| AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.LastMinLunchAdapter")){

			// Set number on new user text view
			SuperListViewNoScroll the_list = AbstractActivity.gif_self.findViewById(R.id.list);
			// Finds the list row whose user_name text equals the user's display_name and sets the
			// new count in the text view for this perkie type.
			for (int l = 0; l < the_list.getList().getCount(); l++) {
				TextView user_text_view = the_list.getList().getChildAt(l).findViewById(R.id.user_name);
				if (user_text_view.getText().equals(user_row_result.getString("display_name"))) {
					switch (perkie.getString("perkie_type")) {
						case "0":
							TextView tv_burger = the_list.getList().getChildAt(l).findViewById(R.id.burger_txt);
							tv_burger.setText(String.valueOf(the_perkie_type_number));
							break;
						case "1":
							TextView tv_coffee = the_list.getList().getChildAt(l).findViewById(R.id.coffee_txt);
							tv_coffee.setText(String.valueOf(the_perkie_type_number));
							break;
						case "2":
							TextView tv_cake = the_list.getList().getChildAt(l).findViewById(R.id.cake_txt);
							tv_cake.setText(String.valueOf(the_perkie_type_number));
							break;
					}
					// Stops at the first matching row, so only one row is updated.
					break;
				}
			}
		} else if(AbstractActivity.adapter.getClass().getName().equals("com.brabevel.lunchkaki.adapter.PerkiesAdapter")){

			// Clear data and add all again
			((PerkiesAdapter)AbstractActivity.adapter).data.clear();

			// Create perkies global var
			Perkies perkies_class = new Perkies(AbstractActivity.gif_self);
			Users users_class = new Users(AbstractActivity.gif_self);
			// Reloads up to 999 perkies in display order, unseen first, and fetches their users in
			// one lookup.
			JSONArray the_perkies = perkies_class.getPerkiesWithLimit(0, 999);
			JSONObject users = users_class.getUsersByIds(AbstractActivity.gif_self.getUserIdsByJSONArray(the_perkies));

			// Add perkies data to perkies array
			for (int i = 0; i < the_perkies.length(); i++) {
				try {
					// users is keyed by user_id. A perkie whose user is absent is skipped, and the
					// rest still load.
					JSONObject user = users.getJSONObject(the_perkies.getJSONObject(i).getString("user_id"));
					// Perkie rows in this list show no button, and each user entry carries its
					// perkie and a formatted created_at.
					user.put("show_button", "no");
					user.put("perkies", the_perkies.getJSONObject(i));
					user.put("format_created_at", FormatDateTime.formatAutoGetDateTimePerkies(user.getJSONObject("perkies").getString("created_at")));
					((PerkiesAdapter)AbstractActivity.adapter).data.add(user.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Refresh adapter
			if(the_perkies.length()>0)
				AbstractActivity.adapter.notifyDataSetChanged();
		} else {

			// Refresh adapter
			AbstractActivity.adapter.notifyDataSetChanged();
		}
	}

	/********************************************************************
	*							Perkie update								*
	********************************************************************/

	public static void updatePerkieStatus(Context context, String perkie_id) throws JSONException {
		JSONObject perkie = new Perkies(context).getPerkie(perkie_id);

		// Only an unseen perkie (see_profile "0") still counts in the footer, so only deleting one
		// lowers the footer count.
		if(perkie.getString("see_profile").equals("0")){
			// Get footer numbers
			JSONArray footer_numbers = new JSONArray(AbstractActivity.user.footer_number);
			// footer_number is a JSON array of three strings, and only the second is decremented.
			// For example, ["3","5","2"] becomes ["3","4","2"], which is saved and redrawn by
			// setFooterNumber.
			String footer_requests = "[\"" + footer_numbers.get(0).toString() + "\",\"" + (Integer.parseInt(footer_numbers.get(1).toString()) - 1) + "\",\"" + footer_numbers.get(2).toString() + "\"]";
			new User().updateFooterNumber(footer_requests);
			AbstractActivity.gif_self.setFooterNumber();
		}
		// The row was read above, so the delete has its perkie_id to match on.
		new Perkies(context, perkie).deletePerkie();
		PerkiesAdapter.removePerkieRow(AbstractActivity.gif_self.getString(R.string.perkie_deleted_successfully));
	}

	/********************************************************************
	*							Receive Perkie							*
	********************************************************************/

	public static void receivePerkie(JSONObject perkie_obj, JSONObject user_obj) throws JSONException {

		// Save Perkie
		Perkies save_perkie = new Perkies(AbstractActivity.gif_self, perkie_obj);
		// The perkie row is upserted first, then the sender's user row, before the counts are
		// fetched and the popup opens.
		save_perkie.savePerkie();

		// Save Update User
		Users save_user = new Users(AbstractActivity.gif_self);
		save_user.saveUserOnly(user_obj);

		// Get Perkies number
		new Perkies(AbstractActivity.gif_self).getPerkieNumber();

		// Open popup window
		AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message, "received_perkie_popup");
	}

	/**
	 * Marks the perkie at adapter_position as read, but only when that row's perkie_id equals the
	 * given id; the adapter is refreshed in either case.
	 */
	public void markPerkieAsRead(String perkie_id) throws JSONException {

		// Make perkie as read in adapter
		ArrayList<String> adapter_data = new AdapterDataSwitcher().create(AbstractActivity.adapter);
		JSONObject the_user = new JSONObject(adapter_data.get(AbstractActivity.adapter_position));
		if(perkie_id.equals(the_user.getJSONObject("perkies").getString("perkie_id"))){

			// Get footer numbers
			JSONArray footer_numbers = new JSONArray(AbstractActivity.user.footer_number);
			// Same footer rule as updatePerkieStatus: the second of the three counts is
			// decremented by one.
			String footer_requests = "[\"" + footer_numbers.get(0).toString() + "\",\"" + (Integer.parseInt(footer_numbers.get(1).toString()) - 1) + "\",\"" + footer_numbers.get(2).toString() + "\"]";
			new User().updateFooterNumber(footer_requests);

			// see_profile "1" is set both in the adapter entry and in the stored row, so the two
			// stay the same.
			the_user.getJSONObject("perkies").put("see_profile", "1");
			adapter_data.set(AbstractActivity.adapter_position, the_user.toString());

			// Update perkie from database
			JSONObject perkie = new Perkies(AbstractActivity.gif_self).getPerkie(the_user.getJSONObject("perkies").getString("perkie_id"));
			perkie.put("see_profile", "1");
			// Saved through the upsert, which updates the existing row by perkie_id.
			new Perkies(AbstractActivity.gif_self, perkie).savePerkie();
		}
		AbstractActivity.adapter.notifyDataSetChanged();
	}

	public void getPerkieNumber() throws JSONException {
		// Starts the count request with no arguments.
		HttpHelpers.getFoodNumber get_data_http = new HttpHelpers.getFoodNumber();
		get_data_http.execute();
	}

	public void getPerkieInfo(String type, String last_id) throws JSONException {

		// Request info
		HttpHelpers.getPerkieInfoReceive get_info_http = new HttpHelpers.getPerkieInfoReceive();
		// The task receives last_id as its single argument.
		get_info_http.execute(last_id);
	}
}
