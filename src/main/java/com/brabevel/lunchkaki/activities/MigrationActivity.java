/*
 * Collects a user's profile choices and then rebuilds the user's local data through a chain of
 * server requests, reporting progress as it goes. onCreate reads the cached user JSON into
 * jsonuser and picks an entry mode: start the migration at once, show only the industry step, show
 * only the up-for step, or, when display_name equals the registration marker string, show the full
 * form. The form steps are tracked in currentView, and checkAccount, the enable helpers and
 * onBackPressed read and move it. onClickSave or a pending migration calls runMigration, where
 * GetMigration fetches one named step and postParams stores its rows and starts the next step,
 * sharing currentMigration, percent and json_ids, so steps must run one at a time. Once the
 * collected user ids are used up, callMigrationUser either returns home or calls saveUser, and
 * CheckRegister sends the profile.
 */
package com.brabevel.lunchkaki.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.RegisterAdapter;
import com.brabevel.lunchkaki.adapter.SpinnerV3Adapter;
import com.brabevel.lunchkaki.adapter.UpforsAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.CustomFontEditText;
import com.brabevel.lunchkaki.helpers.ExifUtils;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperGridview;
import com.brabevel.lunchkaki.models.Blocks;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationActivity extends AbstractActivity {

    /**
     * Interest grid adapter; its checked list holds the tapped grid positions, and the interest
     * step needs at least five of them before Done is enabled.
     */
    private RegisterAdapter mAdapter;
    /**
     * Up-for grid adapter; its checked list holds tapped positions, and one is enough to move on
     * from the up-for step.
     */
    private UpforsAdapter mAdapter_upfors;
    private SuperGridview mList;
    private SuperGridview mList_upfors;
    private DatePickerDialog birthdateDialog;
    /**
     * Turns the picked date into day, short English month name and four-digit year; Locale.US
     * keeps the month name the same whatever the device language is.
     */
    private SimpleDateFormat dateFormatter;
    private CropImageView mCropView;
    private ProgressBar mProgressBar;

    private EditText birthdatetxt;
    private EditText display_name;
    private Spinner industry;

    /**
     * Form step shown: 1 is the industry and profile step, 2 is up-fors, 3 is interests and 4
     * means the migration is running; Back and the button checks branch on it.
     */
    private int currentView = 1;

    private LinearLayout layout_header;

    /**
     * Running progress total on a 0 to 100 scale, raised only through getPercent and shown on the
     * progress bar.
     */
    private int percent = 0;
    /**
     * Name of the step whose request is in flight; GetMigration sets it, and postParams and the
     * save methods read it to choose a handler and decide whether to clear a table first.
     */
    private String currentMigration;

    /**
     * Step names are sent as the request path and used as case labels in postParams; as final
     * fields with constant initializers they are constant expressions, which switch labels
     * require.
     */
    private final String receive_requests = "receive_requests";
    private final String send_requests = "send_requests";
    private final String receive_perkies = "receive_perkies";
    private final String send_perkies = "send_perkies";
    private final String chats = "chats";
    private final String chats_group = "chats_group";
    private final String blocks = "blocks";
    private final String users_info = "users_info";

    /**
     * Used as a set of user ids gathered from every saved row, with each id as both key and value
     * so repeats collapse; getIds drains it in batches for users_info.
     */
    private JSONObject json_ids;
    /**
     * 1 while the crop panel is showing; onClickDone and onBackPressed reset it to 0 when they
     * return to the form.
     */
    private int open_crop = 0;
    /**
     * Largest number of ids sent in one users_info request; it also scales percent_of_user when
     * there are more ids than progress points left.
     */
    private int limit_get_id = 50;
    /**
     * Progress points added for each users_info batch, worked out once when the blocks step
     * finishes.
     */
    private int percent_of_user = 0;
    static TextView percent_txt;
    private TextView status_txt;

    /**
     * The cached user profile parsed in onCreate; every check of display_name against the
     * registration marker reads it.
     */
    private JSONObject jsonuser;
    /**
     * 1 when the screen opened on the up-for step alone for a profile that already has an
     * industry; this changes how Done, Back and saving behave.
     */
    private int is_upfors = 0;
    // Set when a migration step fails; the chain has stopped and Back may leave the screen.
    private boolean migration_stopped = false;
    CustomFontEditText input;
    TextView output;

    /**
     * Wires the form widgets, the birth-date dialog and the two pick grids, then chooses the entry
     * mode from the cached profile before setting up the progress bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_no_bottom);
        super.handleBody(R.layout.activity_migration);
        ActivityHistoryManager.addNewActivity(this);
        super.handleHeader(R.layout.layout_header_migration);
        layout_header = (LinearLayout) findViewById(R.id.linearlayout_header);

        industry = (Spinner) findViewById(R.id.spinner_industry);

        List<String> indus_data = Constants.register_industry_data;

        final SpinnerV3Adapter adapter = new SpinnerV3Adapter(this, android.R.layout.simple_spinner_item, indus_data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        industry.setAdapter(adapter);
        // Starts the spinner on its last entry; checkDropDown and checkAccount treat the entry
        // reading "Industry" as no choice made.
        industry.setSelection(indus_data.size() - 1);
        industry.setOnItemSelectedListener(checkSpinner);

        dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        birthdatetxt = (EditText) findViewById(R.id.birth_date);
        // TYPE_NULL keeps the keyboard from opening, so the field is filled only through the date
        // dialog.
        birthdatetxt.setInputType(InputType.TYPE_NULL);
        birthdatetxt.setOnClickListener(onClickBirthDate);

        Calendar newCalendar = Calendar.getInstance();
        // Goes back 18 years and one day; Calendar is lenient, so on the first of a month day 0
        // rolls back to the last day of the month before.
        newCalendar.set(newCalendar.get(Calendar.YEAR) - 18, newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH) - 1);
        birthdateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                birthdatetxt.setText(dateFormatter.format(newDate.getTime()));
                // Runs after the text is written so the check sees the new birth date.
                checkDropDown();
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // The same moment caps the picker, so the latest birth date that can be picked is one day
        // short of 18 years ago.
        birthdateDialog.getDatePicker().setMaxDate(newCalendar.getTimeInMillis());

        input = (CustomFontEditText) findViewById(R.id.about_me);
        output = (TextView) findViewById(R.id.about_me_counter);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length out of 160 on every change, for example "12 / 160"
                // after twelve characters.
                output.setText(s.toString().length() + " / 160");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View avartar = findViewById(R.id.img_avatar);
        avartar.setOnClickListener(onClickAvatar);

        View avartar_image_only = findViewById(R.id.img_avatar_image_only);
        avartar_image_only.setOnClickListener(onClickAvatar);

        CircularImageView mCircularImageView = (CircularImageView) findViewById(R.id.img_avatar);
        float scale = getResources().getDisplayMetrics().density;
        mCircularImageView.setBorderColor(getResources().getColor(R.color.bg_tab));
        // The avatar itself gets no border, while the mask drawn over it gets a 5 dp border at 40%
        // alpha.
        mCircularImageView.setBorderWidth(Math.round(0 * scale));

        CircularImageView mCircularImageView_mask = (CircularImageView) findViewById(R.id.img_avatar_mask);
        mCircularImageView_mask.setBorderColor(getResources().getColor(R.color.bg_tab));
        mCircularImageView_mask.setBorderWidth(Math.round(5 * scale));
        mCircularImageView_mask.setAlpha(0.4f);

        ArrayList<Integer> upfors = Constants.upfors_image;
        ArrayList<Integer> checked_upfors = new ArrayList<>();
        mAdapter_upfors = new UpforsAdapter(MigrationActivity.this, upfors, checked_upfors);

        mList_upfors = (SuperGridview) findViewById(R.id.list_upfors);
        mList_upfors.setAdapter(mAdapter_upfors);
        mList_upfors.setEnabled(false);

        mList_upfors.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Toggles the tapped position; remove(int) removes by index, not by value, so the
                // position is first looked up with indexOf.
                if(!mAdapter_upfors.checked.contains(position)){
                    mAdapter_upfors.checked.add(position);
                } else {
                    int ap = mAdapter_upfors.checked.indexOf(position);
                    if(ap >= 0){
                        mAdapter_upfors.checked.remove(ap);
                    }
                }

                // enableNext hides sign_up_button again right after it is shown here, so in the
                // normal flow only Next stays; in up-for-only mode enableDone below shows it back.
                if(mAdapter_upfors.checked.size() >= 1) {
                    findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.picker_txt).setVisibility(View.GONE);
                    enableNext(true);
                } else {
                    enableNext(false);
                }

                // In up-for-only mode this step is the last one, so Done follows the pick count
                // rather than Next.
                if(is_upfors == 1){
                    if(mAdapter_upfors.checked.size() >= 1) {
                        enableDone(true);
                    }else {
                        findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
                        enableDone(false);
                    }
                }

                mAdapter_upfors.notifyDataSetChanged();
            }
        });

        ArrayList<Integer> images = Constants.interest_image;
        ArrayList<Integer> checked = new ArrayList<>();
        mAdapter = new RegisterAdapter(MigrationActivity.this, images, checked);

        mList = (SuperGridview) findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        mList.setEnabled(false);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Same toggle as the up-for grid: add the position when absent, otherwise remove
                // it by its index.
                if(!mAdapter.checked.contains(position)){
                    mAdapter.checked.add(position);
                } else {
                    int ap = mAdapter.checked.indexOf(position);
                    if(ap >= 0){
                        mAdapter.checked.remove(ap);
                    }
                }

                // Five interests unlock Done; below that the hint counts down, for example three
                // picks show "Pick 2".
                if(mAdapter.checked.size() >= 5) {
                    findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.picker_txt).setVisibility(View.GONE);
                    enableNext(false);
                    enableDone(true);
                }else {
                    findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
                    findViewById(R.id.sign_up_button).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.picker_txt)).
                            setText("Pick " + (5 - mAdapter.checked.size()));
                    enableDone(false);
                }

                mAdapter.notifyDataSetChanged();
            }
        });

        display_name = (EditText) findViewById(R.id.display_name);
        // Each change to the display name reruns checkAccount, which refreshes both Next buttons
        // and the clear-text button.
        display_name.addTextChangedListener(checkEdittext);

        try {
            // Parses the cached user record; the entry mode below depends on its display_name and
            // industry fields.
            jsonuser = new JSONObject(user.myself);

            status_txt = (TextView)findViewById(R.id.status_txt);
            percent_txt = (TextView)findViewById(R.id.percent_txt);

            json_ids = new JSONObject();

            //if a migration is pending and the user already has a display name, run it
            if(self.checkMigration() && !jsonuser.getString("display_name").
                    equals("NewUserRegistration123#")){
                // A pending migration for a profile that already has a name skips the form and
                // starts the request chain.
                runMigration();
            }else {
                // Profiles that already have a name get a shortened form; those with the
                // registration marker name get the full form.
                if(!jsonuser.getString("display_name").
                        equals("NewUserRegistration123#")){
                    //No industry yet: show only the industry step
                    if (jsonuser.getString("industry").equals("")) {
                        // With no industry stored, only the industry section is shown, and its
                        // Next stays disabled until a real industry is picked.
                        disableAvatar();
                    } else {
                        // The profile has an industry, so the screen jumps straight to the up-for
                        // grid with Done as the only button.
                        findViewById(R.id.layout_after_industry).setVisibility(View.GONE);
                        findViewById(R.id.layout_before_industry).setVisibility(View.GONE);
                        findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_register_upfors).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.next_button_upfors)).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.next_button)).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.sign_up_button)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.page_title)).setText("I am up for");
                        // Starts at step 2 with is_upfors set, so Back, checkAccount and
                        // onClickSave treat this as the final step.
                        currentView = 2;
                        is_upfors = 1;
                        if(mAdapter_upfors.checked.size() > 0){
                            enableDone(true);
                        }else {
                            enableDone(false);
                        }
                    }
                }else {
                    ((TextView) findViewById(R.id.page_title)).setText("Update Information");
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setProgress(0);
        // The maximum matches the 0 to 100 scale that getPercent adds to.
        mProgressBar.setMax(100);
    }

    /**
     * Hides every profile zone except the industry section and turns off its Next button;
     * checkAccount turns it back on once an industry is chosen.
     */
    public void disableAvatar(){
        findViewById(R.id.layout_after_industry).setVisibility(View.GONE);
        findViewById(R.id.avatar_zone).setVisibility(View.GONE);
        findViewById(R.id.birthday_zone).setVisibility(View.GONE);
        findViewById(R.id.gender_zone).setVisibility(View.GONE);
        findViewById(R.id.text_zone).setVisibility(View.GONE);
        findViewById(R.id.layout_before_industry).setVisibility(View.VISIBLE);
        enableNextUpFor(false);
    }

    /**
     * Recomputes the enabled state of Next, Next-to-up-fors and Done, and returns whether the
     * current step is complete. Both Next buttons are switched off first and only the one that
     * fits is switched back on. A named profile needs only a real industry; a new one needs a
     * birth date and industry from checkDropDown, then a non-empty display name. Any exception
     * counts as incomplete.
     */
    public boolean checkAccount(){
        try {
            enableNextUpFor(false);
            enableNext(false);
            if(is_upfors == 1){
                ((TextView)findViewById(R.id.sign_up_button)).setVisibility(View.VISIBLE);
            }

            // Named profiles skip the birth date and display name checks, because only the
            // industry picker is shown to them.
            if (!jsonuser.getString("display_name").
                    equals("NewUserRegistration123#")) {
                if(((Spinner) findViewById(R.id.spinner_industry)).
                        getSelectedItem().toString().equals("Industry")){
                    return false;
                } else {
                    enableNextUpFor(true);
                    return true;
                }
            }

            if(!checkDropDown()) return false;

            // At step 2 a valid form unlocks Next to the interests; at step 1 it unlocks Next to
            // the up-fors.
            if (checkDisplayName()) {
                if(currentView == 2){
                    enableNext(true);
                }else if(currentView == 1){
                    enableNextUpFor(true);
                }
                return true;
            } else {
                // The clear button is shown only when the name field holds text.
                if(display_name.getText().toString().length() < 1) {
                    findViewById(R.id.close_display_name).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.close_display_name).setVisibility(View.VISIBLE);
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the display name is not empty; the blank-name error is shown only while
     * the name field has focus, so it stays quiet for fields the user has not reached yet.
     */
    public boolean checkDisplayName(){
        String name = display_name.getText().toString();
        TextView errorDisplayName = (TextView) findViewById(R.id.error_display_name);
        if(name.length() < 1) {
            if(self.getCurrentFocus().getId() == R.id.display_name){
                errorDisplayName.setVisibility(View.VISIBLE);
                errorDisplayName.setText(self.getResources().getString(R.string.display_name_not_blank));
            }
            return false;
        } else {
            errorDisplayName.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Clearing the text fires checkEdittext, so checkAccount runs again and hides this clear
     * button.
     */
    public void onClickCloseDisplayName(View v){
        display_name.setText("");
    }

    /**
     * Shared watcher for the display-name field; only the on-change callback does any work.
     */
    public TextWatcher checkEdittext = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            checkAccount();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Takes the crop region, passes it and 500 to getResizedBitmap, and shows the result as the
     * avatar. When the crop panel is open it then goes back to the form, restores the normal
     * header and title, hides the avatar mask and rechecks the buttons.
     */
    public View.OnClickListener onClickDone = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            cropped = self.getResizedBitmap(mCropView.getCroppedImage(), 500);
            ((ImageView) findViewById(R.id.img_avatar)).setImageBitmap(cropped);

            if(open_crop == 1) {
                open_crop = 0;
                LinearLayout mFrameLayout = (LinearLayout) findViewById(R.id.layout_register);
                setHiddenParent();
                mFrameLayout.setVisibility(View.VISIBLE);

                layout_header.removeAllViews();
                self.handleHeader(R.layout.layout_header_migration);

                try {
                    if(jsonuser.getString("display_name").
                            equals("NewUserRegistration123#")){
                        ((TextView) findViewById(R.id.page_title)).setText("Update Information");
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                findViewById(R.id.avatar_mask).setVisibility(View.GONE);
                checkAccount();
            }
        }
    };

    /**
     * Opens the birth-date dialog only for clicks that come from the birth-date field.
     */
    public View.OnClickListener onClickBirthDate = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == birthdatetxt) {
                birthdateDialog.show();
            }
        }
    };

    /**
     * Opens the image picker only when camera and both storage permissions are granted; the first
     * missing one asks for all three with request code 1 and returns, so the user has to tap again
     * after granting them.
     */
    public View.OnClickListener onClickAvatar = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] PERMISSIONS = {android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for(String permission : PERMISSIONS){
                if(ActivityCompat.checkSelfPermission(self,permission) != PackageManager.PERMISSION_GRANTED){
                    //Open System Permission Alert
                    ActivityCompat.requestPermissions(self,new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
            }
            // Clears the old bitmap and crop view first, so a cancelled or unreadable pick cannot
            // reopen the crop panel with the earlier photo.
            cropped = null;
            mCropView = null;
            self.selectImage();
        }
    };

    /**
     * Any spinner choice reruns checkAccount so the Next buttons follow the industry.
     */
    public AdapterView.OnItemSelectedListener checkSpinner = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            checkAccount();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Holds the decoded photo during cropping, then the final avatar; saveUser sends it for new
     * registrations.
     */
    private Bitmap cropped = null;

    /**
     * Loads the picked or captured photo, cuts it down and straightens it, then opens a square
     * crop panel in place of the form. Request code 1 reads the photo from the returned content
     * uri and code 2 reads it from imageUri. The crop panel opens only when the result is OK and a
     * bitmap was decoded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final LinearLayout mFrameLayout = (LinearLayout) findViewById(R.id.crop_image);
        Uri selectedUri = null;

        // Any successful result switches to the crop header, even before the image is known to
        // decode.
        if (resultCode == Activity.RESULT_OK) {
            layout_header.removeAllViews();
            super.handleHeader(R.layout.layout_header_crop_image);

            try {
                if(jsonuser.getString("display_name").
                        equals("NewUserRegistration123#")){
                    ((TextView) findViewById(R.id.page_title)).setText("Update Information");
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // 1: image returned as a content uri, 2: image written to imageUri
        if (requestCode == 1  && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            selectedUri = uri;
            try {
                cropped = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(requestCode == 2 && resultCode == Activity.RESULT_OK){
            Uri uri = imageUri;
            selectedUri = uri;
            try {
                cropped = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // cropped is reset in onClickAvatar, so a failed decode leaves it null and the crop panel
        // stays closed.
        if(resultCode == Activity.RESULT_OK && cropped != null) {
            cropped = getResizedBitmapOriginal(cropped);
            cropped = cropCenterBitmap(cropped);

            // The camera result is rotated from the photo file at imageUri's path; a gallery
            // result uses the media store orientation column instead.
            if(requestCode == 2){
                cropped = ExifUtils.rotateBitmap(selectedUri.getPath(), cropped);
            } else {
                Matrix matrix = new Matrix();
                String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor c = this.managedQuery(selectedUri, projection, null, null, null);
                int rotation = 0;
                // With no matching row the rotation stays 0, so the bitmap is copied without
                // turning.
                if (c != null && c.moveToFirst()) rotation = c.getInt(c.getColumnIndex(projection[0]));
                matrix.postRotate(rotation);
                cropped = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
            }
            LayoutInflater mInflate = getLayoutInflater();
            // Adds the crop layout into the crop_image container; the crop view and its done
            // button are looked up only after this.
            mInflate.inflate(R.layout.activity_crop_image, mFrameLayout);
            mCropView = (CropImageView) findViewById(R.id.cropImageView);
            // Sets the height to the screen width, and with the 1:1 ratio the crop area is a
            // square the width of the screen.
            mCropView.getLayoutParams().height = self.getWidthScreen();
            mCropView.setAspectRatio(1, 1);
            mCropView.setImageBitmap(cropped);
            findViewById(R.id.crop_image_done).setOnClickListener(onClickDone);
            // Marks the crop panel as open so Done and Back know to return to the form.
            open_crop = 1;
            setHiddenParent();
            mFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the form container and the crop container; callers then show the one they want.
     */
    public void setHiddenParent(){
        findViewById(R.id.layout_register).setVisibility(View.GONE);
        findViewById(R.id.crop_image).setVisibility(View.GONE);
    }

    /**
     * True only when a birth date has been picked and the spinner is on something other than
     * "Industry"; the display name is checked separately.
     */
    public boolean checkDropDown(){
        EditText dob = (EditText) findViewById(R.id.birth_date);
        if(dob.getText().toString().length() == 0){
            return false;
        } else {
            String industry_name = ((Spinner) findViewById(R.id.spinner_industry)).
                    getSelectedItem().toString();
            if(industry_name.equals("Industry")){
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Both branches hide sign_up_button; only the clickability and colour of Next change, with
     * border_form marking it as disabled.
     */
    public void enableNext(boolean b){
        if(b) {
            findViewById(R.id.sign_up_button).setVisibility(View.GONE);
            findViewById(R.id.next_button).setClickable(true);
            ((TextView) findViewById(R.id.next_button)).setTextColor(self.getResources().getColor(R.color.black));
        } else {
            findViewById(R.id.sign_up_button).setVisibility(View.GONE);
            findViewById(R.id.next_button).setClickable(false);
            ((TextView) findViewById(R.id.next_button)).setTextColor(self.getResources().getColor(R.color.border_form));
        }
    }

    /**
     * Turns the Next-to-up-fors button on or off the same way, by clickability and black or
     * border_form text.
     */
    public void enableNextUpFor(boolean b){
        if(b) {
            findViewById(R.id.next_button_upfors).setClickable(true);
            ((TextView) findViewById(R.id.next_button_upfors)).setTextColor(self.getResources().getColor(R.color.black));
        } else {
            findViewById(R.id.next_button_upfors).setClickable(false);
            ((TextView) findViewById(R.id.next_button_upfors)).setTextColor(self.getResources().getColor(R.color.border_form));
        }
    }

    /**
     * Enabling also makes Done visible; disabling greys it out and leaves its visibility alone.
     */
    public void enableDone(boolean b){
        if(b) {
            findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.sign_up_button)).setClickable(true);
            ((TextView) findViewById(R.id.sign_up_button)).setTextColor(self.getResources().getColor(R.color.black));
        } else {
            ((TextView)findViewById(R.id.sign_up_button)).setClickable(false);
            ((TextView) findViewById(R.id.sign_up_button)).setTextColor(self.getResources().getColor(R.color.border_form));
        }
    }

    /**
     * Hides all three step sections so the caller can show exactly one.
     */
    public void setHidden(){
        findViewById(R.id.layout_register_gender).setVisibility(View.GONE);
        findViewById(R.id.layout_register_interest).setVisibility(View.GONE);
        findViewById(R.id.layout_register_upfors).setVisibility(View.GONE);
    }

    /**
     * For named profiles, writes the picks to the profile with updateUserFields, using parallel
     * key and value arrays. Lists are joined with a comma at each end, in tap order, for example
     * picks 5 then 2 give ",5,2,". New registrations send nothing here, because saveUser sends
     * their whole profile after the migration. The migration starts whether or not the update
     * succeeded.
     */
    public void onClickSave(View v){
        try {
            if(!jsonuser.getString("display_name").
                    equals("NewUserRegistration123#")){
                // An existing profile that has an industry (the up-for-only step) saves only
                // up-fors. Any other existing profile saves interests, up-fors and industry
                // together.
                if(is_upfors == 1){
                    // The up-for-only step shows neither interests nor industry, so only upfors is
                    // sent.
                    String checked_upfors = "," + TextUtils.join(",", mAdapter_upfors.checked) + ",";

                    JSONArray arrK1 = new JSONArray("[\"upfors\"]");
                    JSONArray arrV1 = new JSONArray("[\"" + checked_upfors + "\"]");
                    new User().updateUserFields(arrK1, arrV1);
                }else {
                    String checked = "," + TextUtils.join(",", mAdapter.checked) + ",";
                    String checked_upfors = "," + TextUtils.join(",", mAdapter_upfors.checked) + ",";
                    String industry_tmp = ((Spinner) findViewById(R.id.spinner_industry)).
                            getSelectedItem().toString();

                    JSONArray arrK1 = new JSONArray("[\"interests\", \"upfors\", \"industry\"]");
                    JSONArray arrV1 = new JSONArray("[\"" + checked + "\", \"" + checked_upfors + "\", \"" + industry_tmp + "\"]");
                    new User().updateUserFields(arrK1, arrV1);
                }
            }
        }catch (Exception e){

        }
        runMigration();
    }

    /**
     * Keeps the two gender radios exclusive: checking one clears the other, and unchecking one
     * checks the other.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_male:
                if (checked){
                    ((RadioButton) findViewById(R.id.radio_female)).setChecked(false);
                } else {
                    ((RadioButton) findViewById(R.id.radio_female)).setChecked(true);
                }
                break;
            case R.id.radio_female:
                if (checked) {
                    ((RadioButton) findViewById(R.id.radio_male)).setChecked(false);
                } else {
                    ((RadioButton) findViewById(R.id.radio_male)).setChecked(true);
                }
                break;
        }
    }

    /**
     * Lets the text labels act as the radios, selecting the matching one and clearing the other.
     */
    public void onTextViewClicked(View view) {
        // Check which radio button label was clicked
        switch(view.getId()) {
            case R.id.radio_male_text:
                if (!((RadioButton) findViewById(R.id.radio_male)).isChecked()) {
                    ((RadioButton) findViewById(R.id.radio_male)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radio_female)).setChecked(false);
                }
                break;
            case R.id.radio_female_text:
                if (!((RadioButton) findViewById(R.id.radio_female)).isChecked()) {
                    ((RadioButton) findViewById(R.id.radio_female)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radio_male)).setChecked(false);
                }
                break;
        }
    }

    /**
     * Switches to step 4, which stops Back from moving through the form. It hides the form, header
     * and buttons, shows the migration panel and starts the chain with receive_requests; each
     * later step is started from postParams.onPostExecute.
     */
    public void runMigration(){
        try {
            currentView = 4;

            setHidden();
            ((TextView) findViewById(R.id.page_title)).setText(self.getResources().getString(R.string.optimizing));

            findViewById(R.id.sign_up_button).setVisibility(View.GONE);
            layout_header.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.next_button)).setVisibility(View.GONE);
            findViewById(R.id.layout_register_migration).setVisibility(View.VISIBLE);

            GetMigration mGetMigration = new GetMigration();
            mGetMigration.execute(receive_requests);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Moves only from step 1 to the up-for step; if up-fors were picked earlier, Next is unlocked
     * at once.
     */
    public void onClickNextUpfors(View v) {
        closeKeyboard();
        setHidden();
        if (currentView == 1) {
            currentView = 2;

            findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_register_upfors).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.next_button_upfors)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.next_button)).setVisibility(View.VISIBLE);
            if(mAdapter_upfors.checked.size() >= 1) {
                findViewById(R.id.picker_txt).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.next_button)).setVisibility(View.VISIBLE);
                enableNext(true);
                enableDone(false);
            }
            ((TextView) findViewById(R.id.page_title)).setText("I am up for");
        }
    }

    /**
     * Moves only from step 2 to the interest step, showing Done if five interests are already
     * picked, or otherwise the count still needed.
     */
    public void onClickNext(View v) {
        closeKeyboard();
        setHidden();

        if(currentView == 2){
            currentView = 3;

            findViewById(R.id.layout_register_interest).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.next_button)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.next_button_upfors)).setVisibility(View.GONE);

            if(mAdapter.checked.size() >= 5) {
                findViewById(R.id.sign_up_button).setVisibility(View.VISIBLE);
                findViewById(R.id.picker_txt).setVisibility(View.GONE);
                enableDone(true);
            }else {
                findViewById(R.id.picker_txt).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_up_button).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.picker_txt)).
                        setText("Pick " + (5 - mAdapter.checked.size()));
                enableDone(false);
            }

            ((TextView) findViewById(R.id.page_title)).setText(self.getResources().
                    getString(R.string.tap_the_thimgs_you_like));
        }
    }

    /**
     * Adds number to the running total, moves the bar and returns the label; after the seven fixed
     * steps at 5 each it returns "35%".
     */
    public String getPercent(int number) {
        percent += number;
        mProgressBar.setProgress(percent);
        return percent + "%";
    }

    @Override
    public void onBackPressed() {
        // super is called only once a migration step has failed; otherwise Back never leaves this
        // screen, it only steps back through the form. The up-for-only entry and the running
        // migration screen do not move at all.
        if(migration_stopped) {
            super.onBackPressed();
        } else if(currentView != 4) {
            if(is_upfors != 1) {
                // With the crop panel open, Back closes it and returns to the form without
                // changing step.
                if (open_crop == 1) {
                    open_crop = 0;
                    LinearLayout mFrameLayout = (LinearLayout) findViewById(R.id.layout_register);
                    setHiddenParent();
                    mFrameLayout.setVisibility(View.VISIBLE);

                    layout_header.removeAllViews();
                    super.handleHeader(R.layout.layout_header_migration);
                } else {
                    layout_header.removeAllViews();
                    super.handleHeader(R.layout.layout_header_migration);
                    setHidden();

                    // Step 1 has nothing earlier, so it only shows the industry and profile
                    // section again.
                    if (currentView == 1) {
                        checkDropDown();
                        findViewById(R.id.layout_register_gender).setVisibility(View.VISIBLE);
                    } else if (currentView == 2) {
                        // Up-fors back to the industry step: the up-for Next button comes back and
                        // Next to interests is hidden.
                        currentView = 1;
                        findViewById(R.id.layout_register_gender).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.next_button)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.next_button_upfors)).setVisibility(View.VISIBLE);
                        findViewById(R.id.sign_up_button).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.page_title)).setText(self.getResources().
                                getString(R.string.select_industry));
                    } else if (currentView == 3) {
                        // Interests back to up-fors, with Next to interests shown again.
                        currentView = 2;

                        findViewById(R.id.layout_register_upfors).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.next_button)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.next_button_upfors)).setVisibility(View.GONE);
                        findViewById(R.id.sign_up_button).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.page_title)).setText("I am up for");
                    }
                }
            }
        }

        try {
            // Restores the title that a new registration sees on step 1, since handleHeader above
            // reloaded the header.
            if (currentView == 1) {
                if (jsonuser.getString("display_name").
                        equals("NewUserRegistration123#")) {
                    ((TextView) findViewById(R.id.page_title)).setText("Update Information");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Refreshes the buttons for whichever step is now shown.
        checkAccount();
    }

    /**
     * Fetches one migration step in the background and hands the rows to postParams on success.
     */
    public class GetMigration extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... strings) {
            // Recorded here so postParams, which runs after this task, knows which step the rows
            // belong to.
            currentMigration = strings[0];
            JSONObject json = null;
            try {
                String url = currentMigration;
                // users_info requests add the next batch of ids, for example
                // "users_info&user_ids=a,b,c"; getIds removes those ids, so each request uses up
                // one batch.
                if(currentMigration.equals(users_info)){
                    Log.e("Json_ids: ", json_ids.toString());
                    url += "&user_ids=" + getIds();
                }
                json = RequestTask.GetMigration(self, jsonuser, url);
            } catch (Exception e) {
                // A failed request gives null; json.getInt in onPostExecute then throws, and the
                // catch falls through to stopMigration.
                return null;
            }
            return json;
        }

        /**
         * Status 200 or 201 passes the parsed stringValue array to postParams; a server error
         * message is shown as it is; anything else ends with the retry message.
         */
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            try {
                if (json.getInt("statusCode") == 200
                        || json.getInt("statusCode") == 201) {
                    JSONArray jsonarray = new JSONArray(json
                            .getString("stringValue"));
                    new postParams().execute(jsonarray);
                    return;
                } else if (json.has("error")
                        && json.getString("error").length() > 0) {
                    // Queues the server's own error text for showAlert instead of the generic
                    // retry message.
                    arr_messages.add(json.getString("error"));
                    showAlert();
                    migration_stopped = true;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopMigration();
        }
    }

    /**
     * Ends a failed chain: the user is told and Back may leave the screen.
     */
    public void stopMigration(){
        arr_messages.add(self.getResources().getString(R.string.please_try_again));
        showAlert();
        migration_stopped = true;
    }

    /**
     * Stores a step's rows in the background and then starts the next step on the main thread.
     */
    public class postParams extends AsyncTask<JSONArray, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JSONArray... params) {
            JSONArray jsonarray = params[0];
            switch (currentMigration){
                // Each case returns its save method's result; false leads to stopMigration in
                // onPostExecute.
                case receive_requests:
                    return saveRequests(jsonarray);

                case receive_perkies:
                    return savePerkies(jsonarray);

                case chats:
                    return saveChats(jsonarray);

                // Group chats share saveChats; only the chats step clears the table, so group rows
                // are added after the direct ones.
                case chats_group:
                    return saveChats(jsonarray);

                case blocks:
                    return saveBlocks(jsonarray);

                case users_info:
                    return saveUsers(jsonarray);

                // Sent requests go to the same table; only receive_requests clears it, so both
                // directions stay.
                case send_requests:
                    return saveRequests(jsonarray);

                case send_perkies:
                    return savePerkies(jsonarray);
            }
            // An unknown step name counts as a failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                // Fixed step order: receive_requests, send_requests, receive_perkies,
                // send_perkies, chats, chats_group, blocks, then users_info repeated until every
                // collected id is fetched. A false result, or a failed request in GetMigration,
                // ends the chain through stopMigration.
                switch (currentMigration){
                    case receive_requests:
                        percent_txt.setText(getPercent(5));
                        GetMigration mGetMigration = new GetMigration();
                        mGetMigration.execute(send_requests);
                        break;

                    case send_requests:
                        percent_txt.setText(getPercent(5));
                        GetMigration mGetMigration2 = new GetMigration();
                        mGetMigration2.execute(receive_perkies);
                        break;

                    case receive_perkies:
                        percent_txt.setText(getPercent(5));
                        GetMigration mGetMigration3 = new GetMigration();
                        mGetMigration3.execute(send_perkies);
                        break;

                    case send_perkies:
                        percent_txt.setText(getPercent(5));
                        GetMigration mGetMigration4 = new GetMigration();
                        mGetMigration4.execute(chats);
                        break;

                    case chats:
                        percent_txt.setText(getPercent(5));
                        GetMigration mGetMigration5 = new GetMigration();
                        mGetMigration5.execute(chats_group);
                        break;

                    case chats_group:
                        percent_txt.setText(getPercent(5));
                        GetMigration mGetMigration6 = new GetMigration();
                        mGetMigration6.execute(blocks);
                        break;

                    case blocks:
                        percent_txt.setText(getPercent(5));
                        // Drops the empty-string id, so rows with an empty user_id add nothing to
                        // user_ids.
                        json_ids.remove("");

                        // The users table is cleared once here, and each users_info batch then
                        // adds to it through saveUsers.
                        Users users = new Users(self);
                        users.deleteAllUsers();

                        // Splits what is left of 100 across the id batches. After 35 points with
                        // 130 ids, 65/130 is 0, so each batch of 50 gets 65*50/130 = 25; with 13
                        // ids each batch gets 65/13 = 5.
                        if(json_ids.length() > 0){
                            if(((100 - percent) / json_ids.length()) < 1){
                                percent_of_user = ((100 - percent) * limit_get_id) / json_ids.length();
                            } else {
                                percent_of_user = (100 - percent) / json_ids.length();
                            }
                        } else {
                            // With no ids, callMigrationUser finishes at once and adds the
                            // remaining points itself.
                            percent_of_user = 100 - percent;
                        }

                        callMigrationUser();
                        break;

                    case users_info:
                        // The status text changes only while progress is under 95.
                        if(percent < 95){
                            status_txt.setText(R.string.hang_on_there_gonna_be_done_soon);
                        }
                        // Batches stop adding once a step would reach 95; in the 130-id case the
                        // bar goes 60, 85, then stays until the final call sets 100.
                        if(percent + percent_of_user < 95){
                            percent_txt.setText(getPercent(percent_of_user));
                        }
                        // Either fetches the next batch or finishes the migration when json_ids is
                        // empty.
                        callMigrationUser();
                        break;

                    default:
                        break;
                }
            } else {
                stopMigration();
            }
        }
    }

    /**
     * Stores request rows and adds each row's user_id to json_ids. Only the receive_requests step
     * clears the table first, so send_requests rows are added to the received ones. Any exception
     * returns false, and rows saved before it stay stored.
     */
    public boolean saveRequests(JSONArray jsonarray){
        try {
            Requests requests = new Requests(self);
            if(currentMigration == receive_requests){
                requests.deleteAllRequests();
            }

            int len = jsonarray.length();
            for(int i = 0;i < len; i++) {
                JSONObject json = jsonarray.getJSONObject(i);
                requests = new Requests(self, json);
                requests.saveRequest();
                // The id is both key and value, so repeated ids take up one slot.
                json_ids.put(requests.request.getAsString("user_id"), requests.request.getAsString("user_id"));
            }

            Log.e(currentMigration, "" + requests.getAllRequests().length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same pattern for perkies: receive_perkies clears, send_perkies adds, and every user_id is
     * collected.
     */
    public boolean savePerkies(JSONArray jsonarray){
        try {
            Perkies perkies = new Perkies(self);
            if(currentMigration == receive_perkies){
                perkies.deleteAllPerkies();
            }

            int len = jsonarray.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = jsonarray.getJSONObject(i);

                perkies = new Perkies(self, json);
                perkies.savePerkie();
                json_ids.put(perkies.perkie.getAsString("user_id"), perkies.perkie.getAsString("user_id"));
            }
            Log.e(currentMigration, "" + perkies.getAllPerkies().length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores chat rows; the chats step clears the table and chats_group adds to it.
     */
    public boolean saveChats(JSONArray jsonarray) {
        try {
            Chats chats = new Chats(self);
            // The local chats hides the field of the same name, so this.chats is needed to reach
            // the step name.
            if(currentMigration == this.chats){
                chats.deleteAllChats();
            }

            int len = jsonarray.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = jsonarray.getJSONObject(i);

                chats = new Chats(self, json);
                chats.saveChat();
                json_ids.put(chats.chat.getAsString("user_id"), chats.chat.getAsString("user_id"));
            }
            Log.e(currentMigration, "" + chats.getAllChats().length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks have a single step, so the table is cleared every time before the rows are saved.
     */
    public boolean saveBlocks(JSONArray jsonarray) {
        try {
            Blocks blocks = new Blocks(self);
            blocks.deleteAllBlocks();

            int len = jsonarray.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = jsonarray.getJSONObject(i);
                blocks = new Blocks(self, json);
                blocks.saveBlock();
                json_ids.put(blocks.block.getAsString("user_id"), blocks.block.getAsString("user_id"));
            }
            Log.e(currentMigration, "" + blocks.getAllBlocks().length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores one users_info batch without clearing; the blocks step already emptied the table
     * before the first batch.
     */
    public boolean saveUsers(JSONArray jsonarray) {
        try {
            Users users = new Users(self);
            int len = jsonarray.length();

            for (int i = 0; i < len; i++) {
                JSONObject json = jsonarray.getJSONObject(i);
                users = new Users(self, json);
                users.saveUser();
            }
            Log.e(currentMigration, "" + users.getAllUsers().length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes up to limit_get_id ids from json_ids, removes them and returns them joined by commas;
     * 120 ids are sent as batches of 50, 50 and 20.
     */
    public String getIds(){
        Iterator<String> keysToCopyIterator = json_ids.keys();
        List<String> keysToCopyList = new ArrayList<>();
        int i = 0;
        while(keysToCopyIterator.hasNext() && i < limit_get_id) {
            String key = keysToCopyIterator.next();
            keysToCopyList.add(key);
            i++;
        }

        // Removal happens in a second pass, so the map does not change while its key iterator is
        // in use.
        for(i = 0;i < keysToCopyList.size();i++){
            json_ids.remove(keysToCopyList.get(i));
        }

        return TextUtils.join(",", keysToCopyList);
    }

    /**
     * Keeps fetching user batches while ids remain. When none remain it sets progress to 100,
     * marks the cached user as migrated and saves it, then either sends the profile through
     * saveUser, for a new registration or when checkMigration is false, or goes home.
     */
    public void callMigrationUser(){
        if(json_ids.length() > 0){
            GetMigration mGetMigration = new GetMigration();
            mGetMigration.execute(users_info);
        } else {
            try {
                percent_txt.setText(getPercent(100 - percent));
                // Stored before the profile is sent, so the migrated flag stays saved even if the
                // later request fails.
                user.migration = 1;
                PrefUtils.setCurrentUser(user, self);
                if(jsonuser.getString("display_name").
                        equals("NewUserRegistration123#") || !self.checkMigration()) {
                    saveUser();
                }else {
                    status_txt.setText(R.string.woohoo);
                    self.onBackHome();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Request body built by saveUser and read by CheckRegister on its background thread.
     */
    private JSONObject json_params = null;

    /**
     * Builds json_params from the form for a new registration, or from the cached profile for a
     * named one, adds the device and platform fields, then starts CheckRegister. CheckRegister
     * starts even if building stopped partway, and then sends whatever was filled in.
     */
    public void saveUser(){
        try{
            String gender = "";

            GregorianCalendar calendar = new GregorianCalendar();
            // Raw offset only, without daylight saving, in milliseconds.
            long milliDiff = calendar.getTimeZone().getRawOffset();

            json_params = new JSONObject();
            json_params.put("user_id", jsonuser.getString("user_id"));

            if(jsonuser.getString("display_name").
                    equals("NewUserRegistration123#")) {
                // Any state other than Female checked sends male, including when neither radio was
                // touched.
                if (((RadioButton) findViewById(R.id.radio_female)).isChecked())
                    gender = "Female";
                else gender = "Male";

                json_params.put("display_name", display_name.getText().toString());
                json_params.put("description", ((EditText) findViewById(R.id.about_me)).getText().toString());
                json_params.put("date_of_birth", ((EditText) findViewById(R.id.birth_date)).getText().toString());
                json_params.put("gender", gender.toLowerCase());
                json_params.put("industry", ((Spinner) findViewById(R.id.spinner_industry)).getSelectedItem().toString());
                json_params.put("avatar", cropped);
                // Sorting makes the joined lists independent of tap order: picks 7, 2 and 11 give
                // ",2,7,11,".
                Collections.sort(mAdapter.checked);
                json_params.put("interests", ("," + TextUtils.join(",", mAdapter.checked) + ","));

                Collections.sort(mAdapter_upfors.checked);
                json_params.put("upfors", ("," + TextUtils.join(",", mAdapter_upfors.checked) + ","));
            }else {
                status_txt.setText(R.string.woohoo);

                // Named profiles resend their stored fields; only the up-fors, and outside
                // up-for-only mode the industry and interests, come from this screen.
                json_params.put("display_name", jsonuser.getString("display_name"));
                json_params.put("description", jsonuser.getString("description"));
                json_params.put("date_of_birth", jsonuser.getString("date_of_birth"));
                json_params.put("gender", jsonuser.getString("gender"));
                // The up-for-only step (is_upfors) hides the industry and interest pickers, so
                // their stored values are sent.
                json_params.put("industry", is_upfors == 1 ? jsonuser.getString("industry") : ((Spinner) findViewById(R.id.spinner_industry)).getSelectedItem().toString());
                // org.json drops a key whose value is null, so no avatar field is sent for named
                // profiles.
                json_params.put("avatar", null);
                Collections.sort(mAdapter.checked);
                json_params.put("interests", is_upfors == 1 ? jsonuser.getString("interests") : ("," + TextUtils.join(",", mAdapter.checked) + ","));
                Collections.sort(mAdapter_upfors.checked);
                json_params.put("upfors", ("," + TextUtils.join(",", mAdapter_upfors.checked) + ","));
            }

            json_params.put("udid", deviceToken);
            // Hours truncated toward zero: a +5:30 offset sends "5" and -3:30 sends "-3".
            json_params.put("time_zone", ""+ TimeUnit.HOURS.convert(milliDiff, TimeUnit.MILLISECONDS));
            json_params.put("api_key", "YOUR_API_KEY");

            json_params.put("platform_name", Constants.platform_name);
            json_params.put("platform_version", Constants.platform_version);
            json_params.put("platform_update", Constants.platform_update);
        } catch (Exception e){
            e.printStackTrace();
        }
        new CheckRegister().execute();

    }

    /**
     * Sends json_params as the final registration step and acts on the reply.
     */
    public class CheckRegister extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = null;
            try {
                // A failed request returns null, which makes the status check throw and leads to
                // stopMigration.
                json = RequestTask.CheckRegistrationStepMigration(self, json_params);
            } catch (Exception e) {
                return null;
            }
            return json;
        }

        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            Log.e("Json: ", json + "");
            User userobj;
            try {
                // Success replaces the cached user with the returned one, marked as migrated, and
                // goes home.
                if (json.getInt("statusCode") == 200
                        || json.getInt("statusCode") == 201) {
                    status_txt.setText(R.string.woohoo);
                    userobj = new User(json);
                    userobj.migration = 1;
                    PrefUtils.setCurrentUser(userobj, self);
                    self.onBackHome();
                } else if (json.has("error")
                        && json.getString("error").length() > 0) {
                    // Shows the server's message and lets Back leave the screen.
                    gif_self.showPopup(json.getString("error"));
                    migration_stopped = true;
                }
            } catch (Exception e) {
                // Also reached when json is null, so every failed request ends with the retry
                // alert.
                e.printStackTrace();
                stopMigration();
            }
        }
    }
}
