/*
 * Lists the received lunch requests kept in local storage, pairing each request with its sender's
 * stored user record before handing it to RequestsAdapter as a JSON string. The list position is
 * saved in static fields on pause and destroy and restored on the next create, so it carries over
 * between instances. getNewRequests is a separate static entry point that starts HttpHelpers tasks
 * to fetch requests newer than the latest stored ones.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.RequestsAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.OnMoreListener;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.Users;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestsActivity extends AbstractActivity implements OnMoreListener{
	private SuperListview mList_received;
	private RequestsAdapter mAdapter_received;
	/** Requests that getRequests read but could not show; the next offset counts them too. */
	private int requests_skipped = 0;
	/**
	 * Static so a new instance scrolls back to where the last one stopped; written by setPosition.
	 */
	public static int pos_index_received = 0;
	public static int pos_top_received = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(RequestsActivity.this);
		//Set title for this activity
		setHeaderTitle(R.string.title_activity_requests);
		handleOnClickForLayoutMain();
		handleBody(R.layout.activity_requests);
		handleForMore();
		
		findViewById(R.id.btn_requests).setBackgroundResource(R.drawable.footer_request_h);
		((TextView)findViewById(R.id.text_requests)).setTextColor(getResources().getColor(R.color.black));
		
		((TextView) findViewById(R.id.list_received).findViewById(R.id.empty_message)).setText(R.string.no_lunch_request_available_yet);
		
		ArrayList<String> lists_received = new ArrayList<String>();	
		// The inherited adapter field also points at this adapter.
		adapter = mAdapter_received = new RequestsAdapter(this, lists_received);
		mList_received = (SuperListview) findViewById(R.id.list_received);
		mAdapter_received.data.clear();	
		getRequests(mAdapter_received);
		mList_received.setAdapter(mAdapter_received);
		
		mList_received.setupMoreListener(this, 1);
		mList_received.getList().setSelectionFromTop(pos_index_received, pos_top_received);
		adapter = mAdapter_received;
		
	}
	
	@Override
	public void onDestroy(){
		setPosition();
		super.onDestroy();		
	}
	
	@Override
	public void onPause(){
		setPosition();
		super.onPause();
	}
	
	public void setPosition(){
		// When the list is empty, the saved position resets to the top. Otherwise the first
		// visible row and its pixel offset below the list's top padding are kept, so a partly
		// scrolled row comes back at the same height.
		if(!mAdapter_received.data.isEmpty()){
			pos_index_received = mList_received.getFirstVisiblePosition();
			View v = mList_received.getList().getChildAt(0);
	        pos_top_received = (v == null) ? 0 : (v.getTop() - mList_received.getPaddingTop());
		}else{
			pos_index_received = 0;
			pos_top_received = 0;
		}	
	}
	
	public void getRequests(RequestsAdapter adapter){
		Requests requests = new Requests(self);
		Users users = new Users(self);
		// The offset counts both shown and skipped rows, so a reload starts after them. With 10
		// shown and 2 skipped it reads from 12, taking up to 999 rows.
		JSONArray array_requests = requests.getAllRequestsWithLimit(adapter.data.size() + requests_skipped, 999);
		
		JSONObject data_users = users.getUsersByIds(self.getUserIdsByJSONArray(array_requests));
		for (int i = 0; i < array_requests.length(); i++) {			
			try {
				// A request whose user is not stored, or whose date is bad, is skipped; the next
				// offset still counts it.
				JSONObject objUser = data_users.getJSONObject(array_requests.getJSONObject(i).getString("user_id"));
				
				// Each row is the user's object with the request nested under "requests", the
				// button flag set to "no", and a display-ready created_at.
				objUser.put("requests", array_requests.getJSONObject(i));
				objUser.put("show_button","no");
				objUser.put("format_created_at", FormatDateTime.formatAutoGetDateTimeNew(objUser.getJSONObject("requests").getString("created_at")));
				adapter.data.add(objUser.toString());
			} catch (Exception e) {
				requests_skipped++;
				e.printStackTrace();
			}
		}
		// Refreshes whenever any request was read, even if every one was skipped.
		if(array_requests.length() > 0){
			adapter.notifyDataSetChanged();
		}
	}
	
	static void getNewRequests(){
		try {		
			
			JSONArray footer = new JSONArray(AbstractActivity.user.footer_number);			
			// An empty or "0" first footer count stops here, so no sync starts.
			if(footer.get(0).equals("") || footer.get(0).equals("0")){
				return;
			}
			
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));			
			// Both timings default to the current time in UTC. Each is replaced by the created_at
			// of the latest stored request for receive ("0") or send ("1") when one exists.
			String timing_receive = dateFormatGmt.format(calendar.getTime());
			String timing_send = dateFormatGmt.format(calendar.getTime());
			
			//check latest received and sent timings
			JSONObject obj_lastest_timing_receive = (new Requests(gif_self)).getLastRequest("0");
			JSONObject obj_lastest_timing_send = (new Requests(gif_self)).getLastRequest("1");
			if(obj_lastest_timing_receive != null){
				timing_receive = obj_lastest_timing_receive.getString("created_at");
			}
			if(obj_lastest_timing_send != null){
				timing_send = obj_lastest_timing_send.getString("created_at");
			}			
			JSONObject data = new JSONObject();
			data.put("timing_receive", timing_receive);
			data.put("timing_send", timing_send);			
			new HttpHelpers.synceNewRequests().execute(data);						

			new HttpHelpers.readRequest().execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Reaching the end of the list loads nothing more here.
	 */
	@Override
	public void onMoreAsked(int size, int index, int byController) {
		
	}
}
