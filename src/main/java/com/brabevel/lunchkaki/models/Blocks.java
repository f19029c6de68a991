/*
 * Keeps a local table of blocked users and runs the block and unblock actions on it. Each instance
 * pairs its own database helper with one row in `block`, filled with empty strings or from a JSON
 * object, and the save and delete methods act on that row. The static blockUser saves the block
 * row, then removes that user's requests, perkies and chats and their list row. unblockUser finds
 * the row by user_id and deletes it by its block_id. Both queue a message in
 * AbstractActivity.arr_messages and then either show the alert or close the current activity.
 */
package com.brabevel.lunchkaki.models;

import android.content.ContentValues;
import android.content.Context;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.db.MySQLiteHelper;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Blocks {

	private MySQLiteHelper db;
	/**
	 * One row of the blocks table keyed by column name; the no-JSON constructor sets all three
	 * columns to empty strings so each key is present.
	 */
	public ContentValues block;
	
	public Blocks(Context context){
		db = new MySQLiteHelper(context); 

	    block = new ContentValues();
	    block.put("block_id", ""); 
	    block.put("created_at", ""); 
	    block.put("user_id", "");
	}
	
	/**
	 * If a key is absent, getString throws and the swallowed exception leaves only the keys put
	 * before it, so later columns are missing from `block`.
	 */
	public Blocks(Context context, JSONObject params){
		try {
			db = new MySQLiteHelper(context); 
			block = new ContentValues();
			block.put("block_id", params.getString("block_id")); 
			block.put("created_at", params.getString("created_at")); 
			block.put("user_id", params.getString("user_id")); 
		} catch(Exception ignored) {}
	}
	
	public boolean saveBlock(){
		// Upsert keyed on block_id: an existing row with that id is updated, otherwise a new row
		// is inserted.
		JSONArray jsonArray = this.db.selectByKey("blocks", "block_id", block.getAsString("block_id"));
		
		if(jsonArray.length()>0){
			// UPDATE
			return this.db.updateParams("blocks", block, "block_id");
		} else {
			// SAVE
			return this.db.postParams("blocks", block);
		}
	}
	
	public boolean deleteBlock(){
		return this.db.deleteParams("blocks", block, "block_id");
	}
	
	public boolean deleteBlockByUserId(String user_id){
		return this.db.deleteByUserId("blocks", user_id, "user_id");
	}
	
	public boolean deleteAllBlocks(){
		return this.db.deleteAllParams("blocks");
	}
	
	// Looks up the block entry of the given user
	public JSONObject getBlockById(String user_id) throws JSONException{
		JSONArray jsonArray = this.db.selectByKey("blocks", "user_id", user_id);
		if(jsonArray.length()>0){
			return jsonArray.getJSONObject(0);
		} else {
			return null;
		}
	}
	
	public JSONArray getAllBlocks(){
		return this.db.selectAll("blocks");
	}
	
	public JSONArray getBlocksWithLimit(int start, int limit){
		return this.db.selectParamsWithLimitAndOrder("blocks", start, limit);
	}
	
	/********************************************************************
	*							Block users								*
	********************************************************************/

	public static void blockUser(Context context, JSONObject block) throws JSONException {

		// Save block
		Blocks block_class = new Blocks(context, block);
		// The block row is saved before the cleanup, so it stays stored even if a later getString
		// or delete step throws.
		block_class.saveBlock();

		// Delete pendings
		new Requests(context).deleteRequestByUserId(block.getString("user_id"));
		new Perkies(context).deletePerkieByUserId(block.getString("user_id"));
		new Chats(context).deleteChatByUserId(block.getString("user_id"));

		// Remove user row
		new AdapterDataSwitcher().remove_item_from_data();
		// The message is queued before finish or showAlert runs, and both branches leave it in
		// arr_messages.
		AbstractActivity.arr_messages.add(AbstractActivity.gif_self.getString(R.string.user_blocked_successfully));
		// When the is_sending_perkie flag is set, the current activity is closed and the flag
		// cleared instead of showing the alert.
		if(PerkiesUserDetailsActivity.is_sending_perkie){
			AbstractActivity.gif_self.finish();
			PerkiesUserDetailsActivity.is_sending_perkie = false;
		} else {
			AbstractActivity.gif_self.showAlert();
		}
	}

	public static void unblockUser(Context context, String user_id) throws JSONException {

		// Delete block
		JSONObject block = new Blocks(context).getBlockById(user_id);
		// The row found by user_id is rebuilt as a Blocks instance so that deleteBlock can match
		// it on block_id.
		new Blocks(context, block).deleteBlock();

		// Remove user row
		new AdapterDataSwitcher().remove_item_from_data();

		// Queued before showAlert so the alert has the unblock message to show.
		AbstractActivity.arr_messages.add(AbstractActivity.gif_self.getString(R.string.user_unblocked_successfully));

		AbstractActivity.gif_self.showAlert();
	}
}
