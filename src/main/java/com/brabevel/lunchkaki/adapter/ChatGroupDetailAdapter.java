/*
 * Shows the members of the group named by ChatGroupActivity.group_id, each stored as a JSON string
 * with id, name and avatar, and handles taps on their icons. The owner row is marked. The viewer's
 * own row shows img_delete, and other members' rows show img_delete_remove only when the viewer
 * owns the group. Both icons lead to deleteButton. It deletes the whole group when the row is the
 * viewer's own, and otherwise removes that member locally and on the server. Tapping an avatar
 * opens the member's details, loading the member first if they are not stored locally.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatGroupDetailActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Users;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatGroupDetailAdapter extends BaseAdapter {
	public Context context;
	public ArrayList<String> data;
	private static LayoutInflater inflater = null;
	private AbstractActivity self;
	
	public ChatGroupDetailAdapter(Context context, ArrayList<String> src) {
        this.context = context;
        this.data = src;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row_chat_group_detail, null);
		}

		try {
			
			JSONObject member = new JSONObject(data.get(position));	
			
			// Loaded from the local Chats store for every row.
			JSONObject group = new Chats(AbstractActivity.gif_self).getChatGroupById(ChatGroupActivity.group_id);
			if((group.getString("group_owner")).equals(member.getString("id"))){

				vi.findViewById(R.id.owner).setVisibility(View.VISIBLE);
				
			} else {
				vi.findViewById(R.id.owner).setVisibility(View.GONE);
			}
			
			String str_user = AbstractActivity.user.myself;
			JSONObject user = new JSONObject(str_user);
			
			// Example: viewer "9" owns the group, so member "7" shows the remove icon; if viewer
			// "5" does not own it, the check below hides both icons on "7"'s row.
			if ((user.getString("user_id")).equals(member.getString("id")) ) {
				vi.findViewById(R.id.img_delete).setVisibility(View.VISIBLE);
				vi.findViewById(R.id.img_delete_remove).setVisibility(View.GONE);
				
			} else {
				vi.findViewById(R.id.img_delete).setVisibility(View.GONE);
				vi.findViewById(R.id.img_delete_remove).setVisibility(View.VISIBLE);
			}
			if (!(user.getString("user_id")).equals(group.getString("group_owner")) && !(user.getString("user_id")).equals(member.getString("id"))) {
				vi.findViewById(R.id.img_delete).setVisibility(View.GONE);
				vi.findViewById(R.id.img_delete_remove).setVisibility(View.GONE);
			}

			((ImageView) vi.findViewById(R.id.img_delete)).setOnClickListener(deleteButton(member.getString("id")));
			((ImageView) vi.findViewById(R.id.img_delete_remove)).setOnClickListener(deleteButton(member.getString("id")));

		    ((TextView) vi.findViewById(R.id.group_member_name)).setText(member.getString("name"));
		    
		    CircularImageView imageAvatar = ((CircularImageView) vi.findViewById(R.id.img_avatar));
		    imageAvatar.setTag(member.getString("avatar"));
		    // The default picture is shown first so a recycled row does not keep the previous
		    // member's avatar while the download runs.
		    imageAvatar.setImageResource(R.drawable.default_avatar);
	        // THREAD_POOL_EXECUTOR lets several avatar downloads run in parallel instead of one
	        // after another.
	        new ImageListDownloader(imageAvatar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, member.getString("avatar"));
	        imageAvatar.setOnClickListener(clickAvatar(member.getString("id")));
		    
		    vi.setBackgroundResource(R.color.white);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vi;
	}
	
	public OnClickListener clickAvatar(final String user_id) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					// A member not stored locally is fetched with getUserInfo; otherwise the
					// details screen opens at once. Both paths set is_from_chat first.
					if((new Users(AbstractActivity.gif_self).getUserById(user_id)) == null) {
						PerkiesUserDetailsActivity.is_from_chat = true;
						new HttpHelpers.getUserInfo().execute(user_id);
					} else {
						PerkiesUserDetailsActivity.is_from_chat = true;
						ClickFunction.executeUserDetailWithoutPosition(context, new Users(AbstractActivity.gif_self).getUserById(user_id), false);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
	}

	public OnClickListener deleteButton(final String user_id) {

		return new OnClickListener() {
			@Override
			public void onClick(View v) {
								
				try {
					
					String str_user = AbstractActivity.user.myself;
					JSONObject user = new JSONObject(str_user);
					
					// Tapping the viewer's own row deletes the group; any other row removes that
					// member.
					if ((user.getString("user_id")).equals(user_id)) {
						deleteGroup();
					} else {
						removeUser(user_id);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
	}

	/**
	 * Sends the group delete, then after 1000 ms marks the group as pending deletion, flags the
	 * chat list for reload and returns home. The delay is fixed and not tied to the request
	 * finishing.
	 */
	public void deleteGroup(){
		try {
			
		    JSONObject json = new JSONObject();
		    json.put("group_id", ChatGroupActivity.group_id);
		    new HttpHelpers.deleteChatGroup().execute(json);
		    
		    new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ChatsActivity.pending_delete_group_id 	= ChatGroupActivity.group_id;
					ChatsActivity.reload_chat_list 			= true;
					AbstractActivity.gif_self.onBackHome();					
				}
			}, 1000);		    

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the removal, schedules a group info refresh 1000 ms later and drops the member's row
	 * at once. It then flags the chat list for reload and queues a confirmation alert.
	 */
	public void removeUser(String param) {
		try {
			
			JSONObject json = new JSONObject();
		    json.put("function", "remove_user_group");
		    json.put("member_id", param);

		    new HttpHelpers.removeUserGroup().execute(json);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					
					try {
						
						JSONObject json = new JSONObject();
						json.put("group_id", ChatGroupActivity.group_id);			    
						new HttpHelpers.getChatGroupInfo().execute(json);
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
				}
			}, 1000);
			
			try {
				// Requires the current activity to be ChatGroupDetailActivity, since its mAdapter
				// list is the one edited.
				ChatGroupDetailAdapter adapter = ((ChatGroupDetailActivity) AbstractActivity.gif_self).mAdapter;
				for(int i=0;i<adapter.data.size();i++) {
					JSONObject con = new JSONObject(data.get(i));	
					// Only the first row whose id equals param is removed.
					if(con.get("id").equals(param)){					
						adapter.data.remove(i);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
			    e.printStackTrace();
			}
		    
		    ChatsActivity.reload_chat_list 		= true;
		    // The message is appended to the shared queue before showAlert is called.
		    AbstractActivity.arr_messages.add("Kaki removed successfully");
		    AbstractActivity.gif_self.showAlert();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	}
	
}
