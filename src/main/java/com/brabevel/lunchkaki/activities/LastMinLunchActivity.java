/*
 * Shows other users available for a last-minute lunch while the user's own last-minute status, set
 * by a switch, is on. The switch listener saves lastmin_status and lastmin_time through
 * User.updateUserFields and starts a countdown that ticks once a second; when the countdown ends,
 * a status still at 1 is saved as 0 and the screen is reopened. callLastMin checks in turn the
 * location service, the fine-location permission, a known location and then the status, before
 * loading the first page through getMoreAsked at offset 0; onMoreAsked loads later pages by item
 * count. The user record is parsed again from user.myself at each step rather than held between
 * steps.
 */
package com.brabevel.lunchkaki.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.LastMinLunchAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.OnMoreListener;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperListViewNoScroll;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastMinLunchActivity extends AbstractActivity implements OnMoreListener {
	/*******************
	 * Variable
	 **************************/
	private SuperListViewNoScroll mList;
	private LastMinLunchAdapter mAdapter;
	private Switch switch_status;
	/**
	 * Read in onCreate and cleared there, so a true value set before opening this screen affects
	 * only that one creation.
	 */
	public static boolean force_turn_on_last_min = false;
	private JSONObject jsonuser;
	/**
	 * Stays 0 until a response brings at least one item, then 1; nothing here sets it back. It
	 * gates onMoreAsked and decides whether an empty response shows the no-kakis message.
	 */
	private int loading_more = 0;
	private TextView empty_message;
	private RelativeLayout empty_view;
	/**
	 * False while a first-page request started by callLastMin is in flight, so repeated calls
	 * (refresh taps, 3 s retries) don't clear the list and send a second request. Paging through
	 * onMoreAsked does not check it.
	 */
	private boolean allow_post = true;
	/** The 3-second retry of enableLocation and the 1-second countdown ticker, each one chain at a time. */
	private final Handler retry_handler = new Handler();
	private final Handler ticker_handler = new Handler();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		
		ActivityHistoryManager.addNewActivity(this);
		super.handleHeader(R.layout.layout_header_last_min_lunch);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_last_min_lunch);
		super.handleForMore();
		
		ArrayList<String> datas = new ArrayList<String>();
		mAdapter = new LastMinLunchAdapter(this, datas);
		mList = (SuperListViewNoScroll)findViewById(R.id.list);
		mList.setSingleScroll(true);
		mList.getList().setVerticalScrollBarEnabled(false);
		mList.setAdapter(mAdapter);
		mList.setupMoreListener(this, 0);
		
		lastMinCallInvisibleMode();
		
		try {
			empty_message = (TextView)findViewById(R.id.empty_message);
			empty_view = (RelativeLayout)findViewById(R.id.empty_view);
			
			switch_status = (Switch)findViewById(R.id.switch_last_min);
			// The switch starts from the saved status before the listener is attached in
			// onSaveSwitch, so loading the saved state does not save it back.
			jsonuser = new JSONObject(user.myself);
			if(jsonuser.getString("lastmin_status").equals("1")){
				switch_status.setChecked(true);
			}else{
				switch_status.setChecked(false);
				if(force_turn_on_last_min){
					switch_status.setChecked(true);
					switch_status.performClick();
				}
			}
			
			onSaveSwitch(switch_status, "lastmin_status");
			
			// With the listener now attached, this click runs the save path, which stores status 1
			// only if a location is already known.
			if(force_turn_on_last_min && !switch_status.isChecked()){
				switch_status.performClick();
			}
			force_turn_on_last_min = false;
			
			// With the location service on, the list loads only when the saved lastmin_time check
			// passes and the status is 1. With it off, callLastMin still runs so that it shows the
			// enable-location prompt and its button.
			if(current_location.check_location_service_status(false)){
				 if(self.checkDateTimeEndByString(jsonuser.getString("lastmin_time")) && jsonuser.getString("lastmin_status").equals("1")){
					 callLastMin();
				 }else{ 
					 empty_message.setText(self.getString(R.string.turn_on_your_status)); 
				 }
			}else{
				callLastMin();
			}
			
			((ImageView)findViewById(R.id.refresh)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callLastMin();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public void onResume(){
		try {
			// After the user returns from the location settings opened by clickOK, this starts
			// location updates and retries the load. An exception sends the user to
			// SearchKakiActivity.
			if(current_location.check_location_service_status(false)){
				if(location == null){
					current_location.start();
					callLastMin();
				}
			}
			
			super.onResume();
		} catch (Exception e) {
			startActivity(new Intent(self, SearchKakiActivity.class));
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onDestroy(){
		// Neither chain may outlive the screen: the retry would keep polling and the ticker
		// would reopen the screen once the countdown ends.
		retry_handler.removeCallbacksAndMessages(null);
		ticker_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	
	public void callLastMin() 
	{ 
		try {
			// There are four outcomes: a known location allows the load; service off or permission
			// missing shows the prompt with a button; permission granted without a location yet
			// shows "getting your location" and retries every 3 s.
			boolean allow = false;
			if(location != null){
				allow = true;
			}else if(!current_location.check_location_service_status(false)){
				allow = false;
				enableLocation(R.string.turn_on_location_service_last_min, true);
			}else{
				String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
				boolean has_all_perms = true;
					
				for(String perm : permissions)
				{
					if(ActivityCompat.checkSelfPermission(self, perm) != PackageManager.PERMISSION_GRANTED)
						has_all_perms = false;
				}
				
				if (!has_all_perms) {
					enableLocation(R.string.turn_on_location_service_last_min, true);
					allow = false;
				}else{
					enableLocation(R.string.getting_your_location, false);
					allow = false;
				}
			}
			
			if(allow){
				
				JSONObject jsonuser = new JSONObject(user.myself);
				// A stale lastmin_time or an unchecked switch shows turn_on_your_status with no
				// button, which also schedules the 3 s retry while the list stays empty.
				if(self.checkDateTimeEndByString(jsonuser.getString("lastmin_time")) && switch_status.isChecked()){
					findViewById(R.id.enable_location).setVisibility(View.GONE);
					empty_view.setVisibility(View.GONE);
					
					// if allow call next request to api
					if(allow_post){
						// The list is cleared before the request, and offset 0 asks for the first
						// page; onPostExecute appends to it.
						allow_post = false;
						mAdapter.data.clear();
						mList.showMoreProgress();
						new getMoreAsked().execute(0); 
					}
					
				}else{
					enableLocation(R.string.turn_on_your_status, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * With show_button, the button runs clickOK. Without it, callLastMin is retried after 3000 ms
	 * while the list is empty, and that can repeat every 3 s. A new call replaces a pending retry.
	 */
	public void enableLocation(int message, boolean show_button){
		empty_message.setText(self.getString(message));
		empty_view.setVisibility(View.VISIBLE);
		if(show_button){
			findViewById(R.id.enable_location).setVisibility(View.VISIBLE);
			findViewById(R.id.enable_location).setOnClickListener(clickOK());
		}else{
			findViewById(R.id.enable_location).setVisibility(View.GONE);
			retry_handler.removeCallbacksAndMessages(null);
			retry_handler.postDelayed(new Runnable() {
			@Override
				public void run() {
					if(mAdapter.data.size() < 1)callLastMin();
				  }
			}, 3000);
		}
	}

	public void onSaveSwitch(
			Switch mSwitch_item,
			final String status_name){
		final Switch switch_status = mSwitch_item;
		switch_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				
			
			try {
				
				
				String status = "0";
				// Status 1 needs both a checked switch and a known location; otherwise 0 is saved
				// even when the switch shows checked.
				if(switch_status.isChecked()&& location != null){ status = "1"; }
				
					final String lastmin_time = FormatDateTime.getTimeUTCWithMinutes(10);
					// The field and value arrays are parallel, so index 0 pairs status_name with
					// status and index 1 pairs lastmin_time with the new time.
					JSONArray new_set_field = new JSONArray("[\""+status_name+"\",\"lastmin_time\"]");
					JSONArray new_set_value = new JSONArray("[\""+status+"\",\""+lastmin_time+"\"]");
					JSONObject jsonuser = new JSONObject(user.myself);
					
					// if status unavailable is not none
					if(!jsonuser.getString("unavailable").equals("none") && status_name.equals("lastmin_status") && status == "1"){
						gif_self.showPopup(gif_self.getResources().getString(R.string.invisible_mode));
						switch_status.setChecked(false);
					}else{
						if(status.equals("1")){
							empty_view.setVisibility(View.GONE);
							mAdapter.data.clear();
							// callLastMin runs here before the new fields are saved, so its
							// lastmin_time check reads the record as it was before this change.
							callLastMin();
						
							User my_info = new User();
							my_info.updateUserFields(new_set_field, new_set_value);
							lastMinCallInvisibleMode();
						}else{
							// Turning off with the location service off only re-shows the prompt
							// with a button; no fields are saved on that path.
							if(!current_location.check_location_service_status(false)){
								switch_status.setChecked(false);
								enableLocation(R.string.turn_on_location_service_last_min, true);
							}else{
								mAdapter.data.clear();
								empty_message.setText(self.getString(R.string.turn_on_your_status));
								findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
								
								User my_info = new User();
								my_info.updateUserFields(new_set_field, new_set_value);
								// call Handle status invisible mode on/off
								lastMinCallInvisibleMode();
							}
						}
					}
						
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	public void lastMinCallInvisibleMode(){
		try {
			final TextView unavailable_time = (TextView)findViewById(R.id.unavailable_time_last_min);
			
			JSONObject jsinvisible = new JSONObject(user.myself);
			String status_unavailable = jsinvisible.getString("unavailable");
			
			// Nothing changes while unavailable is not "none". With status 1 the countdown text is
			// set only when formatMinusTime does not return "false", but the ticker starts either
			// way and redraws once a second.
			if(status_unavailable.equals("none")){ 
				if(jsinvisible.getString("lastmin_status").equals("1")){
					unavailable_time.setVisibility(View.VISIBLE);
					findViewById(R.id.last_min_eat).setVisibility(View.VISIBLE);
					
					String minus_show = FormatDateTime.formatMinusTime(jsinvisible.getString("lastmin_time"));
					if(!minus_show.equals("false") && jsinvisible.getString("lastmin_status").equals("1")){
						unavailable_time.setText(FormatDateTime.formatMinusTimeNoHour(jsinvisible.getString("lastmin_time")));
					}
					lastMinreCallbackTenMinuteMode(unavailable_time);
				}else if(jsinvisible.getString("lastmin_status").equals("0")){
					findViewById(R.id.last_min_eat).setVisibility(View.GONE);
					unavailable_time.setVisibility(View.GONE);
				}
			
			}
		} catch (Exception e) {
		}
		
	}

	
	/**
	 * Reschedules itself every 1000 ms while the countdown is valid and status is 1. Once it ends,
	 * a remaining status 1 is saved as 0 and this screen is reopened to redraw. A new call replaces
	 * a pending tick.
	 */
	public void lastMinreCallbackTenMinuteMode(final TextView unavailable_time){
		ticker_handler.removeCallbacksAndMessages(null);
		ticker_handler.postDelayed(new Runnable() {
		@Override
			public void run() {
				try {
					JSONObject jsinvisible = new JSONObject(user.myself);
					String minus_show = FormatDateTime.formatMinusTime(jsinvisible.getString("lastmin_time"));
					if(!minus_show.equals("false") && jsinvisible.getString("lastmin_status").equals("1")){
						unavailable_time.setText(FormatDateTime.formatMinusTimeNoHour(jsinvisible.getString("lastmin_time")));
						lastMinreCallbackTenMinuteMode(unavailable_time);
					}else{
						ticker_handler.removeCallbacksAndMessages(this);
						
						if(jsinvisible.getString("lastmin_status").equals("1")){
							try {
								JSONArray new_set_field = new JSONArray("[\"lastmin_status\"]");
								JSONArray new_set_value = new JSONArray("[\"0\"]");
								User my_info = new User();
								my_info.updateUserFields(new_set_field, new_set_value);
							} catch (Exception e) {
							}
						}
						gif_self.openActivity(gif_self, LastMinLunchActivity.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	/*** Get more at bottom */
	@Override
	public void onMoreAsked(int numberOfItems, int numberBefore, int numberAfter) {
		
		// Paging starts only after a first page has returned items, and only when more than 3
		// items are shown; the item count is sent as the offset of the next page.
		if(loading_more != 1 || numberOfItems <= 3) return;
		
		mList.showMoreProgress(); 
		// On the thread pool this request can run alongside other AsyncTasks, such as the
		// Users.save_users batch, instead of waiting for them on the default serial executor.
		new getMoreAsked().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, numberOfItems);
	}
	
	public class getMoreAsked extends AsyncTask<Integer, Void, JSONObject> {

		private int numberOfItems;
		@Override
		protected void onPreExecute() {
			// Refresh stays unclickable until onPostExecute, so a tap cannot start a second
			// request meanwhile.
			allowClickRefresh(false);
		}

		@Override
		protected JSONObject doInBackground(Integer... params) {
			numberOfItems = params[0];
			try {
				JSONObject my_info = new JSONObject(user.myself);
				return RequestTask.GetLastMin(self, my_info,numberOfItems+"");
			} catch (Exception e) {
				// A null result makes result.getInt throw in onPostExecute; the outer catch there
				// ends it after the progress and refresh have been reset.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try { 
				// Reset before reading result, so a null or failed response still allows the next
				// callLastMin and a tap on refresh.
				allow_post = true;
				mList.hideMoreProgress();
				allowClickRefresh(true);
				if(result.getInt("statusCode")==200 || result.getInt("statusCode")==201){
					JSONArray json = new JSONArray(result.getString("stringValue")); // Get json
					int numberOfItemsNew = json.length();
					
					try{for (int i = 0; i < numberOfItemsNew; i++) {
						JSONObject jsonObj = json.getJSONObject(i);
							// Each user is saved once here and the whole array is saved again
							// below through save_users. show_button is set to "no" before the JSON
							// is stored as a string in the adapter.
							Users users = new Users(gif_self, jsonObj );
							users.saveUser();
							jsonObj.put("show_button", "no");
							mAdapter.data.add(jsonObj.toString());
					}
					if(numberOfItemsNew>0){ // End of list ? if not then keep the stream open
						loading_more = 1;
						// Stores this adapter in the inherited adapter field before the list is
						// redrawn.
						adapter = mAdapter;
						mAdapter.notifyDataSetChanged();
						
						 Users multi_save_users = new Users(self);
						 multi_save_users.save_users.execute(json);
					}else{
						// Once any page has returned items, a later empty response leaves the list
						// and views as they are.
						if(loading_more == 0){ // No results
								empty_message.setText(self.getString(R.string.no_lunch_kakis_available_yet_lst_min));
								empty_view.setVisibility(View.VISIBLE);
						}
					}
					} catch (Exception e) {
							e.printStackTrace();
					}
				}else{
					if (result.has("error")) {
						if(result.getString("error").length()>0){
							 // Only a non-empty error string is shown; other failed responses
							 // leave the screen silent.
							 arr_messages.add(result.getString("error"));
							 showAlert();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	public void allowClickRefresh(boolean status){
		findViewById(R.id.refresh).setClickable(status);
	}


	DialogInterface.OnClickListener requestForPermissionAction = new DialogInterface.OnClickListener(){
	    public void onClick(DialogInterface dialog,int which){
	        // Only the positive button opens this app's details page in Settings, where the
	        // location permission can be granted by hand; Cancel only closes the dialog.
	        if (which == DialogInterface.BUTTON_POSITIVE){
	        	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			Uri uri = Uri.fromParts("package", getPackageName(), null);
    			intent.setData(uri);
    			startActivity(intent);
	        }
	    }
	};

	public void requestForPermissionDialog(DialogInterface.OnClickListener action){
			// Both buttons get the same listener, which tells them apart by the which argument.
			new AlertDialog.Builder(gif_self)
				.setMessage("You need to allow Kakis to access your Location Permissions")
				.setNegativeButton("Cancel", action)
				.setPositiveButton("OK", action)
				.show();
	}

	public View.OnClickListener clickOK() {
			return new View.OnClickListener() {public void onClick(View v){ 
				// With the service off, location is cleared and the location settings open;
				// onResume then restarts location updates and the load once the service is on.
				if(!current_location.check_location_service_status(false)){
					location = null;
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					self.startActivity(intent);
				}else{
					String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
					boolean has_all_perms = true;
						
					for(String perm : permissions)
					{
						if(ActivityCompat.checkSelfPermission(self, perm) != PackageManager.PERMISSION_GRANTED)
							has_all_perms = false;
					}
					
					if (!has_all_perms) {
						location = null;
						String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION};
						for(String perm : PERMISSIONS)
						{
							if(ActivityCompat.checkSelfPermission(self, perm) != PackageManager.PERMISSION_GRANTED) 
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
								{
									
									// When the system says no rationale is needed, this dialog
									// sends the user to the app settings; otherwise the permission
									// is requested directly with request code 1. Below Android M
									// this branch does nothing.
									if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) 
								    {
										requestForPermissionDialog(requestForPermissionAction);
						    		   } 
									else 
						       		{	   
										ActivityCompat.requestPermissions(self, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
						       		}
								}
								
							}
						}
					}else{
						// Permission already granted, so the load is retried right away.
						callLastMin();
					}
				}
			}}; 
		}
	
	
	
	
}
