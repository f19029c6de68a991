/*
 * Lets the current user edit their profile: onCreate fills the form, a fixed gender spinner and
 * four option spinners from the JSON text in user.myself, and builds two selectable image grids,
 * one for "upfors" and one for interests. All panels sit in one frame and are switched by bringing
 * a layout to the front, and onBackPressed closes whichever panel open_crop says is on top. An
 * avatar change runs from onClickAvatar through onActivityResult, which scales and straightens the
 * image into cropped, then through the square crop view to onClickDone and the
 * UpdateInformationAvatar upload. onResume checks the static saveAnimation flag and uploads the
 * bitmaps in list_images through UpdateInformationAnimation. Grid choices are saved as
 * comma-wrapped id strings through User.updateUserFields.
 */
package com.brabevel.lunchkaki.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.adapter.RegisterAdapter;
import com.brabevel.lunchkaki.adapter.SpinnerV3Adapter;
import com.brabevel.lunchkaki.adapter.UpforsAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.CircleOverlayView;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.CustomFontTextView;
import com.brabevel.lunchkaki.helpers.ExifUtils;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.brabevel.lunchkaki.helpers.ImageGifDownloader;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.ProgressCircleDialog;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperGridview;
import com.brabevel.lunchkaki.models.User;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AbstractActivity {

	private ImageView avatar,animation;
	private LinearLayout crop_image, layout_header;
	private ScrollView layout_register;

	/**
	 * Static flag read once in onResume: when it is 1 it is reset to 0 and an animation upload may
	 * start. Being static, it keeps its value across instances of this activity.
	 */
	public static int saveAnimation = 0;
	/**
	 * Set to 0 when the camera screen is opened; onBackPressed only resets it when it is 1, and
	 * that back press is used up doing so.
	 */
	private int  open_animation = 0;

	private CropImageView mCropView;

	/**
	 * Set to 1 by onActivityResult, 2 by onClickInterest and 3 by onClickUpFors. It goes back to 0
	 * in onClickDone, closeInterest, closeUpfors and onBackPressed.
	 */
	private int open_crop = 0;
	Handler handler ;
	private Spinner industry;
	EditText input;
	TextView output;
	/**
	 * Working avatar bitmap. onActivityResult loads and rotates it, onClickDone replaces it with
	 * the 500-scaled crop, and UpdateInformationAvatar reads it on a background thread.
	 * onClickAvatar clears it before each new pick.
	 */
	private Bitmap cropped = null;
	/**
	 * Snapshot of the user JSON, assigned only in onCreate. The uploads below update user, not
	 * this object, so onClickPreview and onClickRemoveAnimation see the values as they were when
	 * the screen was created.
	 */
	private JSONObject jsonuser = null;
	private RegisterAdapter mAdapter;
	private UpforsAdapter mAdapter_upfors;
	/**
	 * Reused for both grids; once onCreate finishes it refers to the interests grid.
	 */
	private SuperGridview mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_my_profile);
		super.handleForMore();
		self.handleHeader(R.layout.layout_header_my_profile);
		// The form starts with only the preview button; the select buttons belong to the grid
		// pickers.
		findViewById(R.id.my_profile_preview_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
		findViewById(R.id.select_interest_btn).setVisibility(View.GONE);

		avatar = (ImageView) findViewById(R.id.img_avatar);
		animation = (ImageView) findViewById(R.id.img_animation);

		/*************** Spinner Gender  *****************/
		Spinner spinner = (Spinner) findViewById(R.id.spinner_gender);
		// Gender choices are fixed here, and no selection is restored from the user JSON.
		List<String> list = new ArrayList<String>();
		list.add("Male");
		list.add("Female");

		ArrayAdapter<String> mArrayAdapter = new SpinnerV3Adapter(this,
				android.R.layout.simple_spinner_item, list);
		mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(mArrayAdapter);

		/*************** Spinner industry  *****************/
		industry = (Spinner) findViewById(R.id.spinner_interested_in);
		ArrayList<String> list_filter_industry_data = Constants.industry_data;
		ArrayAdapter<String> industry_adapter = new SpinnerV3Adapter(this, android.R.layout.simple_spinner_item, list_filter_industry_data);
		industry_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		industry.setAdapter(industry_adapter);

		/*************** Spinner interested_in  *****************/
		Spinner interested = (Spinner) findViewById(R.id.spinner_interested);
		ArrayList<String> list_filter_interested_data = Constants.interested_in_data;
		ArrayAdapter<String> interested_adapter = new SpinnerV3Adapter(
				this, android.R.layout.simple_spinner_item,
				list_filter_interested_data);
		interested_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		interested.setAdapter(interested_adapter);

		/*************** Spinner filter_status_data  *****************/
		Spinner status = (Spinner) findViewById(R.id.spinner_status);
		ArrayList<String> list_filter_status_data = Constants.status_data;
		ArrayAdapter<String> status_adapter = new SpinnerV3Adapter(
				this, android.R.layout.simple_spinner_item,
				list_filter_status_data);
		status_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		status.setAdapter(status_adapter);

		/*************** Spinner filter_invisible_data  *****************/
		Spinner invisible = (Spinner) findViewById(R.id.spinner_invisible);
		ArrayList<String> list_filter_invisible_data = Constants.invisible_data;
		ArrayAdapter<String> invisible_adapter = new SpinnerV3Adapter(
				this, android.R.layout.simple_spinner_item,
				list_filter_invisible_data);
		invisible_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		invisible.setAdapter(invisible_adapter);

		input = (EditText) findViewById(R.id.about_me);
		output = (TextView) findViewById(R.id.about_me_counter);

		input.addTextChangedListener(watch);


		avatar.setOnClickListener(onClickAvatar);
		findViewById(R.id.img_animation).setOnClickListener(onClickAnimation);
		findViewById(R.id.remove_animation).setOnClickListener(onClickRemoveAnimation);
	
		layout_header = ((LinearLayout) findViewById(R.id.linearlayout_header));
		crop_image = (LinearLayout) findViewById(R.id.crop_image);
		findViewById(R.id.interest_btn).setOnClickListener(onClickInterest);
		findViewById(R.id.upfors_btn).setOnClickListener(onClickUpFors);

		// Everything from here to the catch reads the user JSON. A missing key or an unparsable id
		// throws and is silently swallowed, so every step after the failing one is skipped,
		// including the grid adapters and the save bindings.
		try {
			CircleOverlayView cicleoverlay = (CircleOverlayView) findViewById(R.id.cicleoverlay);	
			cicleoverlay.setBorderWidth(1);
			cicleoverlay.setRadius(R.dimen.radius_50);
			jsonuser = new JSONObject(user.myself);
			((EditText) findViewById(R.id.display_name)).setText(jsonuser.getString("display_name"));
			// Android's getString returns the text "null" for a JSON null, so this test skips the
			// download when no avatar is set.
			if(!jsonuser.getString("avatar_file_name").equals("null")){
				new ImageDownloader(avatar).execute(jsonuser.getString("avatar_file_name"));
			}
			// With an animation present, the remove button shows and the tap hint hides; without
			// one, the reverse.
			if(!jsonuser.getString("animation_file_name").equals("null")){
				new ImageGifDownloader(animation).execute(jsonuser.getString("animation_file_name"));
				findViewById(R.id.remove_animation).setVisibility(View.VISIBLE);
				findViewById(R.id.animation_tap_to_change).setVisibility(View.GONE);
			}else{
				findViewById(R.id.remove_animation).setVisibility(View.GONE);
				findViewById(R.id.animation_tap_to_change).setVisibility(View.VISIBLE);
			}
			
			// getPosition looks up the label itself, so the stored industry and status text must
			// match a list entry exactly.
			industry.setSelection(industry_adapter.getPosition(jsonuser.getString("industry")));
			status.setSelection(status_adapter.getPosition(jsonuser.getString("status_message")));

			// The stored value is a key. Its index in the key list is used as the row in the
			// display list, so Constants.invisible_key must stay index-aligned with
			// invisible_data; the same holds for interested_in_key and interested_in_data below.
			invisible.setSelection(Constants.invisible_key.indexOf(jsonuser.getString("unavailable")));

			interested.setSelection(Constants.interested_in_key.indexOf(jsonuser.getString("use_app_for")));
			
			input.setText(jsonuser.getString("description"));
			
			// Stored as ",id,id,...": the first split element is empty and is dropped
			List<String> asList = new ArrayList<String>(Arrays.asList((jsonuser.getString("upfors")).split(",")));
			// Only the first "" is removed. With ",,3," the split gives "", "", "3"; one empty
			// element is left, parseInt throws on it, and setup ends in the catch.
			asList.remove("");
			ArrayList<Integer> datas_upfors = Constants.upfors_image;
			ArrayList<Integer> checked_upfors = new ArrayList<Integer>();
			for(int i=0;i<asList.size();i++){
				checked_upfors.add(Integer.parseInt(asList.get(i).toString()));
			}
			// checked holds grid positions. The click handler below edits the adapter's checked
			// list, and onClickSaveUpfors saves that same list.
			mAdapter_upfors = new UpforsAdapter(this, datas_upfors, checked_upfors);
			mList = (SuperGridview) findViewById(R.id.list_upfors);
			mList.setAdapter(mAdapter_upfors);
			mList.setEnabled(false);
			mList.setOnItemClickListener((parent, v, position, id) -> {
                if (mAdapter_upfors.checked.contains(position)) {
                    // position is an int, so checked.remove(position) would remove by index;
                    // finding the index first removes the value instead. Example: with checked [3,
                    // 7], tapping position 7 finds index 1 and leaves [3].
                    int remov = mAdapter_upfors.checked.indexOf(position);
                    if (remov >= 0) mAdapter_upfors.checked.remove(remov);
                } else {
                    mAdapter_upfors.checked.add(position);
                }
                // One upfors choice is enough to show the save button; with none, the picker hint
                // shows instead.
                if (mAdapter_upfors.checked.size() >= 1) {
                    findViewById(R.id.select_upfors_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.select_interest_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.picker_txt).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
                    findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
                    findViewById(R.id.select_interest_btn).setVisibility(View.GONE);

                }

                mAdapter_upfors.notifyDataSetChanged();
            });
			
			// Same ",id,id," format as upfors. The leading empty element is dropped here, and
			// split already drops the trailing one (",," splits into no elements at all).
			List<String> asList1 = new ArrayList<String>(Arrays.asList((jsonuser.getString("interests")).split(",")));
			asList1.remove("");
			ArrayList<Integer> datas = Constants.interest_image;
			ArrayList<Integer> checked = new ArrayList<Integer>();
			for(int i=0;i<asList1.size();i++){
				checked.add(Integer.parseInt(asList1.get(i).toString()));
			}
			mAdapter = new RegisterAdapter(this, datas, checked);
			mList = (SuperGridview) findViewById(R.id.list);
			mList.setAdapter(mAdapter);
			mList.setEnabled(false);
			mList.setOnItemClickListener((parent, v, position, id) -> {
                if (mAdapter.checked.contains(position)) {
                    int remov = mAdapter.checked.indexOf(position);
                    if (remov >= 0) mAdapter.checked.remove(remov);
                } else {
                    mAdapter.checked.add(position);
                }
                // At least five interests are needed before the save button shows. Below that the
                // hint counts down: with 3 chosen it reads "Pick 2".
                if (mAdapter.checked.size() >= 5) {
                    findViewById(R.id.select_interest_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.picker_txt).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
                    findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.picker_txt)).setText("Pick " + (5 - mAdapter.checked.size()));
                }

                mAdapter.notifyDataSetChanged();
            });
		
			// Each widget is paired with the user JSON key it edits.
			new User().onSaveEditText((EditText)findViewById(R.id.display_name), "display_name");
			new User().onSaveEditText(input, "description");
			
			new User().onSaveSpinner(industry, "industry");
			new User().onSaveSpinner(status, "status_message");
			new User().onSaveSpinner(invisible, "unavailable");
			new User().onSaveSpinner(interested, "use_app_for");
			
			
		} catch (Exception e) {}
		Log.e("User: ",  PrefUtils.getCurrentUser(self).myself+"");

	}
	@Override
	public void onResume(){
		// Runs before super.onResume. The flag is cleared even when no upload starts, and the
		// upload only starts when list_images holds exactly five bitmaps. The tap hint is hidden
		// in both cases.
		if(saveAnimation == 1){
			saveAnimation = 0;
			if(list_images.size() == 5)
				new UpdateInformationAnimation().execute();
			findViewById(R.id.animation_tap_to_change).setVisibility(View.GONE);
		}
		
		super.onResume();
	}
	/************************************************! TextWatcher !*****************************************************************************/
	TextWatcher watch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { 
			// Lines are counted by splitting on newline. split drops trailing empty parts, so a
			// final newline with nothing after it does not count until text follows it; "abc\n"
			// still shows 4.
			String sLine = s.toString();
			String[] tempString = sLine.split("\n");
			if ( tempString.length > 1 ) {
				// Each line break counts as 30 characters toward the 160 limit
				int Te = ((tempString.length-1)*30)+sLine.length()-(tempString.length-1);
				if(Te > 160 ){
					final EditText ed_about_me = ((EditText) findViewById(R.id.about_me));
					// Removes the last character, not the one at the cursor. setText calls this
					// method again with the shorter text, so trimming repeats until the count is
					// 160 or less.
					ed_about_me.setText(sLine.substring(0, sLine.length()-1));
					ed_about_me.setSelection(ed_about_me.getText().length());
					Te = 160;
				}
				output.setText(Te + " / 160");
			} else {
				// Single-line text is counted by raw length and is not trimmed here.
				output.setText(sLine.length() + " / 160");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

	};

	/************************************************! OnClickInterest !*****************************************************************************/
	public OnClickListener onClickInterest = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Records the interest picker as open, so that back and closeInterest return to the
			// form. The header is rebuilt because onActivityResult may have replaced it with the
			// crop header.
			open_crop  = 2;
			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_register_interest);
			ll.bringToFront();
			ll.setVisibility(View.VISIBLE);
			layout_header.removeAllViews();
			self.handleHeader(R.layout.layout_header_my_profile);	
			findViewById(R.id.my_profile_preview_btn).setVisibility(View.GONE);
			// Uses the same threshold as the grid click handler, so the picker opens with buttons
			// that match the current count.
			if(mAdapter.checked.size() >= 5){
				findViewById(R.id.select_interest_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
				findViewById(R.id.picker_txt).setVisibility(View.GONE);
			}else{
				findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
				findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
				findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
				final TextView picker_txt = (TextView) findViewById(R.id.picker_txt);
				picker_txt.setText("Pick "+(5-mAdapter.checked.size()));
			}
		}
	};
	
	/************************************************! OnClickUpFors !*****************************************************************************/
	public OnClickListener onClickUpFors = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Records the upfors picker as open; closeUpfors and back undo it.
			open_crop  = 3;
			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_my_profile_upfors);
			ll.bringToFront();
			ll.setVisibility(View.VISIBLE);
			layout_header.removeAllViews();
			self.handleHeader(R.layout.layout_header_my_profile);
			findViewById(R.id.my_profile_preview_btn).setVisibility(View.GONE);
			// One choice is enough here, matching the upfors grid handler.
			if(mAdapter_upfors.checked.size() >= 1){
				findViewById(R.id.select_upfors_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
				findViewById(R.id.picker_txt).setVisibility(View.GONE);
				
			}else{
				findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
				findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
				findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
			}
			
		}
	};

	/**
	 * Request codes that onActivityResult compares to tell a gallery pick from a camera capture.
	 */
	private static final int GALLERY_REQUEST = 1;
	private static final int IMAGE_CAPTURE = 2;




	/**
	 * Used for both buttons of the permission dialog. Only OK does anything: it opens this app's
	 * system settings page, where the permissions can be granted. Cancel just closes the dialog.
	 */
	DialogInterface.OnClickListener requestForPermissionAction = (dialog, which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent storage_permission_intent = new Intent();
            storage_permission_intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            storage_permission_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            storage_permission_intent.setData(uri);
            startActivity(storage_permission_intent);
        }
    };
	/************************************************! OnClickAvatar !*****************************************************************************/
	public OnClickListener onClickAvatar = v -> {
        // Camera, storage read and storage write must all be granted before the image picker
        // opens.
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        boolean isPermissionsGranted = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(self, permission) != PackageManager.PERMISSION_GRANTED) {
                isPermissionsGranted = false;
            }
        }
        if (!isPermissionsGranted) {
            // On API levels below 23, a missing permission makes this tap do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The system request is shown again only when a rationale is due for all three
                // permissions. Otherwise, including the first tap ever, when no rationale is due
                // yet, the dialog sends the user to settings.
                if (shouldShowRequestPermissionRationale(permissions[0]) &&
                        shouldShowRequestPermissionRationale(permissions[1]) &&
                        shouldShowRequestPermissionRationale(permissions[2])) {
                    ActivityCompat.requestPermissions(self, permissions, 1);
                } else {
                    requestForPermissionDialog(requestForPermissionAction);
                }
            }
        } else {
            // Drops the previous crop and crop view so that onActivityResult starts from a fresh
            // bitmap.
            cropped = null;
            mCropView = null;
            self.selectImage();
        }
    };



	/************************************************! OnClickAnimation !*****************************************************************************/
	public OnClickListener onClickAnimation = view -> {

        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Any missing permission triggers one request for all three and ends this tap. The user
        // must tap again once the permissions are granted.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(self, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(self,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }
        open_animation = 0;
        self.openActivity(self, CameraActivity.class);
    };
	
	
	public OnClickListener onClickRemoveAnimation = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resets the view to the default image at once, before the removal request runs.
			animation.setImageResource(R.drawable.default_avatar);
			try {
				new HttpHelpers.removeAnimation().execute();
				if(jsonuser.getString("animation_file_name").equals("null")){
					findViewById(R.id.remove_animation).setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Whatever the request's result, the tap hint comes back and the remove button is
			// hidden.
			findViewById(R.id.animation_tap_to_change).setVisibility(View.VISIBLE);
			findViewById(R.id.remove_animation).setVisibility(View.GONE);
		}
	};
	
	/************************************************! OnClickDone !*****************************************************************************/
	public OnClickListener onClickDone = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Takes the square selection from the crop view, passes it with 500 to the base resize
			// helper, and shows it as the avatar right away.
			cropped = self.getResizedBitmap(mCropView.getCroppedImage(),500);
			((ImageView) findViewById(R.id.img_avatar)).setImageBitmap(cropped);

			// Only from the crop state does it return to the form and start the upload. In any
			// other state the preview changes but nothing is sent.
			if(open_crop == 1){
				open_crop = 0;
				((ScrollView) findViewById(R.id.layout_register)).bringToFront();
				layout_header.removeAllViews();
				self.handleHeader(R.layout.layout_header_my_profile);
				findViewById(R.id.my_profile_preview_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
				findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
				// UpdateInformationAvatar reads cropped, so it has to start after the assignment
				// above.
				new UpdateInformationAvatar().execute();
				findViewById(R.id.upfors_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.interest_btn).setVisibility(View.VISIBLE);
			}
		}
	};



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri selectedImage = null;

		// Any successful result replaces the header with the crop header, before the request code
		// is checked.
		if(resultCode == Activity.RESULT_OK){
			layout_header.removeAllViews();
			super.handleHeader(R.layout.layout_header_crop_image);
		}
		/*
		 * Select Avatar
		 */
		if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK  && null != data && null != data.getData()) {
			selectedImage = data.getData();
			try {
				cropped = MediaStore.Images.Media.getBitmap(getContentResolver(),selectedImage);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(requestCode == IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
			// A camera capture is read back from imageUri rather than from the returned intent.
			selectedImage = imageUri;
			try {
				cropped = MediaStore.Images.Media.getBitmap(getContentResolver(),selectedImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Bitmap loading failures above are only logged, and they leave cropped null, which skips
		// the whole crop step.
		if (resultCode == Activity.RESULT_OK && cropped != null){
			cropped = getResizedBitmapOriginal(cropped);
			cropped = cropCenterBitmap(cropped);
			
			// A camera file keeps its orientation in EXIF data, read from the file path. A gallery
			// item uses the MediaStore ORIENTATION column, given in degrees.
			if(requestCode == IMAGE_CAPTURE)
				cropped = ExifUtils.rotateBitmap(selectedImage.getPath(), cropped);
			else {
				 String[] filePathColumn = { MediaStore.Images.Media.ORIENTATION };
				 Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
				 // Stays 0 when the query returns no row; a rotation of 0 degrees leaves the
				 // bitmap as loaded.
				 int orientation = 0;
				 if (cursor != null && cursor.moveToFirst()) {
					 orientation = cursor.getInt(cursor.getColumnIndex(filePathColumn[0]));
				 }
				 Matrix matrix = new Matrix();
				 matrix.postRotate(orientation);

				cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
			}
			// Enters the crop state that onClickDone and onBackPressed test.
			open_crop = 1;
			crop_image.bringToFront();
			getLayoutInflater().inflate(R.layout.activity_crop_image, crop_image);
			mCropView = (CropImageView) findViewById(R.id.cropImageView);
			// Setting the height to the screen width, with a 1:1 aspect ratio, gives a square crop
			// area as wide as the screen.
			mCropView.getLayoutParams().height = self.getWidthScreen();
			mCropView.setAspectRatio(1, 1);
			mCropView.setImageBitmap(cropped);
			// Done is wired to the crop view just inflated.
			findViewById(R.id.crop_image_done).setOnClickListener(onClickDone);

			((CustomFontTextView) findViewById(R.id.page_title)).setText(R.string.title_activity_my_profile);
		}
	}

	/************************************************! OnClickSaveInterest !*****************************************************************************/	
	public void onClickSaveInterest(View v){
		// The picker is closed before saving, so the form is back even if the save throws.
		closeInterest();
		try {
			Collections.sort(mAdapter.checked);
			JSONArray fields = new JSONArray("[\"interests\"]");
			// Produces the same ",id,id," form that onCreate parses. Example: checked [7, 1, 4] is
			// sorted to [1, 4, 7] and saved as ",1,4,7,"; an empty list saves ",,".
			JSONArray values = new JSONArray("[\","+TextUtils.join(",", mAdapter.checked)+",\"]");
			new User().updateUserFields(fields, values);
            arr_messages.add("Interests has been updated!");
            showAlert();
		} catch (Exception e) {}

	}

	/************************************************! OnClickSaveUpfors !*****************************************************************************/	
	public void onClickSaveUpfors(View v){
		closeUpfors();
		try {
			// Same sorting and format as onClickSaveInterest, for the upfors ids.
			Collections.sort(mAdapter_upfors.checked);
			JSONArray fields = new JSONArray("[\"upfors\"]");
			JSONArray values = new JSONArray("[\","+TextUtils.join(",", mAdapter_upfors.checked)+",\"]");
			new User().updateUserFields(fields, values);
            arr_messages.add("I am up for has been updated!");
            showAlert();
		} catch (Exception e) {}

	}
	/************************************************! CloseInterest !*****************************************************************************/	
	public void closeInterest(){
		// Returns to the form state; identical to closeUpfors except for which picker is hidden.
		open_crop = 0;
		findViewById(R.id.layout_register_interest).setVisibility(View.GONE);
		layout_header.removeAllViews();
		self.handleHeader(R.layout.layout_header_my_profile);	
		findViewById(R.id.my_profile_preview_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
		findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
	}

	/************************************************! CloseUpfors !*****************************************************************************/	
	public void closeUpfors(){
		open_crop = 0;
		findViewById(R.id.layout_my_profile_upfors).setVisibility(View.GONE);
		layout_header.removeAllViews();
		self.handleHeader(R.layout.layout_header_my_profile);	
		findViewById(R.id.my_profile_preview_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.select_interest_btn).setVisibility(View.GONE);
		findViewById(R.id.select_upfors_btn).setVisibility(View.GONE);
	}
	/********************************* PressBackButton *************************************/
	@Override
	public void onBackPressed() {
		// Back closes the top panel first and leaves the screen only from the form. From the crop
		// view it returns to the form without uploading, and cropped keeps the straightened image.
		if (open_crop == 1) {
			open_crop = 0;
			layout_register = (ScrollView) findViewById(R.id.layout_register);
			layout_register.bringToFront();
			layout_header.removeAllViews();
			super.setHeaderTitle(R.string.title_activity_my_profile);
		}else if (open_animation == 1){
			open_animation = 0;
		}else if(open_crop == 2){
			closeInterest();
		}else if(open_crop == 3){
			closeUpfors();
		} else {
			super.onBackPressed();
		}
	}


	/********************************* UpdateInformationAnimation *************************************/
	public class UpdateInformationAnimation extends AsyncTask<Void, Void, JSONObject>{
		private ProgressDialog dialog;
		JSONObject jsonObj = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog ignores back and cannot be cancelled, so it stays up until onPostExecute.
			dialog = new ProgressCircleDialog(self,R.style.TransparentProgressDialog,getString(R.string.uploading_animation)){
				public void onBackPressed() {}
			};
			dialog.setCancelable(false);
			dialog.show();
            arr_messages.add(getString(R.string.uploading_animation));
            showAlertNoRemove();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				GregorianCalendar cal = new GregorianCalendar();
				// getRawOffset is in milliseconds and leaves out daylight saving. Converting to
				// hours truncates, so UTC+5:30 (19,800,000 ms) is sent as 5.
				int offset = cal.getTimeZone().getRawOffset();
				jsonObj = RequestTask.UpdateInformationAnimation(self,jsonuser, list_images, TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));
			} catch (Exception e) {}		
			// Any exception in the request leaves jsonObj null.
			return jsonObj;    			
		}//doInBackground

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			// Results are handled only while the dialog is still showing. A null result throws at
			// getInt, and that exception is only logged.
			if (dialog != null && dialog.isShowing()) {		
				dialog.dismiss();		
				try {
					// 200 and 201 count as success. stringValue holds the new animation file
					// reference: it is displayed, and it is saved through PrefUtils when
					// user.updateUser returns true.
					if(jsonObj.getInt("statusCode") == 200 || jsonObj.getInt("statusCode") == 201){
						new ImageGifDownloader(animation).execute(jsonObj.getString("stringValue"));
						if(user.updateUser("animation_file_name", jsonObj.getString("stringValue"))){
							PrefUtils.setCurrentUser(user, self);
						}
                        arr_messages.add(getString(R.string.animation_uploaded_successfully));
						findViewById(R.id.remove_animation).setVisibility(View.VISIBLE);
                        showAlert();
					}else if(jsonObj.has("error") && jsonObj.getString("error").length() > 0){
                        arr_messages.add(jsonObj.getString("error"));
                        showAlert();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}//UpdateInformationAnimation

	/********************************* UpdateInformationAvatar *************************************/
	public class UpdateInformationAvatar extends AsyncTask<Void, Void, JSONObject>{
		private ProgressDialog dialog;
		JSONObject jsonObj = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Same dialog setup as the animation upload: back is ignored and the dialog cannot be
			// cancelled.
			dialog = new ProgressCircleDialog(self,R.style.TransparentProgressDialog,getString(R.string.uploading_avatar)){
				public void onBackPressed() {}
			};
			dialog.setCancelable(false);
			dialog.show();
            arr_messages.add(getString(R.string.uploading_avatar));
            showAlertNoRemove();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				GregorianCalendar cal = new GregorianCalendar();
				// Same offset-to-hours conversion as the animation upload.
				int offset = cal.getTimeZone().getRawOffset();
				// Uploads cropped as set by onClickDone.
				jsonObj = RequestTask.UpdateInformationAvatar(self,jsonuser, cropped,TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));
			} catch (Exception e) {}		
			return jsonObj;    			
		}//doInBackground

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			super.onPostExecute(jsonObj);
			if (dialog != null && dialog.isShowing()) {		
				dialog.dismiss();		
				try {
					// On success the new file reference is stored and persisted. The avatar is not
					// downloaded again because cropped is already on screen.
					if(jsonObj.getInt("statusCode") == 200 || jsonObj.getInt("statusCode") == 201){
						if(user.updateUser("avatar_file_name", jsonObj.getString("stringValue"))){
							PrefUtils.setCurrentUser(user, self);
						}
                        arr_messages.add(getString(R.string.avatar_uploaded_successfully));
                        showAlert();
					}else if(jsonObj.has("error") && jsonObj.getString("error").length() > 0){
                        arr_messages.add(jsonObj.getString("error"));
                        showAlert();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}//UpdateInformationAvatar
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The dialog is
	 * built on AbstractActivity.gif_self, not on this.
	 */
	public void requestForPermissionDialog(DialogInterface.OnClickListener requestForPermissionAction){
        AlertDialog.Builder ad = new AlertDialog.Builder(AbstractActivity.gif_self);
        ad.setMessage("You need to allow Kakis to access your Camera - Storage Permissions");
        ad.setNegativeButton("Cancel", requestForPermissionAction);
        ad.setPositiveButton("OK",requestForPermissionAction);
        ad.show();
    }
	
	public void onClickPreview(View v){
		try {
			// Opens the profile preview from jsonuser, so choices saved on this screen are not
			// reflected in it.
			ClickFunction.executeUserDetailForProfile(AbstractActivity.gif_self, jsonuser, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by all instances; onResume uploads it only when it holds exactly five bitmaps.
	 */
	public static List<Bitmap> list_images = new ArrayList<>();
}
