/*
 * Maps one row of the local SQLite users table as ContentValues with fourteen profile columns and
 * offers lookups by user_id. A constructor fills the columns with empty strings or with values
 * from a JSON object, and saveUser inserts or updates the row by user_id. postParams runs
 * saveUsers in the background for a JSON array of profiles, building one Users per element.
 * saveUserAndDisplay stores one profile and then opens a user detail view chosen by a static flag.
 */
package com.brabevel.lunchkaki.models;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.db.MySQLiteHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users {
	private MySQLiteHelper db;
    /**
     * Column values for the row this instance reads and writes, all keyed by column name.
     */
    public ContentValues user;
    /**
     * A fresh AsyncTask is created with every Users instance; an AsyncTask instance can be
     * executed only once.
     */
    public postParams save_users;
    
    /**
     * Every column is present but empty, so saveUser looks up an empty user_id.
     */
    public Users(Context context){
    	db =  new MySQLiteHelper(context);
    	user = new ContentValues();
    	save_users = new postParams();
    	
    	user.put("user_id"					, "");
    	user.put("avatar_file_name"			, "");
    	user.put("animation_file_name"		, "");
    	user.put("display_name"				, "");
    	user.put("description"				, "");
    	user.put("age_range"				, "");
    	user.put("burgers"					, "");
    	user.put("coffees"					, "");
    	user.put("cakes"					, "");
    	user.put("status_message"			, "");
    	user.put("use_app_for"				, "");
    	user.put("interests"				, "");
    	user.put("industry"					, "");
    	user.put("upfors"					, "");
    }
    
    public Users(Context context, JSONObject args) {
    	try{
    		db =  new MySQLiteHelper(context);
        	user = new ContentValues();
        	save_users = new postParams();
        	
        	// Any missing key makes getString throw; the catch then leaves every later column
        	// unset, and the row is saved with the columns set so far.
        	user.put("user_id"					, args.getString("user_id"));
        	user.put("avatar_file_name"			, args.getString("avatar_file_name"));
        	user.put("animation_file_name"		, args.getString("animation_file_name"));
        	user.put("display_name"				, args.getString("display_name"));
        	user.put("description"				, args.getString("description"));
        	user.put("age_range"				, args.getString("age_range"));
        	user.put("burgers"					, args.getString("burgers"));
        	user.put("coffees"					, args.getString("coffees"));
        	user.put("cakes"					, args.getString("cakes"));
        	user.put("status_message"			, args.getString("status_message"));
        	user.put("use_app_for"				, args.getString("use_app_for"));
        	user.put("interests"				, args.getString("interests"));
        	user.put("industry"					, args.getString("industry"));
        	user.put("upfors"					, args.getString("upfors"));
    	}catch(Exception e){}
    }
    
    public boolean saveUser(){
    	// Upsert by user_id: an existing row is updated, otherwise a new one is inserted, and the
    	// helper's result is returned.
    	JSONArray port = db.selectByKey("users", "user_id", user.getAsString("user_id"));
    	
    	if(port.length() > 0)
			return db.updateParams("users", user, "user_id");
		else
			return db.postParams("users",user);
    }
    
    public boolean deleteUser(){
    	// Deletes the rows matching this instance's user_id.
    	return db.deleteParams("users", user, "user_id");
    }
    
    public boolean deleteAllUsers(){
    	return db.deleteAllParams("users");
    }
    
    /**
     * Returns the first matching row, or null when the id is not stored.
     */
    public JSONObject getUserById(String user_id) throws JSONException{
    	JSONObject user = null;
    	JSONArray port = db.selectByKey("users", "user_id", user_id);
    	
    	if(port.length() > 0) user = port.getJSONObject(0);
    	
    	return user; 
    }
    
    public JSONObject getUsersByIds(String user_ids) {
    	return db.selectUsersByIds("users", "user_id", user_ids);
    }
    
    public JSONArray getAllUsers() {
    	return db.selectAll("users");
    }
    
    public class postParams extends AsyncTask<JSONArray, Void, Boolean> {
		@Override
		protected Boolean doInBackground(JSONArray... params) {
    		// Only the first array passed to execute is used.
    		JSONArray arr_users = params[0];
    		return saveUsers(arr_users);
		}
	}
    
    public boolean saveUsers(JSONArray arr_users){
    	try{
	    	Users ins = new Users(AbstractActivity.gif_self);
	    	JSONObject temp;
	    	
	    	// Saves each element through its own Users instance. saveUser's return value is
	    	// ignored, so true means no exception was thrown, not that every row was written.
	    	for(int i = 0, len = arr_users.length(); i < len; i++){
	    		temp = arr_users.getJSONObject(i);
	    		ins = new Users(AbstractActivity.gif_self, temp);
	    		ins.saveUser();
	    	}
	    	
	    	return true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
    }
    public void saveUserOnly(JSONObject user) throws JSONException{
		new Users(AbstractActivity.gif_self, user).saveUser();
	}
    
    public void saveUserAndDisplay(JSONObject user) throws JSONException{
    	new Users(AbstractActivity.gif_self).saveUserOnly(user);
    	// The static flag chooses the group-lunch detail view or the plain user detail; exceptions
    	// from the plain view are printed and not rethrown.
    	if(PerkiesUserDetailsActivity.is_group_lunch_detail) ClickFunction.executeUserDetailOfGroupLunchDetail(AbstractActivity.gif_self, user, false, true);
    	else
			try {
				ClickFunction.executeUserDetailWithoutPosition(AbstractActivity.gif_self, user, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
}
