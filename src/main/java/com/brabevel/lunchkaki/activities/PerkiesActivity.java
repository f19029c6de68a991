/*
 * Shows the perkies the user has received as a paged list, beside the user's avatar and three food
 * counts. onCreate loads either a still avatar or an animated one, binds the static count views,
 * fills the list with its first batch and restores the scroll position that setPosition saved in
 * static fields on pause or destroy. getPerkies reads the next batch from the local Perkies store,
 * wraps each perky in its sender's user record and appends it as a JSON string. onMoreAsked calls
 * getPerkies again for later batches. The static getNewPerkies starts a server sync from the times
 * of the newest stored received and sent perkies.
 */
package com.brabevel.lunchkaki.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.PerkiesAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.CircleOverlayView;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageGifDownloader;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;
import com.brabevel.lunchkaki.helpers.OnMoreListener;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.Users;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerkiesActivity extends AbstractActivity implements OnMoreListener{

	public Context context;
	private ImageView avatar;
	private SuperListview mList_received;
	private PerkiesAdapter mAdapter_received;

	/**
	 * These are static so that the static redisplayMyPerkieNumber can update them. They stay null
	 * until onCreate binds them.
	 */
	public static TextView burger_txt;
	public static TextView coffee_txt;
	public static TextView cake_txt;

	/**
	 * Static, so the scroll position is restored when a new instance of this screen is created.
	 */
	public static int pos_index_received;
	public static int pos_top_received;

	private ImageGifDownloader i_loader;
	/** Perkies that getPerkies read but could not show; the next offset counts them too. */
	private int perkies_skipped = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);

		super.setHeaderTitle(R.string.title_activity_perkies);

		getResources().getDisplayMetrics();
		super.handleBody(R.layout.activity_perkies);
		super.handleOnClickForLayoutMain();
		super.handleForMore();

		TextView emptyMessage = (TextView) findViewById(R.id.list_received).findViewById(R.id.empty_message);
		emptyMessage.setText("There are no perkies yet");

		/***** DISPLAY AVATAR ************************************************/
		context = this;

		try {
			JSONObject myself = new JSONObject(user.myself);
			// When animation_file_name reads as the text "null", the still avatar is loaded;
			// otherwise the animated one is.
			if(myself.getString("animation_file_name").equals("null")){
				ImageView img = (ImageView) findViewById(R.id.img_avatar);
				img.setTag(myself.getString("avatar_file_name"));
				img.setImageResource(R.drawable.default_avatar);

				new ImageListDownloader(img).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myself.getString("avatar_file_name"));
			} else {
				avatar = (ImageView) findViewById(R.id.img_avatar);
				CircleOverlayView cicle = (CircleOverlayView) findViewById(R.id.cicleoverlay);
				cicle.setBorderWidth(1);

				i_loader = new ImageGifDownloader(avatar);
				i_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myself.getString("animation_file_name"));
			}

			burger_txt = (TextView) findViewById(R.id.burger_txt);
			coffee_txt = (TextView) findViewById(R.id.coffee_txt);
			cake_txt = (TextView) findViewById(R.id.cake_txt);

			// Any JSON failure in this block skips the rest of it. If the user record fails to
			// parse, the count views are never bound.
			redisplayMyPerkieNumber();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		/**********************************************************************/

		ArrayList<String> perkiesReceiveLocal = new ArrayList<String>();
		PerkiesAdapter adapterReceived = new PerkiesAdapter(this, perkiesReceiveLocal);

		super.adapter =  adapterReceived;
		mAdapter_received =  adapterReceived;

		mList_received = (SuperListview) findViewById(R.id.list_received);
		// The first call starts at offset 0 plus any rows already skipped.
		getPerkies(mAdapter_received);
		mList_received.setAdapter(adapterReceived);

		mList_received.setupMoreListener(this, 1);
		// Applies the index and pixel offset saved by setPosition.
		mList_received.getList().setSelectionFromTop(pos_index_received, pos_top_received);
	}
	
	@Override     
	public void onDestroy() {  
	    setPosition();
	    super.onDestroy();
	}
	
	@Override     
	public void onPause() {  
	    setPosition();
	    super.onPause();
	}

	public void setPosition(){
		// An empty list saves the top of the list.
		if(!mAdapter_received.data.isEmpty()){
			pos_index_received = mList_received.getFirstVisiblePosition();
			View v = mList_received .getList().getChildAt(0);
			// Saves the first visible row's offset below the list padding. It goes negative when
			// that row is partly scrolled off, and it is 0 if no row view exists.
			pos_top_received = (v == null) ? 0 : (v.getTop() - mList_received.getPaddingTop());
		} else {
			pos_index_received = 0;
			pos_top_received = 0;
		}
	}

	public void getPerkies(PerkiesAdapter adapter) {

		Perkies perkies_db = new Perkies(self);
		Users users_db = new Users(self);

		JSONArray perkies ;
		// The offset is the current row count plus the rows skipped, so each call appends the next batch.
		perkies = perkies_db.getPerkiesWithLimit(adapter.data.size() + perkies_skipped, 999);

		// Collects the sender ids so all senders are loaded in one lookup.
		String user_ids = self.getUserIdsByJSONArray(perkies);
		JSONObject users = users_db.getUsersByIds(user_ids);

		for (int i = 0; i < perkies.length(); i++) {
			try {
				// Each perky is wrapped in its sender's user object. A perky that fails (sender
				// not stored, or a field missing) is skipped and the rest of the batch still loads.
				JSONObject user = users.getJSONObject(perkies.getJSONObject(i).getString("user_id"));

				user.put("show_button", "no");
				user.put("perkies", perkies.getJSONObject(i));
				user.put("format_created_at" , FormatDateTime.formatAutoGetDateTimePerkies(user.getJSONObject("perkies").getString("created_at")));

				adapter.data.add(user.toString());
			} catch (Exception e) {
				perkies_skipped++;
				e.printStackTrace();
			}
		}

		// Refreshes whenever rows were read, even if all of them were skipped.
		if (perkies.length() > 0) {
			adapter.notifyDataSetChanged();
		}
	}

	static void getNewPerkies() {
		try {
			JSONArray my_footer_number = new JSONArray(user.footer_number);
			
			// Entry 1 of footer_number being empty or "0" means there is nothing to sync.
			if(!my_footer_number.get(1).equals("") && !my_footer_number.get(1).equals("0") )
			{
				
				Calendar calendar =  Calendar.getInstance();
				SimpleDateFormat  formatter  =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	
				// Both times default to the current UTC time when no stored perky exists.
				String timing_receive = formatter.format(calendar.getTime());
				String timing_send = formatter.format(calendar.getTime());
				
				
				// The "0" result sets timing_receive and the "1" result sets timing_send.
				JSONObject lastPerkiesReceive = new Perkies(gif_self).getLastPerkies("0");
				JSONObject lastPerkiesSend = new Perkies(gif_self).getLastPerkies("1");
				if(lastPerkiesReceive != null) timing_receive = lastPerkiesReceive.getString("created_at");
				if(lastPerkiesSend != null) timing_send = lastPerkiesSend.getString("created_at");
				
				JSONObject object = new JSONObject();
				object.put("timing_receive", timing_receive);
				object.put("timing_send", timing_send);
				HttpHelpers.synceNewPerkies rt = new HttpHelpers.synceNewPerkies();
				rt.execute(object);
				
			}
		} catch (Exception e) {
			// Any failure drops this sync attempt and only prints the stack trace.
			e.printStackTrace();
		}
	
		
		return;
	}

	public static void redisplayMyPerkieNumber() throws JSONException {
		// Expects at least three entries, shown in burger, coffee, cake order.
		JSONArray foodNumbers = new JSONArray(user.food_number);

		burger_txt.setText(foodNumbers.get(0).toString());
		coffee_txt.setText(foodNumbers.get(1).toString());
		cake_txt.setText(foodNumbers.get(2).toString());
	}

	@Override
	public void onMoreAsked(int numberOfItems, int numberOfItemsBeforeTheEnd, int lastItemVisible) {

		// Each request appends the next batch after the rows already shown.
		getPerkies(mAdapter_received);
	}

}
