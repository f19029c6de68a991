/*
 * Runs the screen that searches for nearby users, with filters for gender, age band, industry,
 * "interested in" and sort order, and pages the results into a list. onCreate wires the filter
 * controls, restores earlier filter choices from the static json_params, then calls searchKaki.
 * searchKaki either refills the list from a file cached by setPosition or, once a location is
 * known, clears the list and starts a getMoreAsked request at offset 0. Scrolling near the end
 * calls onMoreAsked, which requests later pages. onPostExecute merges each response into the
 * adapter and then starts the tutorials and the seasonal GIF. Static fields carry search state
 * across instances of the screen.
 */
package com.brabevel.lunchkaki.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.adapter.IndustryAdapter;
import com.brabevel.lunchkaki.adapter.SearchKakiAdapter;
import com.brabevel.lunchkaki.adapter.SpinnerAdapter;
import com.brabevel.lunchkaki.db.OldMySQLiteHelper;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.AlphaAnimation;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.CurrentLocation;
import com.brabevel.lunchkaki.helpers.CustomFontTextView;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.brabevel.lunchkaki.helpers.MarginAnimation;
import com.brabevel.lunchkaki.helpers.OnMoreListener;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperGridview;
import com.brabevel.lunchkaki.helpers.SuperListViewNoScroll;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements OnMoreListener so the list can ask for further pages through onMoreAsked, and
 * OnRefreshListener so pull-to-refresh drops the cached results and searches again.
 */
public class SearchKakiActivity extends AbstractActivity implements
		OnMoreListener, SwipeRefreshLayout.OnRefreshListener {

	private SuperListViewNoScroll mList;
	private SuperGridview mList_industry;

	private SearchKakiAdapter mAdapter;
	private IndustryAdapter mAdapter_industry;

	/**
	 * Gender flags: 1 means included and 0 means excluded. changeParams sends them as the strings
	 * "1" or "0". onChangeMale and onChangeFemale never let both be 0.
	 */
	private int male = 1;
	private int female = 1;
	/**
	 * Age-band flags sent as age_1 to age_4. The onChangeAge methods always keep at least one band
	 * at 1.
	 */
	private int age_18_24 = 1;
	private int age_25_30 = 1;
	private int age_31_35 = 1;
	private int age_above_35 = 1;

	/**
	 * 0 while the filter panel is closed and 1 while it is open. onBackPressed closes an open
	 * panel instead of leaving the screen.
	 */
	private int toggle_filter = 0;

	private LinearLayout dropdown_form_filter;

	/**
	 * Set to 1 once a page of results is on screen, which lets onMoreAsked load more. Reset to 0
	 * when a fresh search starts. When a fresh search returns no users, the empty message shows
	 * only if this is still 0.
	 */
	private int loading_more = 0;

	/**
	 * Number of getMoreAsked requests in flight. searchKaki and onMoreAsked raise it and
	 * onPostExecute lowers it. A response is published only when it reaches 0, so an older reply
	 * never overwrites a newer search.
	 */
	public int pending_post = 0;
	/**
	 * Until the first response arrives, searchKaki clears allow_post, so repeated calls are
	 * dropped. The first onPostExecute sets done_allow_post, after which allow_post is never
	 * cleared again.
	 */
	public boolean allow_post = true;
	public boolean done_allow_post = false;
	private boolean showedGifOnce = false;

	private JSONObject jsonuser;

	private RelativeLayout empty_view;
	private TextView empty_message;

	/**
	 * The users_10 array from the latest response. It is reset to empty on each new search, sent
	 * back with every request, and its length is subtracted from the paging offset.
	 */
	public static JSONArray array_10_km;

	/**
	 * Coordinates used by changeParams in place of the user's stored latitude and longitude.
	 * searchKaki copies the current location into it only while it is still null.
	 */
	public static Location location_search;
	/**
	 * When true, the next searchKaki skips the cached-list restore and goes to the network. It is
	 * then reset to false.
	 */
	public static boolean back_from_map = false;
	/**
	 * The request parameters last built by changeParams. onCreate reads them back to restore the
	 * filter controls, and clickEnter updates the daily search counter in them.
	 */
	public static JSONObject json_params = null;
	/**
	 * Static guards, so that checkEvent runs at most once per process while the flag stays set.
	 */
	public static boolean check_event = false;
	/**
	 * When another screen sets this, onResume reruns the search and clears the flag.
	 */
	public static boolean refresh = false;

	/**
	 * Static guard, so that synceUser runs at most once per process.
	 */
	public static boolean check_industry = false;
	private ArrayList<String> list_industry;

	private HorizontalScrollView monkaki_scrollview;

	private ImageView search_clear;

	/**
	 * Scroll position saved by setPosition: the first visible row and that row's pixel offset.
	 * searchKaki reapplies it with setSelectionFromTop after refilling from the cache.
	 */
	public static int pos_index = 0;
	public static int pos_top = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);

		// Registers this instance with the history manager. The delayed task below relies on that
		// registration when it shuts down the other activities.
		ActivityHistoryManager.addNewActivity(SearchKakiActivity.this);

		super.handleHeader(R.layout.layout_header_search_kaki);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_search_kaki);
		super.handleForMore();

		// Marks the home tab in the footer as the active one.
		findViewById(R.id.btn_home).setBackgroundResource(
				R.drawable.footer_home_h);
		((TextView) findViewById(R.id.text_home)).setTextColor(getResources()
				.getColor(R.color.black));

		search_clear = (ImageView) findViewById(R.id.search_clear);
		dropdown_form_filter = (LinearLayout) findViewById(R.id.dropdown_form_filter);
		// The toggle button and the backdrop box both open and close the panel. The form gets a
		// no-op listener so that taps on it are consumed and do not toggle the panel.
		findViewById(R.id.toggle_filter).setOnClickListener(
				clickEvent("toggle_filter"));
		findViewById(R.id.dropdown_form_filter_box).setOnClickListener(
				clickEvent("toggle_filter"));
		findViewById(R.id.dropdown_form_filter).setOnClickListener(
				clickEvent("toggle_filter_nothing"));
		findViewById(R.id.male_filter).setOnClickListener(clickEvent("male"));
		findViewById(R.id.female_filter).setOnClickListener(
				clickEvent("female"));
		findViewById(R.id.age_18_24_filter).setOnClickListener(
				clickEvent("age_18_24"));
		findViewById(R.id.age_25_30_filter).setOnClickListener(
				clickEvent("age_25_30"));
		findViewById(R.id.age_31_35_filter).setOnClickListener(
				clickEvent("age_31_35"));
		findViewById(R.id.age_above_35_filter).setOnClickListener(
				clickEvent("age_above_35"));
		findViewById(R.id.done_button).setOnClickListener(clickDone());

		// When the older database still returns a users array (offset 0, up to 99999 rows), the
		// whole old database is deleted.
		OldMySQLiteHelper db = new OldMySQLiteHelper(gif_self);

		JSONArray arr = db.selectParamsWithLimitAndConditionsAndOrder("users",
				0, 99999, "  ");
		if (arr != null) {
			db.deleteOldDatabase();
		}

		Spinner spinner_interested_in = (Spinner) findViewById(R.id.spinner_interested_in);
		List<String> data_interested_in = Constants.interested_in_data;
		ArrayAdapter<String> interested_in = new SpinnerAdapter(this,
				android.R.layout.simple_spinner_item, data_interested_in);
		interested_in
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_interested_in.setAdapter(interested_in);

		Spinner spinner_sort_by = (Spinner) findViewById(R.id.sort_by_spinner);
		List<String> data_sort_by = Constants.sort_by_data;
		ArrayAdapter<String> sort_by = new SpinnerAdapter(this,
				android.R.layout.simple_spinner_item, data_sort_by);
		sort_by.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sort_by.setAdapter(sort_by);

		// Starts with every industry index checked, so a first search covers all industries.
		list_industry = Constants.industry_searchkaki_data;
		ArrayList<Integer> selected_industry = new ArrayList<Integer>();
		for (int i = 0; i < list_industry.size(); i++) {
			selected_industry.add(i);
		}

		// The adapter's checked list holds Integer positions and is the selection that
		// changeParams serializes.
		mAdapter_industry = new IndustryAdapter(this, list_industry,
				selected_industry);

		mList_industry = (SuperGridview) findViewById(R.id.list_industry);
		mList_industry.setAdapter(mAdapter_industry);

		mList_industry.setOnItemClickListener(clickItemIndustry());

		ArrayList<String> data = new ArrayList<String>();

		mAdapter = new SearchKakiAdapter(this, data);

		mList = (SuperListViewNoScroll) findViewById(R.id.list);
		mList.setSingleScroll(true);
		mList.getList().setVerticalScrollBarEnabled(false);

		mList.setAdapter(mAdapter);

		// The list calls onMoreAsked for paging and onRefresh for pull-to-refresh. The four colors
		// tint the refresh spinner.
		mList.setupMoreListener(SearchKakiActivity.this, 1);
		mList.setRefreshListener(SearchKakiActivity.this);
		mList.setRefreshingColor(android.R.color.holo_orange_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_green_light,
				android.R.color.holo_red_light);

		findViewById(R.id.location_btn).setOnClickListener(onClickLocation);

		try {
			PrefUtils.getSearchParams(this);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// Any touch on the tutorial overlay acts like the back key and returns false, so the event
		// is not consumed.
		findViewById(R.id.tutorial).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						onBackPressed();
						return false;
					}
				});

		// Pressing the keyboard's search action runs a search. Every text change shows or hides
		// the clear icon.
		try {
			((EditText) findViewById(R.id.keyword))
					.setOnEditorActionListener(clickEnter());
			((EditText) findViewById(R.id.keyword))
					.addTextChangedListener(checkEdittext);

			search_clear.setOnClickListener(clickClearSearch());
			empty_message = (TextView) findViewById(R.id.empty_message);
			empty_view = (RelativeLayout) findViewById(R.id.empty_view);

			// Parsed once here. changeParams needs its user_id for every request, so a failure
			// here skips the rest of this setup block.
			jsonuser = new JSONObject(user.myself);

			try {
				// Once lastmin_time has passed, a status of "1" is reset to "0".
				if (!self.checkDateTimeEndByString(jsonuser
						.getString("lastmin_time"))) {
					if (jsonuser.getString("lastmin_status").equals("1")) {
						new User()
								.updateUserFields(new JSONArray(
										"[\"lastmin_status\"]"), new JSONArray(
										"[\"0\"]"));
					}
				}

				// Once expired_date has passed, a deleteGroup request runs on the thread pool
				// without waiting for a result.
				if (jsonuser.has("expired_date")) {
					if (!self.checkDateTimeEndByString(jsonuser
							.getString("expired_date"))) {
						new HttpHelpers.deleteGroup()
								.executeOnExecutor(
										android.os.AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[0]);
					}
				}

				// Starts location tracking only when there is no location fix and no tracker
				// already running.
				if (location == null && current_location == null) {
					current_location = new CurrentLocation(self);
					current_location.start();
				}
			} catch (Exception e1) {
			}

			// Restores the previous filters. Industry is stored as ",0,3,7,", which splits into
			// "", "0", "3", "7"; the empty piece is skipped, leaving checked as [0, 3, 7].
			if (json_params != null) {
				((EditText) findViewById(R.id.keyword)).setText(json_params
						.getString("keyword"));
				checkSearchField();

				spinner_interested_in.setSelection(data_interested_in
						.indexOf(json_params.getString("use_app_for")));
				spinner_sort_by.setSelection(data_sort_by.indexOf(json_params
						.getString("sort")));

				String[] array = json_params.getString("industry").split(",");

				mAdapter_industry.checked.clear();

				for (int i = 0; i < array.length; i++) {
					if (array[i] != null && !array[i].equals("")) {
						mAdapter_industry.checked.add(Integer
								.parseInt(array[i]));
					}
				}

				// Each flag starts at 1, so one toggle reproduces a stored "0". If male and female
				// are both "0", onChangeMale sets male to 0, and then onChangeFemale sets female
				// to 0 and turns male back to 1. The result is male 1, female 0.
				if (json_params.getString("male").equals("0"))
					onChangeMale();

				if (json_params.getString("female").equals("0"))
					onChangeFemale();

				if (json_params.getString("age_1").equals("0"))
					onChangeAge_18_24();

				if (json_params.getString("age_2").equals("0"))
					onChangeAge_25_30();

				if (json_params.getString("age_3").equals("0"))
					onChangeAge_31_35();

				if (json_params.getString("age_4").equals("0"))
					onChangeAge_Above_35();
			}
			// A failure in the first search is swallowed so the month strip below is still built.
			try {
				searchKaki();
			} catch (Exception e) {
			}

			displayMonthkaki();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs 100 ms later: it closes every other tracked activity, re-registers gif_self, and
		// starts checkEvent on the thread pool the first time in the process.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				ActivityHistoryManager.shutdownAllActivity();
				ActivityHistoryManager.addNewActivity(gif_self);

				if (!check_event) {
					check_event = true;

					HttpHelpers.checkEvent check_event = new HttpHelpers.checkEvent();
					check_event.executeOnExecutor(
							android.os.AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
				}
			}
		}, 100L);

		// Uses plain execute, so this task runs on AsyncTask's serial executor rather than the
		// thread pool.
		if (!check_industry) {
			check_industry = true;
			new HttpHelpers.synceUser().execute();
		}
	}

	public void onResume() {
		// Points the shared adapter reference back at this list, since another screen may have
		// changed it.
		self.adapter = mAdapter;

		if (Constants.refresh_monthkaki) {
			displayMonthkaki();
		}

		if (refresh) {
			searchKaki();
			refresh = false;
		}

		super.onResume();
	}

	public void onDestroy() {
		// Saves the list and scroll position to the cache file before the activity goes, so the
		// next instance can restore them without a network call.
		setPosition();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Rebuilds the horizontal strip from user.month_kaki, only when that string is non-empty and
	 * Constants.start is 1. Entries whose is_ads is "false" are users: avatar_file_name,
	 * display_name, a yellow ring, and a tap opens the user detail. Every other entry is an ad:
	 * image, name, a red ring. A type of "link" opens the url in a browser, "webpage" opens
	 * AdsWebPageActivity with the url, and any other type does nothing on tap.
	 */
	public void displayMonthkaki() {
		if (user.month_kaki != null && user.month_kaki.length() > 0) {
			if (Constants.start == 1) {
				// Cleared before parsing, so onResume does not rebuild the strip again until
				// something sets the flag.
				Constants.refresh_monthkaki = false;
				try {
					final JSONArray month_kakis = new JSONArray(user.month_kaki);

					monkaki_scrollview = (HorizontalScrollView) findViewById(R.id.monthkaki_scrollview);
					// A HorizontalScrollView holds a single child, so the old row is removed here
					// and a new one is attached at the end. A parse error midway leaves the strip
					// empty, because the new row is never attached.
					monkaki_scrollview.removeAllViews();
					monkaki_scrollview.scrollTo(0, 0);

					LinearLayout monkaki_temp = new LinearLayout(this);
					monkaki_temp.setOrientation(LinearLayout.HORIZONTAL);

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					for (int i = 0; i < month_kakis.length(); i++) {
						final JSONObject kaki = month_kakis.getJSONObject(i);

						View view = inflater.inflate(R.layout.row_monkaki,
								null);

						// Compares the string "false", so only that exact value selects the user
						// layout.
						if (kaki.getString("is_ads").equals("false")) {
							CircularImageView img_avatar = (CircularImageView) view
									.findViewById(R.id.img_avatar);
							new ImageDownloader(img_avatar)
									.executeOnExecutor(
											android.os.AsyncTask.THREAD_POOL_EXECUTOR,
											kaki.getString("avatar_file_name"));

							CircularImageView img_avatar_bg = (CircularImageView) view
									.findViewById(R.id.img_avatar_bg);
							img_avatar_bg.setBorderWidth(5);
							img_avatar_bg.setBorderColor(getResources()
									.getColor(R.color.yellow));

							img_avatar.setBorderWidth(2);

							CustomFontTextView display_name = (CustomFontTextView) view
									.findViewById(R.id.display_name);

							display_name.setText(kaki.getString("display_name"));

							// Any failure opening the user detail is ignored.
							img_avatar.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										ClickFunction.executeUserDetailForMonkaki(
												self, kaki, true, true);
									} catch (Exception e) {
									}
								}
							});
						} else {
							CircularImageView img_avatar = (CircularImageView) view
									.findViewById(R.id.img_avatar);
							new ImageDownloader(img_avatar)
									.executeOnExecutor(
											android.os.AsyncTask.THREAD_POOL_EXECUTOR,
											kaki.getString("image"));

							CircularImageView img_avatar_bg = (CircularImageView) view
									.findViewById(R.id.img_avatar_bg);
							img_avatar_bg.setBorderWidth(5);
							img_avatar_bg.setBorderColor(getResources()
									.getColor(R.color.red));

							img_avatar.setBorderWidth(2);

							CustomFontTextView display_name = (CustomFontTextView) view
									.findViewById(R.id.display_name);

							display_name.setText(kaki.getString("name"));

							img_avatar.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Only the types "link" and "webpage" do anything on tap.
										if (kaki.getString("type").equals(
												"link")) {
											Intent browse = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(kaki
																	.getString("url")));
											startActivity(browse);
										} else if (kaki.getString("type")
												.equals("webpage")) {
											Intent intent = new Intent(
													gif_self,
													AdsWebPageActivity.class);
											intent.putExtra("url",
													kaki.getString("url"));
											gif_self.startActivity(intent);
										}
									} catch (Exception e) {
									}
								}
							});
						}

						monkaki_temp.addView(view);
					}
					monkaki_scrollview.addView(monkaki_temp);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Runs only while gif_self is a SearchKakiActivity, checked by simple class name. Tapping the
	 * down arrow closes this step and chains on to the K menu tutorial, which in turn leads to the
	 * location tutorial.
	 */
	public void openTutorial() {
		if (gif_self.getClass().getSimpleName()
				.equals("SearchKakiActivity")) {
			final Dialog alertDialog = new Dialog(
					ActivityHistoryManager.currentActivity);

			gif_self.showCustomPopupForTutorial(
					R.layout.tutorial_search_kaki, alertDialog);

			rotationTutorial(alertDialog);

			((LinearLayout) alertDialog.findViewById(R.id.tutorial_img_down))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.cancel();
							openKMenuTutorial();
						}
					});
		}
	}

	/**
	 * Loops the arrow animation. The arrows slide 70 dp up and down over 1 s. At 1.5 s they are
	 * hidden and snapped back to 0 over 50 ms, and 100 ms after that the method calls itself. One
	 * cycle takes about 1.6 s and repeats for as long as gif_self is still a SearchKakiActivity.
	 * Any exception ends the loop.
	 */
	public void rotationTutorial(final Dialog alertDialog) {
		alertDialog.findViewById(R.id.tutorial_img_up).setVisibility(
				View.VISIBLE);
		alertDialog.findViewById(R.id.tutorial_img_down).setVisibility(
				View.VISIBLE);
		alertDialog.findViewById(R.id.tutorial_img_up).animate().y(-convertDpToPx(70))
				.setDuration(1000).start();
		alertDialog.findViewById(R.id.tutorial_img_down).animate().y(convertDpToPx(70))
				.setDuration(1000).start();

		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				try {
					if (gif_self.getClass().getSimpleName()
							.equals("SearchKakiActivity")) {
						alertDialog.findViewById(R.id.tutorial_img_up)
								.setVisibility(View.GONE);
						alertDialog.findViewById(R.id.tutorial_img_down)
								.setVisibility(View.GONE);
						alertDialog.findViewById(R.id.tutorial_img_up)
								.animate().y(0).setDuration(50).start();
						alertDialog.findViewById(R.id.tutorial_img_down)
								.animate().y(0).setDuration(50).start();

						(new Handler()).postDelayed(new Runnable() {
							public void run() {
								rotationTutorial(alertDialog);
							}
						}, 100);
					}
				} catch (Exception e) {
				}
			}
		}, 1500);
	}

	/**
	 * Both delays are counted from this call. At 1.5 s the popup closes and the K menu opens; at 3
	 * s the menu closes and the location tutorial starts.
	 */
	public void openKMenuTutorial() {
		final Dialog alertDialog = new Dialog(
				ActivityHistoryManager.currentActivity);

		gif_self.showCustomPopupForTutorial(R.layout.tutorial_k_menu,
				alertDialog);

		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				alertDialog.cancel();
				gif_self.openKMenu();
			}
		}, 1500);

		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				gif_self.closeKMenu();
				openLocationTutorial();
			}
		}, 3000);
	}

	/**
	 * Uses the TutorialDialog style. A tap anywhere on the location_tutorial layout closes it.
	 */
	public void openLocationTutorial() {
		final Dialog alertDialog = new Dialog(
				ActivityHistoryManager.currentActivity, R.style.TutorialDialog);

		gif_self.showCustomPopupForTutorial(R.layout.tutorial_location_kaki,
				alertDialog);

		RelativeLayout location_tutorial = (RelativeLayout) alertDialog
				.findViewById(R.id.location_tutorial);
		location_tutorial.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}

	/**
	 * Saves the scroll position, and writes the adapter's list of JSON strings to
	 * files/<package>/data. ArrayList.toString joins the strings inside brackets, so the text
	 * ["{..}", "{..}"] becomes [{..}, {..}], which searchKaki can parse back as a JSONArray.
	 */
	public void setPosition() {
		if (!mAdapter.data.isEmpty()) {
			pos_index = mList.getFirstVisiblePosition();
			View v = mList.getList().getChildAt(0);
			// The top row's offset relative to the padding. A value of -40 means the first visible
			// row is scrolled 40 px out of view. With no child view it falls back to 0.
			pos_top = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();

			File dir = new File(gif_self.getFilesDir(),
					gif_self.getPackageName());
			if (!dir.exists())
				dir.mkdir();

			File file = new File(dir, "data");
			try {
				FileOutputStream stream = new FileOutputStream(file);
				OutputStreamWriter out = new OutputStreamWriter(stream);
				out.append(mAdapter.data.toString());
				out.close();
				stream.close();
			} catch (IOException e) {
				// A failed write removes the file, so searchKaki never reads a partly written
				// list.
				if (file.exists()) {
					file.delete();
				}
			}
		} else {
			// With an empty list, only the position is reset. Any earlier cache file is left where
			// it is.
			pos_index = 0;
			pos_top = 0;
		}
	}

	/**
	 * Shows the clear icon only while the keyword field has at least one character.
	 */
	public void checkSearchField() {
		if (((EditText) findViewById(R.id.keyword)).getText().toString()
				.length() > 0) {
			search_clear.setVisibility(View.VISIBLE);
		} else {
			search_clear.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties the keyword and runs the search again straight away, without the keyword.
	 */
	public OnClickListener clickClearSearch() {
		return new OnClickListener() {
			public void onClick(View v) {
				try {
					((EditText) findViewById(R.id.keyword)).setText("");
					searchKaki();
					search_clear.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Only the IME search action, after masking with IME_MASK_ACTION, triggers a search. Returning
	 * true consumes every editor action.
	 */
	public OnEditorActionListener clickEnter() {
		return new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {
					try {
						// Counts searches per day. If search_date is today, a stored count of "3"
						// becomes "4"; if it is any other day, the count restarts at "1".
						// changeParams carries both values into the next request.
						int search_count = 1;
						if (json_params.has("search_date")
								&& json_params.getString("search_date")
										.equals(FormatDateTime
												.getCurrentDate())) {
							search_count = Integer.parseInt(json_params
									.getString("search_count")) + 1;
						}

						json_params.put("search_count",
								String.valueOf(search_count));
						json_params.put("search_date",
								FormatDateTime.getCurrentDate());

						searchKaki();
					} catch (Exception e) {
					}
				}
				return true;
			}
		};
	}

	/**
	 * Closes the filter panel and searches with the new filter values.
	 */
	public OnClickListener clickDone() {
		return new OnClickListener() {
			public void onClick(View view) {
				onChangeToggleFilter();
				searchKaki();
			}
		};
	}

	/**
	 * Restores the list from the cache file unless back_from_map is set. A missing file throws an
	 * IOException, and empty or invalid content skips the restore; both fall through to a network
	 * search. A successful restore appends to the adapter, sets loading_more so paging works,
	 * scrolls back to the saved position, and deletes the file so it is used only once.
	 */
	public void searchKaki() {
		if (!back_from_map) {
			File dir = new File(gif_self.getFilesDir(),
					gif_self.getPackageName());
			if (!dir.exists())
				dir.mkdir();
			File file = new File(dir, "data");
			try {
				FileInputStream stream = new FileInputStream(file);

				BufferedReader in = new BufferedReader(new InputStreamReader(
						stream));
				StringBuilder buffer = new StringBuilder();

				String line;
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}
				in.close();
				String string = buffer.toString();
				if (!string.equals("")) {
					try {
						JSONArray arr = new JSONArray(string);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							// Forces show_button to "no" on restored rows, the same as on rows
							// from the network, so duplicate checks compare identical strings.
							obj.put("show_button", "no");
							mAdapter.data.add(obj.toString());
						}
						loading_more = 1;
						self.adapter = mAdapter;
						mAdapter.notifyDataSetChanged();
						empty_view.setVisibility(View.GONE);

						mList.getList().setSelectionFromTop(pos_index, pos_top);

						if (file.exists()) {
							file.delete();
						}
						return;
					} catch (JSONException e) {
					}
				}
			} catch (IOException e1) {
			}
		}
		// The skip flag covers one call only, whichever path that call took.
		back_from_map = false;

		boolean send = false;
		// Without a location fix, this starts a tracker and shows a prompt. If location services
		// are on and fine location is granted, it shows "getting your location" and retries later.
		// Otherwise it shows the "turn on location" prompt with a button.
		if (location != null) {
			send = true;
		} else {
			current_location = new CurrentLocation(self);
			current_location.start();

			if (current_location.check_location_service_status(false)) {
				String perm[] = { Manifest.permission.ACCESS_FINE_LOCATION };
				boolean check_permission = true;
				for (String temp_perm : perm) {
					if (ActivityCompat.checkSelfPermission(self, temp_perm) != PackageManager.PERMISSION_GRANTED) {
						check_permission = false;
					}
				}
				if (!check_permission) {
					enableLocation(R.string.turn_on_location_service, true);
				} else {
					enableLocation(R.string.getting_your_location, false);
				}
			} else {
				enableLocation(R.string.turn_on_location_service, true);
			}
		}

		if (send == true) {
			// Only the first fix is kept. Later searches reuse it until something sets
			// location_search elsewhere.
			if (location_search == null) {
				location_search = location;
			}

			// Drops this call while the first request is still pending. After the first response
			// arrives, done_allow_post keeps the gate open.
			if (!allow_post) {
				return;
			}

			if (!done_allow_post) {
				allow_post = false;
			}

			findViewById(R.id.enable_location).setVisibility(View.GONE);
			empty_view.setVisibility(View.GONE);
			self.closeKeyboard();

			// Resets paging and empties the list before the request, so only the new results
			// appear.
			loading_more = 0;
			mAdapter.data.clear();
			mAdapter.notifyDataSetChanged();
			mList.showMoreProgress();

			// Raises the in-flight count and clears array_10_km before the request, so
			// changeParams sends an empty array and offset 0. execute uses the serial executor.
			pending_post++;
			array_10_km = new JSONArray();

			getMoreAsked load_more = new getMoreAsked();
			load_more.execute(new Integer[] { 0 });
		}
	}

	/**
	 * Shows the empty view with the message. With the button, tapping it runs clickOK. Without it,
	 * the search is retried after 3 s if the list is still empty; while no fix arrives, that retry
	 * reaches this method again, giving a 3 s polling loop.
	 */
	public void enableLocation(int location_text, boolean show_button) {
		empty_message.setText(self.getString(location_text));
		empty_view.setVisibility(View.VISIBLE);

		if (show_button) {
			findViewById(R.id.enable_location).setVisibility(View.VISIBLE);
			findViewById(R.id.enable_location).setOnClickListener(clickOK());
		} else {
			findViewById(R.id.enable_location).setVisibility(View.GONE);

			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mAdapter.data.size() < 1) {
						searchKaki();
					}
				}
			}, 3000);
		}
	}

	/**
	 * Only the positive button acts: it opens this app's system settings page so the permission
	 * can be granted there. Cancel does nothing.
	 */
	DialogInterface.OnClickListener requestForPermissionAction = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		}
	};

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	public void requestForPermissionDialog(
			final DialogInterface.OnClickListener evt) {
		new AlertDialog.Builder(gif_self)
				.setMessage(
						"You need to allow Kakis to access your Location Permissions")
				.setNegativeButton("Cancel", evt)
				.setPositiveButton("OK", evt).show();
	}

	/**
	 * Restarts the tracker and searches only when location services are on and fine location is
	 * granted. If services are off, location is cleared and the location settings open. If
	 * permission is missing, location is cleared and the permission is asked for.
	 */
	public OnClickListener clickOK() {
		return new OnClickListener() {
			public void onClick(View v) {
				current_location = new CurrentLocation(self);
				current_location.start();

				boolean send = false;
				if (current_location.check_location_service_status(false)) {
					String perm[] = { Manifest.permission.ACCESS_FINE_LOCATION };
					boolean check_permission = true;
					for (String temp_perm : perm) {
						if (ActivityCompat.checkSelfPermission(self, temp_perm) != PackageManager.PERMISSION_GRANTED) {
							check_permission = false;
						}
					}

					if (check_permission) {
						send = true;
					} else {
						location = null;

						final String perm_not_allow[] = { Manifest.permission.ACCESS_FINE_LOCATION };
						for (String temp_perm : perm_not_allow) {
							if (ActivityCompat.checkSelfPermission(self,
									temp_perm) != PackageManager.PERMISSION_GRANTED) {
								// Below Android M nothing is asked. From M on, the system request
								// (code 1) is used when a rationale should be shown, which follows
								// an earlier plain denial. Every other case goes to the settings
								// dialog.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
										ActivityCompat
												.requestPermissions(
														self,
														new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
														1);
									} else {
										requestForPermissionDialog(requestForPermissionAction);
									}
								}
							}
						}
					}
				} else {
					location = null;
					Intent viewIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					self.startActivity(viewIntent);
				}

				if (send == true) {
					searchKaki();
				}
			}
		};
	}

	/**
	 * Toggles male. Turning it off while female is already off turns female back on, so at least
	 * one gender is always included. For example, with male 1 and female 0, a tap gives male 0 and
	 * female 1.
	 */
	public void onChangeMale() {
		if (male == 1) {
			male = 0;
			findViewById(R.id.male_mark).setVisibility(View.GONE);

			if (female == 0) {
				female = 1;
				findViewById(R.id.female_mark).setVisibility(View.VISIBLE);
			}
		} else {
			male = 1;
			findViewById(R.id.male_mark).setVisibility(View.VISIBLE);
		}
	}

	public void onChangeFemale() {
		if (female == 1) {
			female = 0;
			findViewById(R.id.female_mark).setVisibility(View.GONE);

			if (male == 0) {
				male = 1;
				findViewById(R.id.male_mark).setVisibility(View.VISIBLE);
			}
		} else {
			female = 1;
			findViewById(R.id.female_mark).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles a band. Turning off the last active band switches on the next one in the cycle
	 * 18-24, 25-30, 31-35, above 35 and back to 18-24. For example, when only 18-24 is on, turning
	 * it off switches on 25-30.
	 */
	public void onChangeAge_18_24() {
		if (age_18_24 == 1) {
			age_18_24 = 0;
			findViewById(R.id.age_18_24_mark).setVisibility(View.GONE);

			// The band was just set to 0, so this is true exactly when it was the only band still
			// on.
			if (age_18_24 == 0 && age_25_30 == 0 && age_31_35 == 0
					&& age_above_35 == 0) {
				age_25_30 = 1;
				findViewById(R.id.age_25_30_mark).setVisibility(View.VISIBLE);
			}
		} else {
			age_18_24 = 1;
			findViewById(R.id.age_18_24_mark).setVisibility(View.VISIBLE);
		}
	}

	public void onChangeAge_25_30() {
		if (age_25_30 == 1) {
			age_25_30 = 0;
			findViewById(R.id.age_25_30_mark).setVisibility(View.GONE);

			if (age_18_24 == 0 && age_25_30 == 0 && age_31_35 == 0
					&& age_above_35 == 0) {
				age_31_35 = 1;
				findViewById(R.id.age_31_35_mark).setVisibility(View.VISIBLE);
			}
		} else {
			age_25_30 = 1;
			findViewById(R.id.age_25_30_mark).setVisibility(View.VISIBLE);
		}
	}

	public void onChangeAge_31_35() {
		if (age_31_35 == 1) {
			age_31_35 = 0;
			findViewById(R.id.age_31_35_mark).setVisibility(View.GONE);

			if (age_18_24 == 0 && age_25_30 == 0 && age_31_35 == 0
					&& age_above_35 == 0) {
				age_above_35 = 1;
				findViewById(R.id.age_above_35_mark).setVisibility(View.VISIBLE);
			}
		} else {
			age_31_35 = 1;
			findViewById(R.id.age_31_35_mark).setVisibility(View.VISIBLE);
		}
	}

	public void onChangeAge_Above_35() {
		if (age_above_35 == 1) {
			age_above_35 = 0;
			findViewById(R.id.age_above_35_mark).setVisibility(View.GONE);

			if (age_18_24 == 0 && age_25_30 == 0 && age_31_35 == 0
					&& age_above_35 == 0) {
				age_18_24 = 1;
				findViewById(R.id.age_18_24_mark).setVisibility(View.VISIBLE);
			}
		} else {
			age_above_35 = 1;
			findViewById(R.id.age_above_35_mark).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the keyboard and flips the panel. Opening shows the box, then runs a 500 ms height
	 * animation between 5*80 dp and 5 dp together with a fade-in. Closing runs the same sizes
	 * swapped with a fade-out, and hides the box after 500 ms, once both animations have ended.
	 */
	public void onChangeToggleFilter() {
		self.closeKeyboard();
		if (toggle_filter == 0) {
			toggle_filter = 1;
			findViewById(R.id.dropdown_form_filter_box).setVisibility(
					View.VISIBLE);

			MarginAnimation up_animation = new MarginAnimation(
					dropdown_form_filter, convertDpToPx(5 * 80),
					convertDpToPx(5), "height");
			up_animation.setDuration(500);

			AlphaAnimation alpha_animation = new AlphaAnimation(
					findViewById(R.id.dropdown_form_filter_box), 0.0f, 1.0f);
			alpha_animation.setDuration(500);

			dropdown_form_filter.startAnimation(up_animation);
			findViewById(R.id.dropdown_form_filter_box).startAnimation(
					alpha_animation);
		} else {
			toggle_filter = 0;

			MarginAnimation leftAnimation = new MarginAnimation(
					dropdown_form_filter, convertDpToPx(5),
					convertDpToPx(5 * 80), "height");
			leftAnimation.setDuration(500);

			dropdown_form_filter.startAnimation(leftAnimation);

			AlphaAnimation alpha_animation = new AlphaAnimation(
					findViewById(R.id.dropdown_form_filter_box), 1.0f, 0.0f);
			alpha_animation.setDuration(500);

			findViewById(R.id.dropdown_form_filter_box).startAnimation(
					alpha_animation);

			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.dropdown_form_filter_box)
							.setVisibility(View.GONE);
				}
			}, 500);
		}
	}

	/**
	 * One listener factory for every filter control, chosen by the type string.
	 * "toggle_filter_nothing" and any unknown string do nothing.
	 */
	public OnClickListener clickEvent(final String type) {
		return new OnClickListener() {
			public void onClick(View view) {
				switch (type) {
				case "male":
					onChangeMale();
					break;
				case "female":
					onChangeFemale();
					break;
				case "age_18_24":
					onChangeAge_18_24();
					break;
				case "age_25_30":
					onChangeAge_25_30();
					break;
				case "age_31_35":
					onChangeAge_31_35();
					break;
				case "age_above_35":
					onChangeAge_Above_35();
					break;
				case "toggle_filter":
					onChangeToggleFilter();
					break;
				case "toggle_filter_nothing":
					break;
				}
			}
		};
	}

	/**
	 * Toggles an industry position in checked. Because checked holds Integers, remove(int) would
	 * remove by index, so the position's index is looked up first. Emptying the list puts 0 back:
	 * with checked [3], tapping 3 gives [] and then [0].
	 */
	public AdapterView.OnItemClickListener clickItemIndustry() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mAdapter_industry.checked.contains(position)) {
					int index = mAdapter_industry.checked.indexOf(position);
					if (index >= 0) {
						mAdapter_industry.checked.remove(index);

						if (mAdapter_industry.checked.size() == 0) {
							mAdapter_industry.checked.add(0);
						}
					}
				} else {
					mAdapter_industry.checked.add(position);
				}
				mAdapter_industry.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Rebuilds json_params from scratch for each request, keeping only search_count and
	 * search_date from the previous object; they default to "1" and today's date. The offset is
	 * passed in the limit field. Coordinates come from location_search when it is set, and from
	 * the user otherwise. The result is saved with PrefUtils. An exception leaves json_params
	 * partly filled.
	 */
	public void changeParams(String limit) {
		try {
			String search_count = "1";
			String search_date = FormatDateTime.getCurrentDate();
			if (json_params != null && json_params.has("search_count")
					&& json_params.has("search_date")) {
				search_count = json_params.getString("search_count");
				search_date = json_params.getString("search_date");
			}

			json_params = new JSONObject();

			json_params.put("user_id", jsonuser.getString("user_id"));
			if (location_search != null) {
				json_params.put("latitude", location_search.getLatitude());
				json_params.put("longitude", location_search.getLongitude());
			} else {
				json_params.put("latitude", user.latitude);
				json_params.put("longitude", user.longitude);
			}
			json_params.put("limit", limit);
			json_params.put("keyword",
					((TextView) findViewById(R.id.keyword)).getText());

			json_params.put("male", "" + male);
			json_params.put("female", "" + female);
			json_params.put("age_1", "" + age_18_24);
			json_params.put("age_2", "" + age_25_30);
			json_params.put("age_3", "" + age_31_35);
			json_params.put("age_4", "" + age_above_35);

			// Wraps the list in commas, so checked [0, 3, 7] becomes ",0,3,7,". onCreate splits
			// this form back apart.
			json_params.put("industry", ","
					+ TextUtils.join(",", mAdapter_industry.checked) + ",");
			json_params.put("use_app_for",
					((Spinner) findViewById(R.id.spinner_interested_in))
							.getSelectedItem().toString());
			json_params.put("sort", ((Spinner) findViewById(R.id.sort_by_spinner))
					.getSelectedItem().toString());

			// Requires array_10_km to be non-null. searchKaki sets it before any request is
			// started.
			json_params.put("array_10_km", array_10_km.toString());

			json_params.put("search_count", search_count);
			json_params.put("search_date", search_date);

			PrefUtils.setSearchParams(json_params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one page of results in the background at the given offset and merges it into the
	 * list on the UI thread.
	 */
	public class getMoreAsked extends
			AsyncTask<Integer, Void, JSONObject> {

		private int offset;

		@Override
		protected JSONObject doInBackground(Integer... nParams) {
			offset = nParams[0];
			try {
				// One request at a time rebuilds and sends the shared json_params, so a page
				// request and a fresh search running together each send their own.
				synchronized (SearchKakiActivity.class) {
					changeParams("" + offset);
					return RequestTask.GetSearchKaki(self, json_params);
				}
			} catch (Exception e) {
				// A null result makes onPostExecute throw at getInt. Its outer catch then shows
				// the retry popup and hides the progress.
				return null;
			}
		}

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			// Opened before the result is examined, so even a failed request lets later searches
			// through the gate.
			allow_post = true;
			done_allow_post = true;
			try {
				pending_post--;
				if (result.getInt("statusCode") == 200
						|| result.getInt("statusCode") == 201) {

					JSONObject response = new JSONObject(
							result.getString("stringValue"));

					// Replaced by every successful response. onMoreAsked uses its length to
					// compute the next offset.
					array_10_km = response.getJSONArray("users_10");
					final JSONArray arr = response
							.getJSONArray("users");
					JSONObject obj = null;

					int count = arr.length();
					mList.hideMoreProgress();
					try {
						for (int i = 0; i < count; i++) {
							obj = arr.getJSONObject(i);

							// Each user is saved locally before being added. A row is added only
							// if its exact JSON text is not already in the list.
							Users temp_user = new Users(gif_self, obj);
							temp_user.saveUser();

							obj.put("show_button", "no");
							if (mAdapter.data.indexOf(obj.toString()) == -1) {
								mAdapter.data.add(obj.toString());
							}
						}

						// Publishes the results only when no other request is still pending.
						// Otherwise a newer search is in flight, so the list is cleared and the
						// progress shown again, leaving that newer response to fill it.
						if (pending_post < 1) {
							if (count > 0) {
								loading_more = 1;

								if (gif_self.getClass().getSimpleName()
										.equals("SearchKakiActivity")) {
									self.adapter = mAdapter;
								}

								mAdapter.notifyDataSetChanged();

								empty_view.setVisibility(View.GONE);

								if (!showedGifOnce) {
									checkAndShowGif();
								}

								// On the first results ever, both flags are written and the full
								// tutorial chain starts. If only UserScroll is recorded, just the
								// location tutorial runs. Once both flags exist, neither runs.
								JSONObject tutorial_object = new JSONObject(
										user.tutorial);

								if (!tutorial_object.has("UserScroll")) {
									tutorial_object.put("UserScroll", "1");
									tutorial_object.put("LocationTutorial", "1");
									user.tutorial = tutorial_object.toString();
									PrefUtils.setCurrentUser(user, self);

									openTutorial();
								} else if (tutorial_object.has("UserScroll")
										&& !tutorial_object
												.has("LocationTutorial")) {
									tutorial_object.put("LocationTutorial", "1");
									user.tutorial = tutorial_object.toString();
									PrefUtils.setCurrentUser(user, self);

									openLocationTutorial();
								}
							} else if (loading_more == 0) {
								empty_message
										.setText(self
												.getString(R.string.no_lunch_kakis_available_yet));
								empty_view.setVisibility(View.VISIBLE);
							}
						} else {
							loading_more = 0;
							mAdapter.data.clear();
							mList.showMoreProgress();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (result.has("error")
						&& result.getString("error").length() > 0) {
					// A server error string is queued in arr_messages and shown through showAlert.
					// Any other failure shows the generic retry popup.
					mList.hideMoreProgress();

					arr_messages.add(result.getString("error"));
					showAlert();
				} else {
					gif_self.showPopup(self
							.getString(R.string.please_try_again));
					mList.hideMoreProgress();
				}
			} catch (Exception e) {
				e.printStackTrace();
				gif_self.showPopup(self.getString(R.string.please_try_again));
				mList.hideMoreProgress();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Deletes the cache file first so that searchKaki goes to the network instead of restoring
		// the old list.
		File dir = new File(gif_self.getFilesDir(),
				gif_self.getPackageName());
		if (!dir.exists())
			dir.mkdir();

		File file = new File(dir, "data");
		if (file.exists()) {
			file.delete();
		}

		mAdapter.data.clear();
		mAdapter.notifyDataSetChanged();

		searchKaki();
	}

	/**
	 * Pages only after results are on screen and when there are more than 3 items. The offset is
	 * the item count minus the size of array_10_km: 25 items with 5 entries gives offset 20. Runs
	 * on the thread pool. The synchronized block in doInBackground keeps parameter building and
	 * sending to one request at a time.
	 */
	@Override
	public void onMoreAsked(int overallItemsCount, int itemsBeforeMore,
			int maxLastVisiblePosition) {
		if (loading_more == 1 && overallItemsCount > 3) {
			mList.showMoreProgress();

			Log.e("Items", mAdapter.data.size() + "");

			pending_post++;
			int offset = overallItemsCount
					- array_10_km.length();

			try {
				getMoreAsked load_more = new getMoreAsked();
				load_more
						.executeOnExecutor(
								android.os.AsyncTask.THREAD_POOL_EXECUTOR,
								new Integer[] { offset });
			} catch (Exception e) {
				gif_self.showPopup(self.getString(R.string.please_try_again));
			}
		}
	}

	/**
	 * Shows the couplets and orange GIFs once per instance, when today falls in the configured
	 * window and results exist. After 1 s the orange is swapped for orange_repeat. The parsed
	 * dates fall at midnight while currentDate carries the time of day, so the equals checks match
	 * only at that exact instant.
	 */
	public void checkAndShowGif() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			Date startDate = sdf.parse(Constants.searchGifStartDate);
			Date endDate = sdf.parse(Constants.searchGifEndDate);
			Date currentDate = Calendar.getInstance().getTime();

			if (((currentDate.after(startDate) && currentDate.before(endDate))
					|| currentDate.equals(startDate) || currentDate
					.equals(endDate))
					&& !mAdapter.data.isEmpty() && !showedGifOnce) {
				GifImageView couplets = (GifImageView) findViewById(R.id.couplets);
				GifImageView orange = (GifImageView) findViewById(R.id.orange);
				GifImageView orange_repeat = (GifImageView) findViewById(R.id.orange_repeat);

				couplets.setVisibility(View.VISIBLE);
				orange.setVisibility(View.VISIBLE);
				orange_repeat.setVisibility(View.GONE);

				couplets.setImageResource(R.drawable.gif_couplets);
				orange.setImageResource(R.drawable.gif_orange);
				orange_repeat.setImageResource(R.drawable.gif_orange_repeat);

				(new Handler()).postDelayed(new Runnable() {
					public void run() {
						try {
							GifImageView orange = (GifImageView) findViewById(R.id.orange);
							GifImageView orange_repeat = (GifImageView) findViewById(R.id.orange_repeat);
							orange.setVisibility(View.GONE);
							orange_repeat.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					}
				}, 1000);

				showedGifOnce = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes an open filter panel instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		if (toggle_filter == 1) {
			onChangeToggleFilter();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Updates the clear icon on every change to the keyword, including the programmatic setText
	 * calls in onCreate and clickClearSearch.
	 */
	public TextWatcher checkEdittext = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkSearchField();
		}

		public void afterTextChanged(Editable s) {
		}
	};		
	
	/**
	 * Opens MyLocationActivity from the location button.
	 */
	public View.OnClickListener onClickLocation = new View.OnClickListener() {
		public void onClick(android.view.View v) {
			self.openActivity(self, MyLocationActivity.class);
		}
	};
}
