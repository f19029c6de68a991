/*
 * Base activity that the app's screens extend, holding the shared screen chrome, notification
 * handling and helper routines. On create it fetches the Firebase device token and registers it
 * with the server. It drives the footer badges, a sliding "more" menu and a fanning K menu, queued
 * alert banners, typed custom popups, image utilities and several background fetches. Much state
 * is static and shared by every subclass instance: gif_self points at the latest created or
 * resumed screen, so UI work started from tasks or other instances lands there. onResume starts
 * checkNotification after a delay; that method drains the parallel notification queues into
 * banners, popups or info fetches, one item per second.
 */
package com.brabevel.lunchkaki.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.WelcomeActivity;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.AlphaAnimation;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.CurrentLocation;
import com.brabevel.lunchkaki.helpers.CustomFontTextView;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SoftKeyboardLsnedRelativeLayout;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;
import com.brabevel.lunchkaki.services.ForegroundCheckTask;
import com.brabevel.lunchkaki.services.SoundService;
import com.brabevel.lunchkaki.services.WebSocketService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses call handleHeader, handleBody, handleForMore and handleOnClickForLayoutMain on their
 * own layouts; the menu methods dereference menu, menuK and app, so they only work after
 * handleForMore has filled those fields.
 */
public class AbstractActivity extends Activity{
	/**
	 * This instance, set in onCreate; listeners, inner tasks and popups use it as the context for
	 * starting screens and reading resources.
	 */
	public AbstractActivity self;
	/**
	 * Static pointer to the screen most recently created or resumed; footer, notification and
	 * popup code goes through it so the visible screen is updated even when the call comes from
	 * another instance or a background task.
	 */
	public static  AbstractActivity gif_self;
	public View app;
	/**
	 * True while the more menu is open; openMenu sets it only after a 100 ms delay and closeMenu
	 * clears it only after its 600 ms animation, so the flag lags the visible state.
	 */
	boolean menuOut = false; // state of the menu
	/**
	 * Same role for the K menu; openKMenu sets it 10 ms after starting the fade, closeKMenu clears
	 * it after 600 ms and hideKMenu on the next message loop pass.
	 */
	private boolean kOut = false; // state of the menu
	private Intent intent;
	private LinearLayout alert_popup;
	/**
	 * Shared current user, reloaded from preferences in every onCreate; its myself field is a JSON
	 * string parsed on demand for user_id, ios_apn, unavailable and similar keys, so a missing or
	 * malformed value makes those steps throw and fall into their catch blocks.
	 */
	public static User user;
	public static CurrentLocation current_location;
	/**
	 * Filled asynchronously by the Firebase listener in onCreate; null until the first token
	 * arrives.
	 */
	public static String deviceToken;
	
	public static Location location;
	/**
	 * When 1, the next showPopup gives its OK button the store-page action instead of plain
	 * dismissal and resets the flag to 0; CheckAppUpdate sets it when an update exists.
	 */
	public static int update = 0;
	/**
	 * Adapter and row position handed to Requests.sendRequest by the send_request_popup left
	 * button; they must be set before that popup type is shown.
	 */
	public static BaseAdapter adapter;
	public static int adapter_position;
	
	/**
	 * Queue of JSON strings holding message, chat_id and chat_type, filled by checkNotification
	 * and consumed from the front by showAlertChatMessageFromNotification.
	 */
	public static List<String> arr_messages_chat = new ArrayList<String>();
	public static JSONArray arr_last_chat_messages = new JSONArray();
	/**
	 * Banner texts for showAlert, which takes them from the end, so the newest message shows
	 * first.
	 */
	public static List<String> arr_messages = new ArrayList<String>();
	/**
	 * Update notices; showUpdateVersion reads only index 0, and showUpdateVersionForce appends the
	 * force text again after showing it so a forced update prompt returns on the next body load.
	 */
	public static List<String> arr_alerts = new ArrayList<String>();
	
	/**
	 * Parallel queues: index i of notification_list is a JSON payload string and index i of
	 * notification_list_message is its display text; checkNotification removes index 0 from both
	 * together, so entries must be added in pairs.
	 */
	public static ArrayList<String> notification_list = new ArrayList<>();
	public static ArrayList<String> notification_list_message = new ArrayList<>();
	/**
	 * Filled by checkNotification just before an admin popup is shown and read by that popup's
	 * left button; the URL is opened only when non-empty.
	 */
	public static String admin_notification_message = "";
	public static String admin_notification_url = "";
	public static String admin_notification_event_id = "";
	/**
	 * "1" when onResume saw an open_activity extra for that screen; onBackHome routes there once
	 * and resets the value to "0".
	 */
	public static String open_group_lunch_from_background = "0";
	public static String open_last_min_from_background = "0";
	
	//view used as menu
	View menu;
	
	private View menuK;
	/**
	 * MultiDex is installed on each create, then self, gif_self and user are set before the async
	 * token request, since its listener reads user.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MultiDex.install(this);
		
		self = this;
		gif_self = this;
		user = PrefUtils.getCurrentUser(this);
		// The token listener runs later on completion; on success it sends user_id, token and
		// platform info to the checkUdid task, and a null user or unparsable myself JSON makes the
		// send step throw and be skipped silently.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					return;
				}
				// If reading the token throws, deviceToken keeps its earlier value, possibly null,
				// and that value is still sent below.
				try{
					deviceToken = task.getResult().getToken();
	            }
	            catch (Exception e){
	            }
				
				try {
					JSONObject myself = new JSONObject(user.myself);
					String user_id = myself.getString("user_id");
					JSONObject params = new JSONObject();
					params.put("user_id", user_id);
					params.put("udid", deviceToken);
					params.put("platform_name", Constants.platform_name);
					params.put("platform_version", Constants.platform_version);
					new HttpHelpers.checkUdid().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
				catch (Exception e){

				}
			}
		});
		FacebookSdk.sdkInitialize(getApplicationContext());
		Log.e("onCreate","");
	}
	
	/**
	 * Results arrive through onRequestPermissionsResult with request code 1.
	 */
	public void requestCameraPermissions() {
		ActivityCompat.requestPermissions(self, Constants.PERMISSIONS, 1);
	}
	
	/**
	 * Returns false at the first permission not granted; an empty Constants.PERMISSIONS array
	 * yields true.
	 */
	public boolean hasAllPermissionsGranted() {
		for (String permission : Constants.PERMISSIONS) {
			if (ActivityCompat.checkSelfPermission(self, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Updates the three footer badges from user.footer_number, a JSON array of string counts in
	 * the order shown below. Screens whose class name is in the exclusion list are left untouched.
	 * For example ["3","0","12"] shows 3 on requests, hides both perkie badges and shows 12 on
	 * chats. Any exception, such as a non-string element failing the cast, stops the update at
	 * that badge and is only printed.
	 */
	public void setFooterNumber(){
		try{
			
			// Full class names are compared, so a renamed or moved screen class drops out of this
			// exclusion list.
			if (!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.WelcomeActivity") &&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity") && 
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity") &&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatGroupActivity") &&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.TutorialActivity") &&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatGroupDetailActivity") &&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.GroupLunchDetailActivity")&&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.MigrationActivity")&&
				!gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.InappActivity")){
				// Requires a user in memory and in preferences, and a non-empty counter string,
				// before parsing.
				if (user != null && PrefUtils.getCurrentUser(self) != null && !user.footer_number.equals("")){
					// footer counters: [requests, perkies, chats]
					JSONArray footer_number = new JSONArray(user.footer_number);
					// The "0" and "" checks come before parseInt so an empty string never reaches
					// the parse; negative counts are hidden like zero.
					if (footer_number.get(0).equals("0") || footer_number.get(0).equals("") || Integer.parseInt((String) footer_number.get(0)) < 0){
						((TextView) gif_self.findViewById(R.id.footer_request_number)).setVisibility(View.GONE);
					}
					else{
						((TextView) gif_self.findViewById(R.id.footer_request_number)).setVisibility(View.VISIBLE);
						((TextView) gif_self.findViewById(R.id.footer_request_number)).setText(footer_number.get(0).toString());
					}
					
					// The perkie count drives two badges, the footer one and the one on the K
					// menu.
					if (footer_number.get(1).equals("0") || footer_number.get(1).equals("") || Integer.parseInt((String) footer_number.get(1)) < 0){
						((TextView) gif_self.findViewById(R.id.footer_perkie_number)).setVisibility(View.GONE);
						((TextView) gif_self.findViewById(R.id.footer_k_perkie_number)).setVisibility(View.GONE);
					}
					else{
						((TextView) gif_self.findViewById(R.id.footer_perkie_number)).setVisibility(View.VISIBLE);
						((TextView) gif_self.findViewById(R.id.footer_perkie_number)).setText(footer_number.get(1).toString());
						((TextView) gif_self.findViewById(R.id.footer_k_perkie_number)).setVisibility(View.VISIBLE);
						((TextView) gif_self.findViewById(R.id.footer_k_perkie_number)).setText(footer_number.get(1).toString());
					}
					
					// Chat badge, same hide rules as the request badge above.
					if (footer_number.get(2).equals("0") || footer_number.get(2).equals("") || Integer.parseInt((String) footer_number.get(2)) < 0){
						((TextView) gif_self.findViewById(R.id.footer_chat_number)).setVisibility(View.GONE);
					}
					else{
						((TextView) gif_self.findViewById(R.id.footer_chat_number)).setVisibility(View.VISIBLE);
						((TextView) gif_self.findViewById(R.id.footer_chat_number)).setText(footer_number.get(2).toString());
					}
				}
			}

		}
		catch (Exception e){
            e.printStackTrace();
		}
	}
	/**
	 * Closes any open menu, marks this screen current, refreshes footer data and banners, sets the
	 * keyboard mode, then after one second routes notification work and open_activity extras;
	 * super.onResume runs last.
	 */
	@Override
	public void onResume() {
		
		if(menuOut){ 
			closeMenu();
		}
		
		if(kOut){ 
			closeKMenu();
		}
		
		// Set before any gif_self use below so footer, banner and notification work target this
		// screen.
		ActivityHistoryManager.currentActivity = this;
		gif_self = this;
		
		try {
			// The footer fetch is skipped when the user's myself JSON has ios_apn equal to "yes".
			if (AbstractActivity.user != null && AbstractActivity.user.myself != null && !new JSONObject(AbstractActivity.user.myself).getString("ios_apn").equals("yes")){
				new User().getFooterNumber();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Banners queued while another screen was active are shown once this one is visible.
		if (! arr_messages.isEmpty()){
			gif_self.showAlert();
		}

		gif_self.setFooterNumber();
		
		// SearchKakiActivity resizes its window for the keyboard; every other screen starts with
		// the keyboard hidden.
		if (gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.SearchKakiActivity")){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		// The whole routing block waits one second after resume. When the intent carries
		// open_activity, the notification queue is checked after a further second, two seconds in
		// all, so the screen opened by the extra comes up first.
		new Handler().postDelayed(new Runnable() {
				public void run() {
					if (gif_self.getIntent().getExtras() != null && gif_self.getIntent().getExtras().size() > 0 && gif_self.getIntent().hasExtra("open_activity")){
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (!notification_list.isEmpty()){
									try {
										gif_self.checkNotification();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}    
						}, 1000);
					}
					else{
						if (!notification_list.isEmpty()){
							try {
								gif_self.checkNotification();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// open_activity values handled below: chat_box, remind_group_owner or
					// chat_group, last_min_lunch and group_lunch; the chat cases read the target
					// id from the chat_id extra.
					if (gif_self.getIntent().getExtras() != null && gif_self.getIntent().getExtras().size() > 0 && gif_self.getIntent().hasExtra("open_activity")){

						// When this screen is ChatBoxActivity on a different chat, the chat socket
						// is closed and the chat reopened after 500 ms; the same chat id does
						// nothing. From ChatGroupActivity the group socket is closed first.
						if (gif_self.getIntent().getExtras().getString("open_activity").equals("chat_box")){
							ChatBoxActivity.pending_chat_id = gif_self.getIntent().getExtras().getString("chat_id");
							if (ChatBoxActivity.pending_chat_id != null){
								if (self.getClass().getSimpleName().equals("ChatBoxActivity")){
									try {
										if (!ChatBoxActivity.chat_id.equals(ChatBoxActivity.pending_chat_id)){
											WebSocketService.closeChat();
											new Handler().postDelayed(new Runnable() {
												public void run() {
													ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;
													openActivity(self, ChatBoxActivity.class);
												}    
											}, 500);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								else{
									if (self.getClass().getSimpleName().equals("ChatGroupActivity")){
										WebSocketService.closeChatGroup();
										ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;
										openActivity(self, ChatBoxActivity.class);
									}
									else{
										ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;
										openActivity(self, ChatBoxActivity.class);
									}
								}
								
								// One second after routing, the chat list is flagged for reload
								// and the footer counts are fetched again.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										ChatsActivity.reload_chat_list = true;
										try {
											new User().getFooterNumber();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}    
								}, 1000);
							}
						}
						// Group routing mirrors the chat case: same group id means no action, a
						// different one closes the group socket and reopens after 500 ms, and
						// ChatBoxActivity closes its chat socket before switching.
						if (gif_self.getIntent().getExtras().getString("open_activity").equals("remind_group_owner") || gif_self.getIntent().getExtras().getString("open_activity").equals("chat_group")){
							gif_self.getIntent().getExtras().remove("open_activity");
							// The group id is taken from the chat_id extra, not a group_id extra.
							ChatGroupActivity.pending_group_id = gif_self.getIntent().getExtras().getString("chat_id");
							if (ChatGroupActivity.pending_group_id != null){
								if (self.getClass().getSimpleName().equals("ChatGroupActivity")){
									if (!ChatGroupActivity.group_id.equals(ChatGroupActivity.pending_group_id)){
										WebSocketService.closeChatGroup();
										new Handler().postDelayed(new Runnable() {
											public void run() {
												ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
												openActivity(self, ChatGroupActivity.class);
											}    
										}, 500);
									}
								}
								else{
									if (self.getClass().getSimpleName().equals("ChatBoxActivity")){
										WebSocketService.closeChat();
										ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
										openActivity(self, ChatGroupActivity.class);
									}
									else{
										ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
										openActivity(self, ChatGroupActivity.class);
									}
								}
								
								new Handler().postDelayed(new Runnable() {
									public void run() {
										ChatsActivity.reload_chat_list = true;
										try {
											new User().getFooterNumber();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}    
								}, 1000);
							}
						}

						// These two only set flags; onBackHome later opens the matching screen
						// once.
						if (gif_self.getIntent().getExtras().getString("open_activity").equals("last_min_lunch")){
							open_last_min_from_background = "1";
						}
						
						if (gif_self.getIntent().getExtras().getString("open_activity").equals("group_lunch")){
							open_group_lunch_from_background = "1";
						}
						
						
						// Removing the extra from the activity's intent keeps a later resume of
						// the same intent from routing again.
						gif_self.getIntent().removeExtra("open_activity");
					}

			    }    
			}, 1000);
		
		super.onResume();

	}

	@Override
	public void onStart() {
		Log.e("onStart","");
	
	    super.onStart();
	}
	@Override
    public void onRestart() {
		Log.e("onRestart","");
		super.onRestart();
	}
	@Override
	public void onPause() {
		Log.e("onPause","");
	  	super.onPause();
	}
	/**
	 * When the app has left the foreground, the monthly list is refreshed in the background so it
	 * is current on return.
	 */
	@Override
	  public void onStop() {
		Log.e("onStop","");
		if (! new ForegroundCheckTask().isAppOnForeground(gif_self)){
			new RefreshMonthKaki().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	    super.onStop();
	  }
	@Override
	  public void onDestroy() {
		Log.e("onDestroy","");
	    super.onDestroy();
	  }
	
	/**
	 * Pins the app layout to its measured size, re-measures the root view unconstrained and lays
	 * it out, then copies its drawing cache into a new bitmap. The tutorial overlay is made
	 * visible only after the capture, so it is absent from the image; tapping it hides it again.
	 */
	public Bitmap takeScreenShoot() {
		LinearLayout appview = (LinearLayout) findViewById(R.id.app);
		appview.getLayoutParams().width = appview.getMeasuredWidth();
		appview.getLayoutParams().height = appview.getMeasuredHeight();
		
	    View content = getWindow().getDecorView().getRootView();
	    content.setDrawingCacheEnabled(true);
	    content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
	    
	    Bitmap bitmap = Bitmap.createBitmap(content.getDrawingCache());
	    content.setDrawingCacheEnabled(false);

	    LinearLayout bg_tutorial = (LinearLayout) findViewById(R.id.bg_tutorial);
		bg_tutorial.setOnClickListener(closeTutorial(bg_tutorial));
		bg_tutorial.setVisibility(View.VISIBLE);
		
	    return bitmap;
	}
	
	/**
	 * The top of the visible display frame equals the status bar height when a status bar is
	 * shown, and 0 otherwise.
	 */
	public int getStatusBarHeight() {
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}
	
	public View.OnClickListener closeTutorial(final LinearLayout bg_tutorial){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	bg_tutorial.setVisibility(View.GONE);
            }
        };
    }
	
	/**
	 * Joins each element's user_id, each in double quotes, with commas:
	 * [{"user_id":"4"},{"user_id":"9"}] gives "4","9". Any failure, such as an element without
	 * user_id, returns "" since the result is only assigned after the loop finishes.
	 */
	public String getUserIdsByJSONArray(JSONArray arr_display_names){
		String user_ids = "";
		try{
			int count_arr_display_names = arr_display_names.length();
			List<String> display_names = new ArrayList<>(); 
			for(int i=0; i<count_arr_display_names ; i++) {
				JSONObject display_name = arr_display_names.getJSONObject(i);
				display_names.add("\""+display_name.getString("user_id")+"\"");
			}
			user_ids = TextUtils.join(",", display_names);
		}
		catch (Exception e){
			
		}
		return user_ids;
	}
	
	/**
	 * True only when industry, interests and upfors are all non-empty in the saved user's myself
	 * JSON; a missing key or missing user gives false.
	 */
	public boolean checkMigration(){
		boolean migration_status = false;
		
		
		try {
			JSONObject myself = new JSONObject(PrefUtils.getCurrentUser(self).myself);
			if (myself.getString("industry").length() > 0 && myself.getString("interests").length() > 0 && myself.getString("upfors").length() > 0){
				migration_status = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return  migration_status;
	}
	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss UTC" string in GMT and returns true until about a minute after
	 * that time. The minute count truncates toward zero and adds 1: 30 s ahead gives 0+1=1, true;
	 * 30 s past gives 0+1=1, still true; 90 s past gives -1+1=0, false. A parse failure returns
	 * false.
	 */
	public boolean checkDateTimeEndByString(String date_string){
		try{
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");

			outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date start_time = outputFormat.parse(date_string);

			Date current_time = Calendar.getInstance().getTime();
			long difference = start_time.getTime() - current_time.getTime();
			long minutes = TimeUnit.MILLISECONDS.toMinutes(difference)+1;

			if(minutes > 0){
				return true;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Wires the footer, K menu and more menu ids to the shared onClick listener; each id must
	 * exist in the inflated layout, or findViewById returns null and the call throws.
	 */
	public void handleOnClickForLayoutMain(){
		findViewById(R.id.on_click_home).setOnClickListener(onClick);
		findViewById(R.id.on_click_requests).setOnClickListener(onClick);
		findViewById(R.id.on_click_perkies).setOnClickListener(onClick);
		findViewById(R.id.bg_k_menu).setOnClickListener(onClick);
		findViewById(R.id.bg_more_menu).setOnClickListener(onClick);
		findViewById(R.id.on_click_last_min).setOnClickListener(onClick);
		findViewById(R.id.on_click_group_eats).setOnClickListener(onClick);
		findViewById(R.id.on_click_my_profile).setOnClickListener(onClick);
		findViewById(R.id.on_click_chats).setOnClickListener(onClick);

		findViewById(R.id.btn_tutorial).setOnClickListener(onClick);
		findViewById(R.id.btn_account).setOnClickListener(onClick);
		findViewById(R.id.btn_invite_kakis).setOnClickListener(onClick);
		findViewById(R.id.btn_feedback).setOnClickListener(onClick);
		findViewById(R.id.btn_block_list).setOnClickListener(onClick);
		findViewById(R.id.btn_faq).setOnClickListener(onClick);
		findViewById(R.id.btn_logout).setOnClickListener(onClick);
	}

	/**
	 * Shared click dispatcher by view id. Items opened from the K menu hide it instantly before
	 * starting their screen, while the two browser links close both menus and start the browser
	 * 500 ms later so the close animations begin first. Privacy, terms, login, password, register
	 * and retrieve ids are handled here but wired only by screens that set this listener
	 * themselves.
	 */
	public View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
        	switch (v.getId()) {
				case R.id.bg_more_menu:
					closeMenu();
					break;
				case R.id.bg_k_menu:
					hideKMenu();
					break;
				case R.id.on_click_home:
					onBackHome();
					break;
				case R.id.on_click_requests:
					// New requests are fetched before the requests screen opens.
					RequestsActivity.getNewRequests();
					openActivity(self, RequestsActivity.class);
					break;
				case R.id.on_click_perkies:
					hideKMenu();
					PerkiesActivity.getNewPerkies();
					openActivity(self, PerkiesActivity.class);
					break;
				case R.id.on_click_last_min:
					hideKMenu();
					openActivity(self, LastMinLunchActivity.class);
					break;
				case R.id.on_click_group_eats:
					hideKMenu();
					openActivity(self, GroupLunchActivity.class);
					break;
				case R.id.on_click_my_profile:
					hideKMenu();
					openActivity(self, MyProfileActivity.class);
					break;
				case R.id.on_click_chats:
					openActivity(self, ChatsActivity.class);
					break;

				case R.id.btn_tutorial:
					closeMenu();
					closeKMenu();
					handler = new Handler();
				    handler.postDelayed(new Runnable() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gokakis.com"));
							startActivity(intent);
						}    
					}, 500);
					break;
				case R.id.btn_account:
					hideMenu();
					openActivity(self, AccountActivity.class);
					break;
				case R.id.btn_invite_kakis:
					hideMenu();
					openActivity(self, InviteKakisActivity.class);
					break;
				case R.id.btn_feedback:
					hideMenu();
					openActivity(self, FeedbackActivity.class);
					break;
				case R.id.btn_block_list:
					closeMenu();
					openActivity(self, BlockListActivity.class);
					break;
				case R.id.btn_faq:
					closeMenu();
					closeKMenu();
					handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gokakis.com/websites/faq"));
							startActivity(intent);
						}
					}, 500);
					break;
				case R.id.btn_privacy:
                    openActivity(self, PrivacyActivity.class);
					break;
				case R.id.btn_term:
                    openActivity(self, TermsActivity.class);
					break;
				case R.id.btn_login:
					openActivity(self, LoginActivity.class);
					break;
				// All tracked activities are shut down before the user is logged out; a logout
				// failure is ignored.
				case R.id.btn_logout:
                    ActivityHistoryManager.shutdownAllActivityLogOut();
					try {
						user.logOut();
					}
					catch (Exception e) {

					}
					break;
				case R.id.btn_forget_password:
                    openActivity(self, ForgetPasswordActivity.class);
					break;
				case R.id.btn_register:
				case R.id.btn_sign_up:
                    openActivity(self, RegisterActivity.class);
					break;
				case R.id.btn_retrieve_account:
                    openActivity(self, RetrieveActivity.class);
					break;
        	}
        }
    };
	
	
	/**
	 * Looks up menu, menuK and app, which every menu method reads, and attaches the two menu
	 * toggles and a keyboard listener. With the keyboard up the body drops its bottom margin and
	 * the footer hides; when it goes down the 50 dp margin and footer return.
	 */
	public void handleForMore() {			

		menu = findViewById(R.id.menu);
		menuK = findViewById(R.id.menuK);
		app = findViewById(R.id.app);
	   
		//listen for click on menu button
		app.findViewById(R.id.on_click_more).setOnClickListener(new ClickListener());
		app.findViewById(R.id.on_click_K).setOnClickListener(new ClickKListener());
	  final SoftKeyboardLsnedRelativeLayout myLayout = (SoftKeyboardLsnedRelativeLayout) findViewById(R.id.myLayout);
	  myLayout.addSoftKeyboardLsner(new SoftKeyboardLsnedRelativeLayout.SoftKeyboardLsner() {
		@Override
		public void onSoftKeyboardShow() {
			LinearLayout body_layout = (LinearLayout) findViewById(R.id.body_layout);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0,0,0,0);
			body_layout.setLayoutParams(lp);
			findViewById(R.id.layout_bottom).setVisibility(View.GONE);
		}

		// On MyProfileActivity, closing the keyboard also saves display_name and about_me through
		// two separate updateUserFields calls, each a one-element field array paired with a
		// one-element value array.
		@Override
		public void onSoftKeyboardHide() {
			LinearLayout body_layout = (LinearLayout) findViewById(R.id.body_layout);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0,0,0, convertDpToPx(50));
			body_layout.setLayoutParams(lp);
			findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
			if (self.getClass().getSimpleName().equals("MyProfileActivity")){
				try {
					JSONArray arr_field_name = new JSONArray("[\"display_name\"]");
					String field_data = ((EditText) findViewById(R.id.display_name)).getText().toString();

					JSONArray arr_value_name = new JSONArray().put(field_data);
					new User().updateUserFields(arr_field_name, arr_value_name);

					field_data = ((EditText)findViewById(R.id.about_me)).getText().toString();
					arr_field_name = new JSONArray("[\"description\"]");
					arr_value_name = new JSONArray().put(field_data);
					new User().updateUserFields(arr_field_name, arr_value_name);
				} catch (Exception e) {
				}
			}
		}
	});
	}

	/**
	 * Toggles the K menu; opening it also closes the more menu if that one is open.
	 */
	class ClickKListener implements View.OnClickListener {
		
		@Override

		//what happens when the menu button is pressed?
        public void onClick(View v) {

			if (kOut==false) { // open it!
				openKMenu();
				if(menuOut){ 
					closeMenu();
				}
			} else {// close it!
				closeKMenu();
			}
		}

	}
	
	/**
	 * Scales the background layout to the display. A 1000 x
	 * 2000 drawable on a 1080 x 2340 display gives newBgHeight = 1080 * 2000 / 1000 = 2160. Since
	 * 2000 < 2160, the width is set to 1000 * 2340 / 2000 = 1170. Otherwise only the height is
	 * set. A drawable with zero intrinsic width throws ArithmeticException.
	 */
	public void handleBackground(int layout_main_body, int background){
		//scaling background
		LinearLayout llBackground = (LinearLayout) findViewById(layout_main_body);
		
		Drawable bgDrawable = getResources().getDrawable(background);
		int bgHeight = bgDrawable.getIntrinsicHeight();    
	    int bgWidht = bgDrawable.getIntrinsicWidth();

		Display display = getWindowManager().getDefaultDisplay(); 
	   
	    int disWidth = display.getWidth();
		
	    int newBgHeight = disWidth * bgHeight / bgWidht;
	
	    if(bgHeight < newBgHeight){
	    	int newBgWidth = bgWidht * display.getHeight() / bgHeight;
			llBackground.getLayoutParams().width = newBgWidth;
	    } else {
			llBackground.getLayoutParams().height = newBgHeight;
	    }
	}
	/**
	 * Same scaling as handleBackground, but the drawable is first set as the layout's background;
	 * a zero intrinsic width or height throws ArithmeticException the same way.
	 */
	public void handleChatBackground(int layout_main_body, int background){
		//scaling background
		LinearLayout llBackground = (LinearLayout) findViewById(layout_main_body);
		Drawable bgDrawable = getResources().getDrawable(background);
		llBackground.setBackground(bgDrawable);
		int bgHeight = bgDrawable.getIntrinsicHeight();
		int bgWidht = bgDrawable.getIntrinsicWidth();

		Display display = getWindowManager().getDefaultDisplay();

		int disWidth = display.getWidth();

		int newBgHeight = disWidth * bgHeight / bgWidht;

		if(bgHeight < newBgHeight){
			int newBgWidth = bgWidht * display.getHeight() / bgHeight;
			llBackground.getLayoutParams().width = newBgWidth;
		} else {
			llBackground.getLayoutParams().height = newBgHeight;
		}
	}
	
	/**
	 * Inflates the screen body into body_layout, then shows a pending banner, any update notice
	 * and the invisible-mode state, all of which need the body views to exist.
	 */
	public void handleBody(int layout_main_body){
		LinearLayout ll = (LinearLayout) findViewById(R.id.body_layout);
		getLayoutInflater().inflate(layout_main_body, ll);
		if (arr_messages.size() > 0){
			showAlert();
		}
		showUpdateVersion();
		callInvisibleMode();
	}
	
	/**
	 * A force-update notice at index 0 goes to the blocking dialog; any other notice shows as a
	 * normal popup and is removed from the list.
	 */
	public void showUpdateVersion(){
		if(arr_alerts.size() > 0){
			if(self.getResources().getString(R.string.update_new_version_force).equals(arr_alerts.get(0))){
				showUpdateVersionForce();
			}
			else{
				showPopup(arr_alerts.get(0));
				arr_alerts.remove(0);
			}
		}
	}
	
	/**
	 * The OK button opens the app's store page. After showing, the head entry is removed and the
	 * force text is appended, so the list keeps a force entry and the dialog comes back on the
	 * next handleBody.
	 */
	public void showUpdateVersionForce(){
		if(arr_alerts.size() > 0){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(self);
			alertDialogBuilder.setMessage(arr_alerts.get(0));
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brabevel.lunchkaki"));
					startActivity(intent);
	            }
	        });

			alertDialogBuilder.show();
			arr_alerts.remove(0);
			arr_alerts.add(self.getResources().getString(R.string.update_new_version_force));
		}
	}
	
	/**
	 * Shared handler field, reassigned by several methods; it refers only to the most recently
	 * created handler.
	 */
	Handler handler;
	/**
	 * Only MyProfileActivity is handled. "four_hours" shows the unavailable time and starts the
	 * one-second countdown, "forever" shows a fixed message, and any other value hides the label.
	 * Any exception, such as a missing key, is ignored.
	 */
	public void callInvisibleMode(){
		try {
			String _class = self.getClass().getSimpleName();
			switch (_class){
				case	"MyProfileActivity":
					final TextView unavailable_time = (TextView) findViewById(R.id.unavailable_time);
					final JSONObject myself = new JSONObject(user.myself);
					if (myself.getString("unavailable").equals("four_hours")){
						unavailable_time.setVisibility(View.VISIBLE);
						if (! FormatDateTime.formatMinusTime(myself.getString("unavailable_time")).equals("false") && myself.getString("unavailable").equals("four_hours")){
							unavailable_time.setText(self.getResources().getString(R.string.you_are_invisible_until) +" "+ FormatDateTime.formatMinusTime(myself.getString("unavailable_time")));
						}
						reCallbackFourHoursMode(unavailable_time);
					}
					else{
						if (myself.getString("unavailable").equals("forever")){
							unavailable_time.setVisibility(View.VISIBLE);
							unavailable_time.setText(self.getResources().getString(R.string.you_are_currently_in_invisible_mode));
						}
						else{
							unavailable_time.setVisibility(View.GONE);
						}
					}
					
					break;
			}
		} catch (Exception e) {
		}
		
		
	}
	
	/**
	 * Every second rereads user.myself and, while FormatDateTime.formatMinusTime does not return
	 * "false" and the mode is still four_hours, refreshes the label and schedules itself again.
	 * Once the time returns "false", the server field is set to "none" and callInvisibleMode
	 * redraws from the current myself JSON.
	 */
	public void reCallbackFourHoursMode(final TextView unavailable_time){
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					final JSONObject myself = new JSONObject(user.myself);
					if (! FormatDateTime.formatMinusTime(myself.getString("unavailable_time")).equals("false") && myself.getString("unavailable").equals("four_hours")){
						unavailable_time.setText(self.getResources().getString(R.string.you_are_invisible_until) +" "+ FormatDateTime.formatMinusTime(myself.getString("unavailable_time")));
						reCallbackFourHoursMode(unavailable_time);
					}
					else{
						handler.removeCallbacksAndMessages(this);
						// The server update is sent only when the mode is still four_hours; when
						// the mode has already changed, only the label is redrawn.
						if (myself.getString("unavailable").equals("four_hours")){
							try {
								JSONArray arr_field_name = new JSONArray("[\"unavailable\"]");
								JSONArray arr_value_name = new JSONArray("[\"none\"]");
								new User().updateUserFields(arr_field_name, arr_value_name);
							} catch (Exception e) {
							}
						}
						self.callInvisibleMode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

		    }    
		}, 1000);
	}
	
	/**
	 * The header layout is inflated into linearlayout_header; setHeaderTitle and
	 * setHeaderTitleByString add their text view to the same container.
	 */
	public void handleHeader(int layout_main_header){
	    ////////// set header //////////
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearlayout_header);
		getLayoutInflater().inflate(layout_main_header, ll);
	}
	
	/**
	 * Each call appends another text view, so calling it twice shows two titles.
	 */
	public void setHeaderTitle(int string_id){
		TextView valueTV = new TextView(this);
	    valueTV.setText(string_id);
	    valueTV.setTextSize(16);
	    valueTV.setTypeface(null,Typeface.BOLD);
	    valueTV.setGravity(Gravity.CENTER_HORIZONTAL);
	    valueTV.setTextColor(this.getResources().getColor(R.color.black));
	    valueTV.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/GothamMedium.ttf"));
	    
	    LinearLayout header = (LinearLayout) findViewById(R.id.linearlayout_header);
	    header.addView(valueTV);
	}
	/**
	 * Limits the title to one line of at most 300 dp, ending with an ellipsis when longer.
	 */
	public void setHeaderTitleByString(String string_str){
		TextView valueTV = new TextView(this);
	    valueTV.setText(string_str);
	    valueTV.setTextSize(16);
	    valueTV.setMaxWidth(gif_self.convertDpToPx(300));
	    valueTV.setMaxLines(1);
	    valueTV.setEllipsize(TextUtils.TruncateAt.END);
	    valueTV.setTypeface(null,Typeface.BOLD);
	    valueTV.setGravity(Gravity.CENTER_HORIZONTAL);
	    valueTV.setTextColor(this.getResources().getColor(R.color.black));
	    valueTV.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/GothamMedium.ttf"));
	    
	    LinearLayout header = (LinearLayout) findViewById(R.id.linearlayout_header);
	    header.addView(valueTV);
	}
	
	/**
	 * Toggles the more menu; opening it also closes the K menu if that one is open.
	 */
	class ClickListener implements View.OnClickListener {
		
		@Override

		//what happens when the menu button is pressed?
        public void onClick(View v) {

			if (menuOut==false) { // open it!
				openMenu();
				if(kOut){ 
					closeKMenu();
				}
			} else {// close it!
				closeMenu();
			}
		}

	}
	//open the menu
           
	public void openMenu() {
		// The menu group jumps below the screen (y = app height), the menu fades in over 600 ms,
		// and after 100 ms the menu becomes visible, menuOut turns true and the group slides up to
		// y = 0 over 600 ms.
		int h = app.getMeasuredHeight(); 
		findViewById(R.id.menu_group).animate().y(h).setDuration(10).start();

		AlphaAnimation alphaAnimation = new AlphaAnimation(menu, 0.0f, 1.0f);
		alphaAnimation.setDuration(600);
		menu.startAnimation(alphaAnimation);

	    new Handler().postDelayed(new Runnable() {
			public void run() {
				menu.setVisibility(View.VISIBLE);
				menuOut = true;  
		    }    
		}, 100);
	    
	    //quick hack, wait 100 ms (time enough for the layout to show up) and then move up the whole content
	    new Handler().postDelayed(new Runnable() {
			public void run() {
				findViewById(R.id.menu_group).animate().y(0).setDuration(600).start();
			}
	    }, 100);
	    
	}

/**
 * Hides the menu at once with zero-length animations; menuOut is cleared on the next pass of the
 * message loop.
 */
public void hideMenu() {
	menu.setVisibility(View.GONE);
	int h = app.getMeasuredHeight(); 
	findViewById(R.id.menu_group).animate().y(h).setDuration(0).start();
	
	AlphaAnimation alphaAnimation = new AlphaAnimation(menu, 1.0f, 0.0f);
	alphaAnimation.setDuration(0);
	menu.startAnimation(alphaAnimation);

    new Handler().postDelayed(new Runnable() {
		public void run() {
			menuOut = false;  
	    }    
	}, 0);

}

/**
 * Slides the group down and fades the menu over 600 ms, and only then sets it GONE and clears
 * menuOut, so onBackPressed still treats the menu as open during the animation.
 */
public void closeMenu() {

	int h = app.getMeasuredHeight(); 
	findViewById(R.id.menu_group).animate().y(h).setDuration(600).start();
	
	AlphaAnimation alphaAnimation = new AlphaAnimation(menu, 1.0f, 0.0f);
	alphaAnimation.setDuration(600);
	menu.startAnimation(alphaAnimation);

    new Handler().postDelayed(new Runnable() {
		public void run() {
			menu.setVisibility(View.GONE);
			menuOut = false;  
	    }    
	}, 600);
	
	
}

	/**
	 * Fades menuK in, then 10 ms later makes it visible, sets kOut and fans out the buttons;
	 * errors such as menuK still null before handleForMore are swallowed.
	 */
	public void openKMenu() {
		try {
			
			AlphaAnimation alphaAnimation = new AlphaAnimation(menuK, 0.0f, 1.0f);
			alphaAnimation.setDuration(600);
			try{
				menuK.startAnimation(alphaAnimation);
			}
			catch (Exception e){
			}
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
	
					menuK.setVisibility(View.VISIBLE);
					kOut = true;
			    }    
			}, 10);
		    
		    new Handler().postDelayed(new Runnable() {
				public void run() {
					moveMenuK();
			    }    
			}, 10);
		}
		catch(Exception e){}
	}

/**
 * Instant variant: menuK goes GONE at once, the buttons are pulled back, and kOut is cleared on
 * the next message loop pass.
 */
public void hideKMenu() {
	menuK.setVisibility(View.GONE);
	removeMenuK();
	
	AlphaAnimation alphaAnimation = new AlphaAnimation(menuK, 1.0f, 0.0f);
	alphaAnimation.setDuration(0);
	menuK.startAnimation(alphaAnimation);
	
	new Handler().postDelayed(new Runnable() {
		public void run() {
			kOut = false;
	    }    
	}, 0);
}


/**
 * Pulls the buttons back and fades menuK out over 600 ms, then hides it and clears kOut.
 */
public void closeKMenu() {
	try {
		removeMenuK();
		AlphaAnimation alphaAnimation = new AlphaAnimation(menuK, 1.0f, 0.0f);
		alphaAnimation.setDuration(600);
		menuK.startAnimation(alphaAnimation);
		
		new Handler().postDelayed(() -> {
			try {
				menuK.setVisibility(View.GONE);
				kOut = false;
			}
			catch (Exception e){

			}
		}, 600);
	}
	catch(Exception e){}

}

/**
 * All four K buttons first jump to one origin point near the bottom center, then after 100 ms spin
 * out to their own spots over 600 ms. Example: with app width 1080 and density 3, the origin x is
 * 540 - 120 = 420 and y is h - 150; perkies ends at y = h - 720 and last-min at x = 540 - 390 =
 * 150.
 */
public void moveMenuK(){
	final int h = app.getMeasuredHeight(); 
	final int w = app.getMeasuredWidth(); 
	findViewById(R.id.on_click_perkies).animate().x(w/2-convertDpToPx(40)).y(h-convertDpToPx(50)).setDuration(10).start();
	findViewById(R.id.on_click_last_min).animate().x(w/2-convertDpToPx(40)).y(h-convertDpToPx(50)).setDuration(10).start();
	findViewById(R.id.on_click_group_eats).animate().x(w/2-convertDpToPx(40)).y(h-convertDpToPx(50)).setDuration(10).start();
	findViewById(R.id.on_click_my_profile).animate().x(w/2-convertDpToPx(40)).y(h-convertDpToPx(50)).setDuration(10).start();

	// Positions are captured once as final h and w, so a size change during the 100 ms delay is
	// not reflected.
	new Handler().postDelayed(new Runnable() {
		public void run() {
			findViewById(R.id.on_click_perkies).animate().x(w/2-convertDpToPx(40)).y(h-convertDpToPx(240)).rotation(360).setDuration(600).start();
			findViewById(R.id.on_click_last_min).animate().x(w/2-convertDpToPx(130)).y(h-convertDpToPx(180)).rotation(-360).setDuration(600).start();
			findViewById(R.id.on_click_group_eats).animate().x(w/2+convertDpToPx(50)).y(h-convertDpToPx(170)).rotation(360).setDuration(600).start();
			findViewById(R.id.on_click_my_profile).animate().x(w/2-convertDpToPx(40)).y(h-convertDpToPx(130)).rotation(-360).setDuration(600).start();
			
			findViewById(R.id.on_click_perkies).setVisibility(View.VISIBLE);
			findViewById(R.id.on_click_last_min).setVisibility(View.VISIBLE);
			findViewById(R.id.on_click_group_eats).setVisibility(View.VISIBLE);
			findViewById(R.id.on_click_my_profile).setVisibility(View.VISIBLE);
	    }    
	}, 100);
	
}

/**
 * Animates the four buttons back to the origin used by moveMenuK, spinning the opposite way, and
 * hides them when the 600 ms animation ends.
 */
public void removeMenuK(){
	try {

		int h = app.getMeasuredHeight();
		int w = app.getMeasuredWidth();
		findViewById(R.id.on_click_perkies).animate().x(w / 2 - convertDpToPx(40)).y(h - convertDpToPx(50)).rotation(-360).setDuration(600).start();
		findViewById(R.id.on_click_last_min).animate().x(w / 2 - convertDpToPx(40)).y(h - convertDpToPx(50)).rotation(360).setDuration(600).start();
		findViewById(R.id.on_click_group_eats).animate().x(w / 2 - convertDpToPx(40)).y(h - convertDpToPx(50)).rotation(-360).setDuration(600).start();
		findViewById(R.id.on_click_my_profile).animate().x(w / 2 - convertDpToPx(40)).y(h - convertDpToPx(50)).rotation(360).setDuration(600).start();

		new Handler().postDelayed(new Runnable() {
			public void run() {
				findViewById(R.id.on_click_my_profile).setVisibility(View.GONE);
				findViewById(R.id.on_click_group_eats).setVisibility(View.GONE);
				findViewById(R.id.on_click_last_min).setVisibility(View.GONE);
				findViewById(R.id.on_click_perkies).setVisibility(View.GONE);
			}
		}, 600);
	}
	catch (Exception e){
		e.printStackTrace();
	}

}

/**
 * Scales to a newSize square, so a non-square bitmap is stretched.
 */
public Bitmap getResizedBitmap(Bitmap bm, int newSize) {

	return Bitmap.createScaledBitmap(bm, newSize, newSize, true);
}

	/**
	 * Scales to the screen width keeping the aspect ratio with integer division: a 4000 x 3000
	 * bitmap on a 1080 px wide screen becomes 1080 x 1080*3000/4000 = 810.
	 */
	public Bitmap getResizedBitmapOriginal(Bitmap bm) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int newWidth = displaymetrics.widthPixels;
		int newHeight = newWidth * bm.getHeight() / bm.getWidth();
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
	
	
	/**
	 * Writes the raw camera bytes to a cache file so ExifInterface can read their orientation,
	 * decodes and resizes the bitmap to screen width, rotates it by that orientation and
	 * optionally 180 more, then rewrites the same file as a 100-quality JPEG and broadcasts a
	 * media scan. On an IOException the bitmap is returned as far as it was processed, or null if
	 * the failure came before decoding.
	 */
	public Bitmap getOutputMediaFile(byte[] data, int photo_rotate)
	{
		// The timestamp is the file name, so two saves within the same second write the same file.
		String timeStamp = (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", new java.util.Date());
		
		File mediaStorageDir = new File(gif_self.getCacheDir().getPath() + "/lunchkaki");
		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			mediaStorageDir.mkdirs();
		}
		Bitmap bitmap = null;
		// Create a media file name
		String mImageName = "" + timeStamp;
		final File mediaFile = new File(mediaStorageDir, mImageName);
		
		try (FileOutputStream fos = new FileOutputStream(mediaFile))
		{
			// The photo as taken goes to the file first, so that its EXIF orientation can be read
			// from there; the file is emptied again before the JPEG below is written.
			fos.write(data);
			
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bitmap = this.getResizedBitmapOriginal(bitmap);
			ExifInterface exif = new ExifInterface(mediaFile.toString());
			// Truncating to 0 also moves the channel position back to 0, so the JPEG written below
			// starts at the beginning of the file.
			fos.getChannel().truncate(0);
			Log.d("EXIF value", "" + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			// Orientation tag values are mapped by these branches: "6" to 90 degrees, "8" to 270,
			// "3" to 180, and "0" to 90; any other value leaves the bitmap as is.
			if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				bitmap = rotate(bitmap, 90);
			} else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				bitmap = rotate(bitmap, 270);
			} else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				bitmap = rotate(bitmap, 180);
			} else if ("0".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				bitmap = rotate(bitmap, 90);
			}      
			
			// photo_rotate equal to 1 adds a further half turn after the EXIF correction.
			if(photo_rotate == 1){
				bitmap = rotate(bitmap, 180);
			}
			
			boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			
			Log.d("Info", ""+success);
			refreshGallery(mediaFile);
		}
		catch (FileNotFoundException e)
		{
			Log.d("Info", "File not found: " + e.getMessage());
		} catch (IOException e){
			Log.d("TAG", "Error accessing file: " + e.getMessage());
		}
		return bitmap;
	}
	
	/**
	 * Always writes the same "avatar" file in the cache folder as PNG, replacing the previous one;
	 * the path is returned even if writing failed.
	 */
	public String saveBitmapToFile(Bitmap bitmap){
		File mediaFile = new File(gif_self.getCacheDir().getPath() + "/lunchkaki", "avatar");
		mediaFile.getParentFile().mkdirs();
		try {
		    FileOutputStream fos = null;
		    fos = new FileOutputStream(mediaFile);

		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

		    fos.flush();
		    fos.close();
		} catch (Exception e) {
		}
		return mediaFile.getAbsolutePath();
	}
	
	/**
	 * Opens a blocking HTTP connection, so Android requires it to run off the main thread. Returns
	 * null on IOException, and decodeStream gives null when the body is not a decodable image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();

	        InputStream input = connection.getInputStream();
	        Bitmap bitmap = BitmapFactory.decodeStream(input);
	        
		    connection.disconnect();
	        return bitmap;
	    } catch (IOException e) {
	        return null;
	    }
	}

	/**
	 * Cuts the largest centered square: a 400 x 300 bitmap gives x = 200 - 150 = 50 and a 300 x
	 * 300 result; a 300 x 400 one gives y = 50.
	 */
	public Bitmap cropCenterBitmap(Bitmap srcBmp) {
		Bitmap dstBmp ;
		if (srcBmp.getWidth() >= srcBmp.getHeight()){

			dstBmp = Bitmap.createBitmap(
					srcBmp,
					srcBmp.getWidth()/2 - (srcBmp.getHeight())/2,
					0,
					srcBmp.getHeight(),
					srcBmp.getHeight()
			);

		}else{
			dstBmp = Bitmap.createBitmap(
					srcBmp,
					0,
					srcBmp.getHeight()/2 - (srcBmp.getWidth())/2,
					srcBmp.getWidth(),
					srcBmp.getWidth()
			);
		}
		
		return dstBmp;
	}
	
	
	/**
	 * Rotates the whole bitmap about its origin with filtering; createBitmap sizes the result to
	 * the rotated bounds, so 90 degrees swaps width and height.
	 */
	public static Bitmap rotate(final Bitmap source, final int angle) {
	    final int width = source.getWidth();
	    final int height = source.getHeight();
	    final Matrix m = new Matrix();
	    m.setRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, width, height, m, true);
	}
	
	// This should be called every time we save an image.
	public void refreshGallery(File mediaFile) {
		  Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		  Uri contentUri = Uri.fromFile(mediaFile);
		  mediaScanIntent.setData(contentUri);
		  this.sendBroadcast(mediaScanIntent);
	}
	
	
	
	/**
	 * Where the camera writes the photo; the picker results come back with request code 2 for the
	 * camera and 1 for the library.
	 */
	public Uri imageUri;
	public void selectImage(){
		final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
		builder.setTitle("Add Photo!");
		builder.setItems(items, (dialog, item) -> {
			if (items[item].equals("Take Photo")) {
				StrictMode.VmPolicy.Builder builder1 = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder1.build());
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				imageUri = Uri.fromFile(getTempFile(self));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, 2);
			} else if (items[item].equals("Choose from Library")) {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
			} else if (items[item].equals("Cancel")) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Returns a fixed "take_photo" file in a folder named after the package on external storage,
	 * so each capture replaces the last; the mkdir result is not checked.
	 */
	private File getTempFile(Context context){
		final String fileName = "take_photo";
		final String dirPath = context.getPackageName();
		File externalDir = new File(Environment.getExternalStorageDirectory(), dirPath);
		if(!externalDir.exists()){
			externalDir.mkdir();
		}

		return new File(externalDir, fileName);
	}
	
	/**
	 * Rounds dp times screen density: 50 dp at density 2.625 is 131.25, which becomes 131.
	 */
	public int convertDpToPx(int dp) {
	    return Math.round(dp * (getResources().getDisplayMetrics().density));
	}
	
	public void onBackWelcome(){
		intent = new Intent(self, WelcomeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Picks the home screen in priority order: a pending group-lunch flag, then a pending last-min
	 * flag, each reset to "0" when used. When Constants.start is 1, a pending group delete id
	 * other than "0" opens ChatsActivity, otherwise SearchKakiActivity opens. Otherwise the cached
	 * list is cleared and, when online, GetMonthKaki runs; its completion sets start to 1 and
	 * calls this method again, which then takes the first branch.
	 */
	public void onBackHome(){
		if (open_group_lunch_from_background.equals("1")){
			open_group_lunch_from_background = "0";
			intent = new Intent(self, GroupLunchActivity.class);
			startActivity(intent);
		}
		else{
			if (open_last_min_from_background.equals("1")){
				open_last_min_from_background = "0";
				intent = new Intent(self, LastMinLunchActivity.class);
				startActivity(intent);
			}
			else{
				// On this branch the pending delete id is reset to "0" after opening
				// ChatsActivity, unlike the offline branch below.
				if (Constants.start == 1){
					if (!ChatsActivity.pending_delete_group_id.equals("0")){
						intent = new Intent(self, ChatsActivity.class);
						startActivity(intent);
						ChatsActivity.pending_delete_group_id = "0";
					}
					else{
						intent = new Intent(self, SearchKakiActivity.class);
						startActivity(intent);
					}
				}
				else{
					// SearchKakiActivity's cached list ("data" in the app's files) is deleted before a fresh fetch.
					File mediaStorageDir = new File(gif_self.getFilesDir(),
						gif_self.getPackageName());
			
					// Create the storage directory if it does not exist
					if (! mediaStorageDir.exists()){
						mediaStorageDir.mkdir();
					}
					
					File mediaFile = new File(mediaStorageDir, "data");
					if(mediaFile.exists())
						mediaFile.delete();
					
				    // Two fetches start in parallel; no screen opens here, because GetMonthKaki's
				    // completion calls onBackHome.
				    if (isNetworkAvailable(self)) {
				    	new GetMonthKaki().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	new HttpHelpers.getGroupInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				    }
				    else {
						// Offline, the screen opens straight away with no fetch, and the pending
						// delete id is left unchanged.
						if (!ChatsActivity.pending_delete_group_id.equals("0")){
							intent = new Intent(self, ChatsActivity.class);
							startActivity(intent);
						}
						else{
							intent = new Intent(self, SearchKakiActivity.class);
							startActivity(intent);
						}
				    }
				}
			}
		}
	}
	
	/**
	 * The intent is stored in the shared field, so a later call replaces it.
	 */
	public void openActivity(Context context,Class<?> _class){
		intent = new Intent(context, _class);
		startActivity(intent);
	}
	
	/**
	 * Starts the screen after delay milliseconds through the shared handler field.
	 */
	public void openActivity(final Context context, final Class<?> _class, int delay){
		handler = new Handler();
	    handler.postDelayed(new Runnable() {
			public void run() {
				intent = new Intent(context, _class);
				startActivity(intent);
			}
	    }, delay);
	}
	
	@Override
	public void onBackPressed(){
		// With either menu open, back closes both at once instead of leaving the screen.
		if(!menuOut && !kOut){
			String _class = self.getClass().getSimpleName();
			switch (_class){
				case "RequestsActivity":
				case "PerkiesActivity":
				case "LastMinLunchActivity":
				case "RandomLunchActivity":
				case "GroupLunchActivity":
				case "MyProfileActivity":
				case "ChatsActivity":
				case "AccountActivity":
				case "InviteKakisActivity":
				case "FeedbackActivity":
				case "BlockListActivity":
				case "FaqActivity":
				case "TutorialActivity":
					onBackHome();
					break;
				// Back on SearchKakiActivity goes to the launcher, shuts down every tracked
				// activity and chat list, then kills the process, so no static state above
				// survives.
				case "SearchKakiActivity":
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					ActivityHistoryManager.shutdownAllActivity();
					ActivityHistoryManager.shutdownAllActivityChatList();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				case "InappActivity":
					onBackHome();
					break;
				default:
					super.onBackPressed();
			}
		}
		else{
			self.hideMenu();
			self.hideKMenu();
		}
	}
	
	/**
	 * Returns the first index whose value for key equals value, or -999 when none does; elements
	 * that lack the key or are not objects are skipped after printing the exception.
	 */
	public static int getIndexJsonObjectByKey(JSONArray arr_object, String key, String value){
		int check = -999;
		for (int i = 0; i < arr_object.length(); i++) {
			try {
				if(arr_object.getJSONObject(i).getString(key).toString().equals(value)){
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return check;
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, padding each byte to two digits: byte
	 * 0x0A gives "a", padded to "0a". Input bytes use the platform default charset, and "" is
	 * returned only if MD5 is unavailable.
	 */
	public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns negative bytes into 0 to 255 before hex conversion, so
                // no sign-extended "ffffff" prefix appears.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
	
	/**
	 * Takes one queued notification and acts on it by its type field: showing a chat banner, a
	 * custom popup, or fetching request, perkie or group info. When items remain, the next one is
	 * handled after one second, so each popup gets its own slot. While WelcomeActivity is current,
	 * another call is queued every 10 ms.
	 */
	public void checkNotification() throws JSONException{
		if (gif_self.getClass().getName().equals("com.brabevel.lunchkaki.WelcomeActivity")){
			try{
				handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
				    	try {
							checkNotification();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    }
				  }, 10);
			}
			catch(Exception e){
				
			}
		}
		
		// Nothing is queued, so there is nothing to cancel or show.
		if (notification_list.isEmpty()){
			return;
		}
		

        // All status-bar notifications are cleared because the queued items are now shown inside
        // the app.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        
		// The head of both parallel queues is removed before any filtering, so a suppressed item
		// is consumed and not shown later.
		JSONObject notiObject = new JSONObject(notification_list.get(0));
		
		String message = notification_list_message.get(0);
		notification_list.remove(0);
		notification_list_message.remove(0);
		
		
		// Suggestion and reminder items are dropped when the user is already on the screen they
		// point to.
		if (notiObject.getString("type").equals("suggestion_last_min") && gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.LastMinLunchActivity")){
			return;
		}
		
		if (notiObject.getString("type").equals("suggestion_group") && gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.GroupLunchActivity")){
			return;
		}
		
		if (notiObject.getString("type").equals("remind_group_owner") && gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatGroupActivity")){
			return;
		}
		
		
		switch (notiObject.getString("type")){
			case "new_unread_message":
				// A message for the chat already open is dropped, and the next item is handled at
				// once instead of after the one-second delay.
				if (gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity") && notiObject.getString("chat_type").equals("box") && notiObject.getString("chat_id").equals(ChatBoxActivity.chat_id)){
					if (! notification_list.isEmpty()){
						gif_self.checkNotification();
					}
					return;
				}
				if (gif_self.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatGroupActivity") && notiObject.getString("chat_type").equals("group") && notiObject.getString("chat_id").equals(ChatGroupActivity.group_id)){
					if (! notification_list.isEmpty()){
						gif_self.checkNotification();
					}
					return;
				}
				// Other messages are queued for the chat banner, shown, and the footer counts are
				// refreshed.
				arr_messages_chat.add(new JSONObject()
						.put("message", message)
						.put("chat_id", notiObject.getString("chat_id"))
						.put("chat_type", notiObject.getString("chat_type"))
						.toString());
				gif_self.showAlertChatMessageFromNotification();
				new User().getFooterNumber();
		    	break;
			// Stores the chat id as pending so the popup's left button can open that chat.
			case "remind_chat":
				ChatBoxActivity.pending_chat_id = notiObject.getString("chat_id");
				gif_self.showCustomPopup(R.layout.alert_dialog_message, "remind_chat");
		    	break;
			case "admin_send_notification_normal":
			case "admin_send_notification_upgrade":
				admin_notification_message = "";
				admin_notification_url = "";
				admin_notification_message = notiObject.getString("message");
				admin_notification_url = notiObject.getString("notification_url");
				gif_self.showCustomPopup(R.layout.alert_dialog_message, "admin_notification");
		    	break;
			// These types fetch full request, group or perkie info by id; the chosen popup is
			// shown from those calls' results.
			case "request_accepted":
				new Requests(gif_self).getRequestInfo("get_request_info_accept", notiObject.getString("request_id"));
		    	break;
			case "edit_group":
				ChatsActivity.reload_chat_list = true;
				new Chats(gif_self).getChatGroupInfo("get_chat_group_info", notiObject.getString("group_id"));
		    	break;
            case "request_declined":
            	new Requests(gif_self).getRequestInfo("get_request_info_decline", notiObject.getString("request_id"));
                break;
            case "remind_group_owner":
                ChatsActivity.reload_chat_list = true;
                ChatGroupActivity.pending_group_id = notiObject.getString("chat_id");
                gif_self.showCustomPopup(R.layout.alert_dialog_message, "remind_group_owner");
                break;
            case "leave_group":
                ChatsActivity.reload_chat_list = true;
                ChatGroupActivity.pending_group_id = notiObject.getString("group_id");
                gif_self.showCustomPopup(R.layout.alert_dialog_message, "user_leave_group");
                break;
            case "join_group":
                ChatsActivity.reload_chat_list = true;
                ChatGroupActivity.pending_group_id = notiObject.getString("group_id");
                gif_self.showCustomPopup(R.layout.alert_dialog_message, "new_user_join_group");
	    		break;
            case "received_request":
	    		new Requests(gif_self).getRequestInfo("get_request_info_receive", notiObject.getString("request_id"));
	    		break;
	    	case "food_received":
	    		new Perkies(gif_self).getPerkieInfo("get_perkie_info_receive", notiObject.getString("perkie_id"));
                break;
            case "suggestion_last_min":
                gif_self.showCustomPopup(R.layout.alert_dialog_message, "suggestion_last_min");
                break;
            case "suggestion_group":
                gif_self.showCustomPopup(R.layout.alert_dialog_message, "suggestion_group");
                break;
			default:
				break;
		}
		
		
		// Remaining items are processed one per second through the shared handler.
		if (! notification_list.isEmpty()){
			try{
				handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
				    	try {
							gif_self.checkNotification();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    }
				  }, 1000);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the head of arr_messages_chat as a five-second banner on the UI thread. While
	 * WelcomeActivity is current it retries every second. It stops early, leaving the message
	 * queued, when the sound fails or the user's ios_apn_preview is not "yes". After five seconds
	 * the banner hides and the next queued message is shown.
	 */
	public void showAlertChatMessageFromNotification() throws JSONException{
		runOnUiThread(() -> {
		    if (gif_self.getClass().getName().equals("com.brabevel.lunchkaki.WelcomeActivity")){
				try{
					handler = new Handler();
					handler.postDelayed(() -> {
						try {
							gif_self.showAlertChatMessageFromNotification();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					  }, 1000);
				}
				catch(Exception e){
					
				}
		    }
		    else{
				// The chat list is flagged for reload and the received sound played before the
				// preview check, so they happen even when no banner is shown.
				ChatsActivity.reload_chat_list = true;
				try{
					new SoundService().callRingstone(self, "sms_received.mp3");
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    return;
	                }

		                try {
		                	if(!new JSONObject(user.myself).getString("ios_apn_preview").equals("yes")){
		                        return;
		                	}
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }

		                // The message is removed from the queue only here, once the banner is
		                // actually going to be shown.
		                try {
		                	JSONObject chat_item = new JSONObject(arr_messages_chat.get(0));
		                	arr_messages_chat.remove(0);
		                	alert_popup = (LinearLayout) findViewById(R.id.alert_popup_chat_message_from_notification);
		                	alert_popup.setVisibility(View.VISIBLE);
		                    ((CustomFontTextView) findViewById(R.id.alert_chat_message_from_notification)).setText("\n"+chat_item.getString("message"));
			
		    			// A plain thread sleeps five seconds and hands the hide and the next
		    			// banner back to the UI thread.
		    			final Thread t_chat_message = new Thread(() -> {
		    		        try {
		    		            Thread.sleep(5000);
		    		        } catch (InterruptedException e) {
		    		            e.printStackTrace();
		    		        }
                        runOnUiThread(() -> {
                            alert_popup.setVisibility(View.GONE);
                            if(arr_messages_chat.size() > 0){
                                try {
                                    showAlertChatMessageFromNotification();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } );
				        });
				t_chat_message.start();
	                
	                // Tapping opens the message's chat with the same rules as onResume: the same
	                // chat does nothing, a different open chat closes its socket and reopens after
	                // 500 ms, and switching between box and group closes the other socket first.
	                alert_popup.setOnClickListener(view -> {
                    try{
                        if (chat_item.getString("chat_type").equals("box")){
                            ChatBoxActivity.pending_chat_id = chat_item.getString("chat_id");
                            if (self.getClass().getSimpleName().equals("ChatBoxActivity")){
                                if (!ChatBoxActivity.chat_id.equals(ChatBoxActivity.pending_chat_id)){
                                    WebSocketService.closeChat();
                                    new Handler().postDelayed(() -> {
                                            ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;
                                            openActivity(self, ChatBoxActivity.class);
                                    }, 500);
                                }
                            }
                            else{
                                if(self.getClass().getSimpleName().equals("ChatGroupActivity")){
                                    WebSocketService.closeChatGroup();
                                    ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;
                                    openActivity(self, ChatBoxActivity.class);
                                }
                                else{
                                    ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;
                                    openActivity(self, ChatBoxActivity.class);
                                }
                            }
                        }
                        else{
                            ChatGroupActivity.pending_group_id = chat_item.getString("chat_id");
                            if (self.getClass().getSimpleName().equals("ChatGroupActivity")){
                                if (!ChatGroupActivity.group_id.equals(ChatGroupActivity.pending_group_id)){
                                    WebSocketService.closeChatGroup();

                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
                                            openActivity(self, ChatGroupActivity.class);
                                        }
                                    }, 500);

                                }
                            }
                            else{
                                if(self.getClass().getSimpleName().equals("ChatBoxActivity")){
                                    WebSocketService.closeChat();
                                    ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
                                    openActivity(self, ChatGroupActivity.class);
                                }
                                else{
                                    ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
                                    openActivity(self, ChatGroupActivity.class);
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    });
	}

    /**
     * Shows the last queued message, removing it, for two seconds, then hides the banner and shows
     * the next one; the callers here add or check a message first, since an empty list would
     * throw.
     */
    public void showAlert(){
		alert_popup = (LinearLayout) findViewById(R.id.alert_popup);
    	alert_popup.setVisibility(View.VISIBLE);
    	
    	final CustomFontTextView alert_message = (CustomFontTextView)findViewById(R.id.alert_message);
    	alert_message.setText(arr_messages.get(arr_messages.size()-1));
    	arr_messages.remove(arr_messages.size()-1);
    	
    	
		// Each call starts its own sleeper thread, so the banners run one after another.
		final Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
		        try {
		            Thread.sleep(2000);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
		        runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	try{
		            		alert_popup.setVisibility(View.GONE);
		            	}
		            	catch (Exception e){
		            		e.printStackTrace();
		            	}
		            	if(arr_messages.size() > 0){
		            		showAlert();
		            	}
		            }
		        });
		        
		    }
		});
		
		t.start();
		
    }
	
	/**
	 * Shows and removes the last message like showAlert, but starts no timer, so the banner stays
	 * until something else hides it.
	 */
	public void showAlertNoRemove(){
		alert_popup = (LinearLayout) findViewById(R.id.alert_popup);
		alert_popup.setVisibility(View.VISIBLE);
		((CustomFontTextView)findViewById(R.id.alert_message)).setText(arr_messages.get(arr_messages.size()-1));
		arr_messages.remove(arr_messages.size()-1);
	}
	
	/**
	 * Same steps as showAlertNoRemove: the banner remains visible with no timer.
	 */
	public void showAlertNeverClose(){
		alert_popup = (LinearLayout) findViewById(R.id.alert_popup);
		alert_popup.setVisibility(View.VISIBLE);
		((CustomFontTextView)findViewById(R.id.alert_message)).setText(arr_messages.get(arr_messages.size()-1));
		arr_messages.remove(arr_messages.size()-1);
	}
	
	/**
	 * Maps a server status code string to a message resource and shows it; 437 and 438 share one
	 * message, and any unlisted code shows the generic retry text.
	 */
	public void showPopupByCode(String status_code){
		switch (status_code){
			case "423":
				gif_self.showPopup(self.getString(R.string.send_request_today));
				break;
			case "424":
				gif_self.showPopup(self.getString(R.string.send_perkie_today));
				break;
			case "425":
				gif_self.showPopup(self.getString(R.string.send_perkie_not_premium));
				break;
			case "426":
				gif_self.showPopup(self.getString(R.string.send_perkie_premium));
				break;
			case "427":
				gif_self.showPopup(self.getString(R.string.send_perkie_blocked));
				break;
			case "411":
				gif_self.showPopup(self.getString(R.string.send_request_not_premium));
				break;
			case "412":
				gif_self.showPopup(self.getString(R.string.send_request_premium));
				break;
			case "428":
				gif_self.showPopup(self.getString(R.string.this_user_is_not_available));
				break;
			case "429":
				gif_self.showPopup(self.getString(R.string.no_more_request));
				break;
			case "413":
				gif_self.showPopup(self.getString(R.string.cannot_send_request));
				break;
			case "435":
				gif_self.showPopup(self.getString(R.string.chat_group_not_found));
				break;
			case "408":
				gif_self.showPopup(self.getString(R.string.account_was_deactivated));
				break;
			case "409":
				gif_self.showPopup(self.getString(R.string.account_was_banned));
				break;
			case "405":
				gif_self.showPopup(self.getString(R.string.cannot_save_new_user));
				break;
			case "406":
				gif_self.showPopup(self.getString(R.string.email_was_existed));
				break;
			case "402":
				gif_self.showPopup(self.getString(R.string.user_not_found));
				break;
			case "442":
				gif_self.showPopup(self.getString(R.string.cannot_send_email));
				break;
			case "403":
				gif_self.showPopup(self.getString(R.string.invalid_current_password));
				break;
			case "437":
			case "438":
				gif_self.showPopup(self.getString(R.string.cannot_join_same_group));
				break;
			default:
				gif_self.showPopup(self.getString(R.string.please_try_again));
				break;
		}
	}
	
	public void showPopup(String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(self);
		alertDialogBuilder.setMessage(message);
		// With update at 0 OK just dismisses; otherwise the flag is reset and OK opens the app's
		// store page, so only one popup gets that action per update check.
		if (update == 0){
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		            	// if this button is clicked, just close
		            	// the dialog box and do nothing
		            dialog.cancel();
		            }
		        });
		}
		else{
			update = 0;
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brabevel.lunchkaki"));
					startActivity(intent);
	            }
	        });
		}
		
        alertDialogBuilder.show();
	}
	
	/**
	 * OK dismisses the dialog and moves focus to the given field, so the user lands on the input
	 * the message is about.
	 */
	public void showPopup(String message,final EditText editText){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(self);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	// close the dialog and focus the given field
	            dialog.cancel();
	            editText.requestFocus();
            }
        });
		
        alertDialogBuilder.show();
	}
	
	/**
	 * Shows the given dialog with the layout, without a title, on a transparent background and not
	 * cancelable, so only the layout's own controls can close it.
	 */
	public void showCustomPopupForTutorial(int layout, Dialog dialog_fragment){
		dialog_fragment.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog_fragment.setContentView(layout);
		dialog_fragment.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog_fragment.setCancelable(false);
		dialog_fragment.show();
	}
	
	/**
	 * Shows a non-cancelable dialog from a layout holding message_icon, message_title, message,
	 * left_button and right_button, filled and wired by type; both buttons run their action and
	 * then close the dialog even when the action throws. While WelcomeActivity is current, the
	 * call is retried every second instead.
	 */
	public void showCustomPopup(final int layout, final String type){
		if (gif_self.getClass().getName().equals("com.brabevel.lunchkaki.WelcomeActivity")){
			try{
				handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
				    	try {
							showCustomPopup(layout, type);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
				  }, 1000);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return;
		}

		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {

				// Built on the UI thread with gif_self as the context, so the popup appears over
				// the screen that is visible now.
				final Dialog dialog_fragment = new Dialog(gif_self);

				dialog_fragment.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog_fragment.setContentView(layout);
				dialog_fragment.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog_fragment.setCancelable(false);
				dialog_fragment.show();
				
				ImageView message_icon = (ImageView) dialog_fragment.findViewById(R.id.message_icon);
				TextView message_title = (TextView) dialog_fragment.findViewById(R.id.message_title);
				TextView message = (TextView) dialog_fragment.findViewById(R.id.message);
				TextView left_button = (TextView) dialog_fragment.findViewById(R.id.left_button);
				TextView right_button = (TextView) dialog_fragment.findViewById(R.id.right_button);
				// A type not matched here keeps the layout's default texts and visibility, while
				// the buttons still close the dialog.
				switch (type){
					case "admin_notification":
						message.setVisibility(View.VISIBLE);
						// This exact admin text is swapped for the group title and message, and
						// its left button opens the group lunch screen instead of a URL.
						if (admin_notification_message.equals("A new Group has just formed near you!")){
							message_title.setText(self.getString(R.string.popup_group_title));
							message.setText("Group near you has just been formed!");
						}
						else{
							message_title.setText(self.getString(R.string.popup_admin_title));
							message.setText(admin_notification_message);
						}
						break;
					case "admin_notification_event":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.popup_admin_title));
						message.setText(admin_notification_message);
						break;
					case "user_leave_group":
						message_title.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						message.setText(self.getString(R.string.user_leave_group_successfully));
						LinearLayout.LayoutParams lp_user_leave_group = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, // Width of TextView
								ViewGroup.LayoutParams.WRAP_CONTENT); // Height of TextView
						lp_user_leave_group.setMargins(0,40,0,0);
						message.setLayoutParams(lp_user_leave_group);
						break;
					case "new_user_join_group":
						message_title.setVisibility(View.GONE);
						message.setVisibility(View.VISIBLE);
						message.setText(self.getString(R.string.new_user_join_group_successfully));
						LinearLayout.LayoutParams lp_new_user_join_group = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, // Width of TextView
								ViewGroup.LayoutParams.WRAP_CONTENT); // Height of TextView
						lp_new_user_join_group.setMargins(0,40,0,0);
						message.setLayoutParams(lp_new_user_join_group);
						break;
					case "remind_group_owner":
						message.setVisibility(View.VISIBLE);
						message_title.setVisibility(View.GONE);
						message.setText(self.getString(R.string.remind_group_owner));
						LinearLayout.LayoutParams lp_remind_group_owner = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, // Width of TextView
								ViewGroup.LayoutParams.WRAP_CONTENT); // Height of TextView
						lp_remind_group_owner.setMargins(0,40,0,0);
						message.setLayoutParams(lp_remind_group_owner);
						break;
					case "remind_chat":
						message.setVisibility(View.VISIBLE);
						message_title.setVisibility(View.GONE);
						message.setText(self.getString(R.string.remind_chat_message));
						LinearLayout.LayoutParams lp_remind_chat = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, // Width of TextView
								ViewGroup.LayoutParams.WRAP_CONTENT); // Height of TextView
						lp_remind_chat.setMargins(0,40,0,0);
						message.setLayoutParams(lp_remind_chat);
						break;
					case "suggestion_last_min":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.suggestion_last_min_title));
						message.setText(self.getString(R.string.suggestion_last_min_message));
						left_button.setText(self.getString(R.string.see_now_big));
						right_button.setText(self.getString(R.string.cancel_up));
						break;
					case "suggestion_group":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.suggestion_group_title));
						message.setText(self.getString(R.string.suggestion_group_message));
						left_button.setText(self.getString(R.string.see_now_big));
						right_button.setText(self.getString(R.string.cancel_up));
						break;
					case "matched_random_lunch":
						message_icon.setVisibility(View.VISIBLE);

						message_title.setText(self.getString(R.string.random_lunch_matched_message));
						message_title.setVisibility(View.VISIBLE);

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, // Width of TextView
								convertDpToPx(50)); // Height of TextView
						lp.setMargins(0,40,0,0);
						message_icon.setLayoutParams(lp);
						
						left_button.setText(self.getString(R.string.connect_now_big));
						break;
					case "received_request_popup":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.popup_new_lunch_request_title));
						message.setText(self.getString(R.string.popup_new_lunch_request_message));
						break;
					case "send_request_popup":
						message_icon.setVisibility(View.VISIBLE);
						message_title.setVisibility(View.GONE);
						message_icon.setImageResource(R.drawable.send_lunch_request);
						
						break;
					case "accepted_request_popup":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.popup_accepted_lunch_request_title));
						message.setText(self.getString(R.string.popup_accepted_lunch_request_message));
						break;
					case "declined_request_popup":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.popup_declined_lunch_request_title));
						message.setText(self.getString(R.string.popup_declined_lunch_request_message));
						right_button.setText(self.getString(R.string.cancel_up));
						break;
					case "received_perkie_popup":
						message.setVisibility(View.VISIBLE);
						message_title.setText(self.getString(R.string.receive_perkie_title));
						message.setText(self.getString(R.string.receive_perkie_message));
						left_button.setText(self.getString(R.string.see_now_big));
						right_button.setText(self.getString(R.string.cancel_up));
						break;
				}
				
				// Left button actions by type; types without a case only close the dialog.
				left_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							switch (type){
								case "admin_notification":
									if (admin_notification_message.equals("A new Group has just formed near you!")){
										openActivity(self, GroupLunchActivity.class);
									}
									else{
										if(!admin_notification_url.equals("")){
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(admin_notification_url));
											startActivity(intent);
										}
									}
									break;
								case "admin_notification_event":
									if(!admin_notification_url.equals("")){
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(admin_notification_url));
										startActivity(intent);
									}
									new HttpHelpers.seeEvent().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, admin_notification_event_id);
									break;
								case "send_request_popup":
									Requests.sendRequest(adapter, adapter_position);
									break;
								case "received_request_popup":
									openActivity(self, RequestsActivity.class);
									break;
								case "suggestion_last_min":
									LastMinLunchActivity.force_turn_on_last_min = true;
									openActivity(self, LastMinLunchActivity.class);
									break;
								case "suggestion_group":
									openActivity(self, GroupLunchActivity.class);
									break;
								case "declined_request_popup":
									openActivity(self, RequestsActivity.class);
									break;
								case "received_perkie_popup":
									openActivity(self, PerkiesActivity.class);
									break;
								case "accepted_request_popup":
								case "matched_random_lunch":
								case "remind_chat":
									// Chat types open ChatBoxActivity on the pending chat; when
									// that chat is already open nothing restarts.
									if (self.getClass().getSimpleName().equals("ChatBoxActivity")){
										if (!ChatBoxActivity.chat_id.equals(ChatBoxActivity.pending_chat_id)){
											ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;

											Intent intent = new Intent(gif_self, ChatBoxActivity.class);
											gif_self.startActivity(intent);

										}
									}
									else{

											ChatBoxActivity.chat_id = ChatBoxActivity.pending_chat_id;

											Intent intent = new Intent(gif_self, ChatBoxActivity.class);
											gif_self.startActivity(intent);

									}
									break;
								case "new_user_join_group":
								case "user_leave_group":
								case "remind_group_owner":
									// Group types open the pending group; when it is already open,
									// its new messages and the footer counts are fetched instead.
									if (self.getClass().getSimpleName().equals("ChatGroupActivity")){
										if (!ChatGroupActivity.group_id.equals(ChatGroupActivity.pending_group_id)){
											ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;

											openActivity(self, ChatGroupActivity.class);
										}
										else{
											ChatGroupActivity.getMessagesNew(ChatGroupActivity.group_id);
											new User().getFooterNumber();
										}
									}
									else{
										ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;

										openActivity(self, ChatGroupActivity.class);
									}
							}
						}
						catch (Exception e){
							e.printStackTrace();
						}
						dialog_fragment.cancel();
			        }
				});
				
				// Right button actions mostly reopen the current screen to refresh it when it is
				// the one the popup concerns.
				right_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							switch (type){
								case "new_user_join_group":
								case "user_leave_group":
									if (self.getClass().getSimpleName().equals("ChatsActivity")){
										openActivity(self, ChatsActivity.class);
									}
									if (self.getClass().getSimpleName().equals("ChatGroupActivity") && ChatGroupActivity.group_id.equals(ChatGroupActivity.pending_group_id)){
										ChatGroupActivity.getMessagesNew(ChatGroupActivity.group_id);
										new User().getFooterNumber();
									}
									if (self.getClass().getSimpleName().equals("GroupLunchActivity")){
										openActivity(self, GroupLunchActivity.class);
										GroupLunchActivity.is_refresh = true;
									}
									break;
								case "received_perkie_popup":
									if (self.getClass().getSimpleName().equals("PerkiesActivity")){
                                        openActivity(self, PerkiesActivity.class);
									}
									break;
								case "declined_request_popup":
								case "received_request_popup":
									if (self.getClass().getSimpleName().equals("RequestsActivity")){
                                        openActivity(self, RequestsActivity.class);
									}
									break;
							}
						}
						catch (Exception e){
							e.printStackTrace();
						}
						dialog_fragment.cancel();
			        }
				});
				
			}
		});
	}

	/**
	 * Does nothing when no view has focus, since the keyboard is hidden through that view's window
	 * token.
	 */
	public void closeKeyboard(){
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Width for five avatars in a row: screen 1080, margin 40 and density 3 give 1040 / 5 - 30 =
	 * 178.
	 */
	public int getWidthAvatarHorizantal(int margin){
		return (getWidthScreen()-margin)/5-convertDpToPx(10);
	}
	
	/**
	 * Display.getSize can exclude system decoration areas, so the result may be smaller than the
	 * physical screen.
	 */
	public int getHeightScreen(){
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    return size.y;
	}
	
	public int getWidthScreen(){
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    return size.x;
	}
	
	/**
	 * Plays the perkie overlay: set to half alpha and rotated 180 at once, filled with the layout
	 * for type "0", "1" or "2", faded out from 2 s over 2.5 s, and at 4.51 s reset, hidden and
	 * emptied; any other type shows an empty overlay.
	 */
	public void loadAnimationPerkies(String type_name){
	    LinearLayout animation_perkie = (LinearLayout) findViewById(R.id.animation_perkie);
	    animation_perkie.animate().alpha(0.5f).rotation(180).setDuration(0).start();
		// The layout is inflated through ActivityHistoryManager.currentActivity, which onResume
		// sets to the resumed screen.
		switch (type_name){
			case"0":
				ActivityHistoryManager.currentActivity.getLayoutInflater().inflate(R.layout.layout_animation_perkies_burger, animation_perkie);
			break;
			case"1":
				ActivityHistoryManager.currentActivity.getLayoutInflater().inflate(R.layout.layout_animation_perkies_coffee, animation_perkie);
			break;
			case"2":
				ActivityHistoryManager.currentActivity.getLayoutInflater().inflate(R.layout.layout_animation_perkies_cake, animation_perkie);
			break;
		}
	    
	    animation_perkie.setBackgroundResource(R.drawable.bg_null);
	    animation_perkie.setVisibility(View.VISIBLE);
	    
		// Both delayed steps look the view up again by id on this activity.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				LinearLayout animation_perkie = (LinearLayout) findViewById(R.id.animation_perkie);
				AlphaAnimation alphaAnimation = new AlphaAnimation(animation_perkie, 0.5f, 0.0f);
				alphaAnimation.setDuration(2500);
				animation_perkie.startAnimation(alphaAnimation);
	        }    
		}, 2000);
		
		// The reset at 4510 ms runs 10 ms after the 2000 + 2500 ms fade ends, undoing the rotation
		// and alpha before the next use.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				LinearLayout animation_perkie = (LinearLayout) findViewById(R.id.animation_perkie);
				AlphaAnimation alphaAnimation = new AlphaAnimation(animation_perkie, 0.0f, 0.5f);
				alphaAnimation.setDuration(0);
				animation_perkie.startAnimation(alphaAnimation);
				animation_perkie.animate().rotation(-180).setDuration(0).start();
				animation_perkie.setVisibility(View.GONE);
				animation_perkie.removeAllViews();
	        }    
		}, 4510);
		
	}

	/**
	 * Only checks that an active network exists, not that the server can be reached.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo() != null;
	}

    /**
     * Background refresh of the monthly list for onStop. On status 200 or 201 it stores
     * stringValue as user.month_kaki, saves each entry whose is_ads is "false", persists the user
     * and sets Constants.refresh_monthkaki. A null result throws in onPostExecute and is only
     * printed.
     */
    public class RefreshMonthKaki extends AsyncTask<Void, Void, JSONObject> {

		@Override
	    protected JSONObject doInBackground(Void... params) {
	    	try{
	    		return RequestTask.GetMonthKaki(self, new JSONObject(user.myself));
	    	}
	    	catch (Exception e){
	    		return null;
	    	}
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
	        super.onPostExecute(result);
	        try{
	    	     // stringValue must be a JSON array of objects with an is_ads key; the first
	    	     // element without it stops the saving loop and skips persisting the user.
	    	     if (result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201){
	    		     	user.month_kaki = result.getString("stringValue");

	    		     	JSONArray arr_month_kakis = new JSONArray(user.month_kaki);
	    		     	for (int i=0; i < arr_month_kakis.length(); i++){
		     				 if (arr_month_kakis.getJSONObject(i).getString("is_ads").equals("false")){
			     					 new Users(gif_self).saveUserOnly(arr_month_kakis.getJSONObject(i));
		     				 }
		     			}
	     
	    		     	PrefUtils.setCurrentUser(user, self);
	    		     	Constants.refresh_monthkaki = true;
	    	     }
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	     }

    }
    
    /**
     * Fetches the monthly list for onBackHome. On success it starts the perkie count, footer, sync
     * and update check tasks, stores and persists the list, sets Constants.start to 1 and calls
     * onBackHome again unless a chat screen is open. Any failure takes the catch path, which does
     * the same start and return steps without the data.
     */
    public class GetMonthKaki extends AsyncTask<Void, Void, JSONObject> {

		@Override
	    protected JSONObject doInBackground(Void... params) {
	    	try{
	    		return RequestTask.GetMonthKaki(self, new JSONObject(user.myself));
	    	}
	    	catch (Exception e){
	    		return null;
	    	}
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
	        super.onPostExecute(result); 	
	        try{
	    	     if (result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201){
					// The migration screen's progress label, when present, shows 100% on success.
					if(MigrationActivity.percent_txt != null){
						MigrationActivity.percent_txt.setText("100%");
					}
	    		     try {
	    		    	 new Perkies(gif_self).getPerkieNumber();
	    		    	 new User().getFooterNumber();
	    		    	 new User().startSynce();
	    		    	 new CheckAppUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    		     } catch (JSONException e1) {
	    		      e1.printStackTrace();
	    		     }
	    		     

	    		     	// The list is stored and its non-ad users saved after the follow-up tasks
	    		     	// have been started, so those tasks can run before it is persisted.
	    		     	user.month_kaki = result.getString("stringValue");
	    		     	
	    		     	JSONArray arr_month_kakis = new JSONArray(user.month_kaki);
	    		     	for (int i=0; i < arr_month_kakis.length(); i++){
	 	     				 if (arr_month_kakis.getJSONObject(i).getString("is_ads").equals("false")){
	 		     					 new Users(gif_self).saveUserOnly(arr_month_kakis.getJSONObject(i));
	 	     				 }
	 	     			}
	 	     
	    		     	PrefUtils.setCurrentUser(user, self);
	    		     	// Start must be 1 before onBackHome, or that call would clear the cache
	    		     	// and start this fetch again.
	    		     	Constants.start = 1;
	    		     	
	    		     	if (!gif_self.getClass().getSimpleName().equals("ChatBoxActivity") && !gif_self.getClass().getSimpleName().equals("ChatGroupActivity")){
	    		     		onBackHome();
	    		     	}
	    	     }
	    	     else{
	    	     	// An error status is a failed fetch too, handled as below.
	    	     	throw new JSONException("statusCode " + result.getInt("statusCode"));
	    	     }
	        }
	        catch(Exception e){
	        	// Setting start here as well keeps a failed fetch from looping through onBackHome
	        	// into a new fetch.
	        	Constants.start = 1;
    		     	if (!gif_self.getClass().getSimpleName().equals("ChatBoxActivity") && !gif_self.getClass().getSimpleName().equals("ChatGroupActivity")){
    		     		onBackHome();
    		     	}
	        	e.printStackTrace();
	        }
	        
	     }

    }
    
    /**
     * Asks the server whether this version is current. A "false" result sets update to 1 and
     * queues a normal or forced update notice depending on force_update. An error status with a
     * non-empty error text is shown as a banner.
     */
    public class CheckAppUpdate extends AsyncTask<Void, Void, JSONObject> {

    	@Override
    	protected JSONObject doInBackground(Void... params) {
    		try{
    			return RequestTask.CheckAppUpdate(self);
    		}
    		catch (Exception e){
    			return null;
    		}
    	}

    	@Override
    	protected void onPostExecute(JSONObject result) {
    		super.onPostExecute(result);
    		try{
    			if (result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201){
        			// Only the string "false" means an update exists; any other result value
        			// leaves everything unchanged.
        			if (result.getString("result").equals("false")){
        				update = 1;
        				if (result.getString("force_update").equals("false")){
        					arr_alerts.add(self.getResources().getString(R.string.update_new_version));
        					self.showUpdateVersion();
        				} else {
        					arr_alerts.add(self.getResources().getString(R.string.update_new_version_force));
        					self.showUpdateVersionForce();
        				}
        			}
    			} else if (result.has("error") && result.getString("error").length() > 0) {
					// The server's error text goes on the banner queue and is shown at once.
					arr_messages.add(result.getString("error"));
					showAlert();
				}
    		}    
    		catch(Exception e){
    			e.printStackTrace();
    		}
    	 }
    }

}
