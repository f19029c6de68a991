/*
 * Lets the user create a group lunch, or edit the one they already have, with a title,
 * description, member count, activity, date and time, and up to four group pictures. onCreate
 * fills the form and, when the user's stored group info shows an existing group, pre-fills it and
 * builds a row of member avatars that can each be removed. Picture slots share state through the
 * static fields: a tap records which view was touched in current_view, and the picker result or
 * delete handler then updates img_base64, img_upload_id and img_delete_id for that slot index (0
 * to 3). onSaveGroupLunch validates the form and sends a create or edit request, depending on
 * whether the user already has a group.
 */
package com.brabevel.lunchkaki.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.SpinnerV3Adapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

public class GroupLunchCreateActivity extends AbstractActivity {
    /**
     * Request code passed to startActivityForResult in uploadImg and checked again in
     * onActivityResult, so only gallery-pick results are handled.
     */
    private static int RESULT_LOAD_IMG = 1;
    /**
     * One bitmap per picture slot, indexed 0 to 3. These fields are public static, so other
     * classes can reach them, and nothing in this class clears them.
     */
    public static Bitmap img_base64[]   = {null, null, null, null};
    /**
     * Slot indexes whose pictures were picked; setBitmap adds to this list and setDefaultImg takes
     * indexes out.
     */
    public static List<Integer> img_upload_id = new ArrayList<Integer>();
    /**
     * Slot indexes whose pictures were reset to the placeholder; setDefaultImg adds to this list
     * and setBitmap takes indexes out, so a slot sits in at most one of the two lists after each
     * action.
     */
    public static List<Integer> img_delete_id = new ArrayList<Integer>();
    /**
     * View id of the last tapped picture or delete icon. uploadImg sets it before the gallery
     * opens, and onActivityResult reads it back to find the slot.
     */
    private static int          current_view;
    private EditText            description, lunchdatetxt, lunchtimetxt, info_text;
    private JSONObject          group_info;
    private Spinner             member, activity;
    private HorizontalScrollView list_avatar;

    private RelativeLayout.LayoutParams params_avatar;

    private SimpleDateFormat dateFormatter;
    private DatePickerDialog lunchdateDialog;
    private SimpleDateFormat timeFormatter;
    private TimePickerDialog lunchtimeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        ActivityHistoryManager.addNewActivity(this);
        super.setHeaderTitle(R.string.title_activity_group_lunch);
        super.handleOnClickForLayoutMain();
        super.handleBody(R.layout.activity_group_lunch_create);
        super.handleForMore();

        /**=============
         * MEMBER
         * ===========================*/
        this.member = (Spinner) findViewById(R.id.spinner_member);

        // The member count is chosen as a string from "1" to "20". A stored group_members value
        // must match one of these strings exactly for getPosition to find it.
        ArrayList<String> list_member = new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"));
        ArrayAdapter<String>            list_member_adapter = new SpinnerV3Adapter(this, android.R.layout.simple_spinner_item, list_member);
        list_member_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.member.setAdapter(list_member_adapter);
        /**============
         * ACTIVITY
         * =================*/
        this.activity = (Spinner) findViewById(R.id.spinner_activity);

        // Position 0 of this list is treated as "no activity": save sends an empty tag for it, and
        // loading adds 1 to the stored activity number.
        ArrayList<String> list_activity = Constants.group_upfors_data;
        ArrayAdapter<String> activity_adapter = new SpinnerV3Adapter(this, android.R.layout.simple_spinner_item, list_activity);
        activity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.activity.setAdapter(activity_adapter);

        /**============
         * DESCRIPTION
         * =================*/
        this.description   = (EditText) findViewById(R.id.description);

        /**========
         * DATE LUNCH
         * ===============*/
        dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        this.lunchdatetxt = (EditText) findViewById(R.id.lunch_date);
        // TYPE_NULL stops the keyboard from editing the field, so the text only comes from the
        // date picker opened on click.
        this.lunchdatetxt.setInputType(InputType.TYPE_NULL);
        this.lunchdatetxt.requestFocus();
        this.lunchdatetxt.setOnClickListener(onClickLunchDate);

        // The "hh:mm a" pattern must match the time half of the pattern that onSaveGroupLunch
        // parses.
        timeFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        this.lunchtimetxt = (EditText) findViewById(R.id.lunch_time);
        this.lunchtimetxt.setInputType(InputType.TYPE_NULL);
        this.lunchtimetxt.requestFocus();
        this.lunchtimetxt.setOnClickListener(onClickLunchTime);

        Calendar nowdate = Calendar.getInstance();
        this.lunchdateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                lunchdatetxt.setText(dateFormatter.format(newDate.getTime()));
            }
        }, nowdate.get(Calendar.YEAR), nowdate.get(Calendar.MONTH), nowdate.get(Calendar.DAY_OF_MONTH));
        // The minimum date is now, so past days cannot be picked; same-day times in the past are
        // caught later by the minutes check in onSaveGroupLunch.
        this.lunchdateDialog.getDatePicker().setMinDate(nowdate.getTimeInMillis());

        Calendar nowtime = Calendar.getInstance();
        // The trailing false puts the dialog in 12-hour mode. The listener sets the year, month
        // and day to 0 and keeps only hour and minute, because only those reach the "hh:mm a"
        // text.
        this.lunchtimeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                Calendar newTime = Calendar.getInstance();
                newTime.set(0, 0, 0, hours, minutes);
                lunchtimetxt.setText(timeFormatter.format(newTime.getTime()));
            }
        }, nowtime.get(Calendar.HOUR_OF_DAY), nowtime.get(Calendar.MINUTE), false);

        // Runs before group_info is parsed below; createImgGroup parses user.group_info into its
        // own value first, and the assignment below then replaces it.
        this.createImgGroup();

        try {
            Date now = new Date();
            // Shifts the current instant by plus 3,600,000 ms and minus 28,800,000 ms (one hour
            // forward, eight hours back, seven hours back in all). The result is formatted with a
            // literal UTC suffix to seed the date and time fields. For an existing group, the
            // stored expiry overwrites these values further down.
            now.setTime(now.getTime() + 3600000 - 28800000);
            String strDateFormat = "yyyy-MM-dd HH:mm:ss 'UTC'";
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
            String formattedDate= sdf.format(now);
            lunchdatetxt.setText(FormatDateTime.formatFullDateServerToClient(formattedDate));
            lunchtimetxt.setText(FormatDateTime.formatFullTimeServerToClient(formattedDate));

            this.info_text    = (EditText) findViewById(R.id.info_text);
            // An empty stored string becomes an empty JSON object rather than null. Any JSON or
            // lookup failure in this block is swallowed, and the form keeps whatever was filled in
            // before the failure.
            this.group_info = (user.group_info.equals("")) ? new JSONObject("{}") : new JSONObject(user.group_info); 
            if (user.have_my_group.equals("true")) {
                findViewById(R.id.title_member).setVisibility(View.VISIBLE);
                this.info_text.setText(this.group_info.getString("group_title"));
                this.description.setText(this.group_info.getString("group_description"));

                // The member spinner is matched by string value, so a stored value of "5" selects
                // the entry "5" at position 4.
                this.member.setSelection(list_member_adapter.getPosition(this.group_info.getString("group_members")));
                this.lunchdatetxt.setText(FormatDateTime.formatFullDateServerToClient(this.group_info.getString("group_expired_date")));
                this.lunchtimetxt.setText(FormatDateTime.formatFullTimeServerToClient(this.group_info.getString("group_expired_date")));

                findViewById(R.id.delete_button).setVisibility(View.VISIBLE);            
                // Reverses the minus 1 applied on save. For example, a stored activity "2" selects
                // position 3, and saving position 3 sends indexOf 3 minus 1, which is "2" again.
                this.activity.setSelection(Integer.parseInt(this.group_info.getString("group_activity")) + 1);

                ((TextView) findViewById(R.id.current_member)).setText("(" + this.group_info.getString("group_current_members") + ")");
                // One avatar slot is built per allowed member. For example, with group_members "5"
                // and two entries in group_avatars, slots 0 and 1 show downloaded avatars with
                // delete icons, and slots 2 to 4 stay empty with their delete icons hidden.
                int length = Integer.parseInt(this.group_info.getString("group_members"));
                int width = self.getWidthAvatarHorizantal(self.convertDpToPx(40));
                this.params_avatar = new RelativeLayout.LayoutParams(width, width);
                this.list_avatar   = (HorizontalScrollView) self.findViewById(R.id.list_avatar);

                if (length > 0)
                    findViewById(R.id.line_border).setVisibility(View.VISIBLE);

                // Declared final so each delete listener can remove its own slot from this row and
                // append a placeholder.
                final LinearLayout current_member = new LinearLayout(this);
                current_member.setOrientation(LinearLayout.HORIZONTAL);

                LayoutInflater inflater    = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < length; i++) {
                    final View     list = inflater.inflate(R.layout.layout_avatar, null);
                    final CircularImageView avatar = (CircularImageView) list.findViewById(R.id.img_avatar);
                    final ImageView  delete = (ImageView) list.findViewById(R.id.img_delete);
                    avatar.setLayoutParams(params_avatar);
                    avatar.setBorderColor(getResources().getColor(R.color.border_form));
                    avatar.setBorderWidth(gif_self.convertDpToPx(1));

                    // group_avatars and group_ids are read as parallel arrays: the avatar at index
                    // i is paired with the member id at the same index when deleting.
                    if (this.group_info.getJSONArray("group_avatars").length() > i) { 
                        new ImageDownloader(avatar).execute(this.group_info.getJSONArray("group_avatars").getString(i));
                        // Copies the loop index into a final local so the click listener keeps the
                        // slot's own position.
                        final int position_group_ids = i;
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("member_id", GroupLunchCreateActivity.this.group_info.getJSONArray("group_ids").getString(position_group_ids));
                                    params.put("group_id", GroupLunchCreateActivity.this.group_info.getString("group_id"));
                                    // Sends the member removal and the chat-group refresh with the
                                    // same params object holding member_id and group_id.
                                    new HttpHelpers.removeUserGroup().execute(params);
                                    new HttpHelpers.getChatGroupInfo().execute(params);

                                    // Removes the tapped slot and appends an empty placeholder at
                                    // the end, so the row keeps its total slot count.
                                    current_member.removeView(list);
                                    View avatar_default = LayoutInflater.from(self).inflate(R.layout.layout_avatar, null);
                                    ((CircularImageView) avatar_default.findViewById(R.id.img_avatar)).setLayoutParams(GroupLunchCreateActivity.this.params_avatar);
                                    avatar_default.findViewById(R.id.img_delete).setVisibility(View.GONE);
                                    current_member.addView(avatar_default);

                                    // Decrements the locally held current-member count as a string
                                    // and shows it in brackets; the server is not re-read for this
                                    // number.
                                    GroupLunchCreateActivity.this.group_info.put("group_current_members", (Integer.parseInt(GroupLunchCreateActivity.this.group_info.getString("group_current_members")) - 1) + "");

                                    ((TextView) findViewById(R.id.current_member)).setText("(" + GroupLunchCreateActivity.this.group_info.getString("group_current_members") + ")");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                        delete.setVisibility(View.GONE);
                    current_member.addView(list);
                }
                this.list_avatar.addView(current_member);
            }
        } catch (Exception e) { }
    }
    public void createImgGroup() {
        // Each picture is a square a quarter of the screen width left after taking away 100dp. For
        // example, on a 1080 px screen where 100dp is 300 px, the side is 195 px, and the right
        // margin of 100dp/8 is 37 px. These LayoutParams objects are each shared by all four
        // slots.
        int width = (gif_self.getWidthScreen() - gif_self.convertDpToPx(100)) / 4;
        RelativeLayout.LayoutParams new_paramsImg       = new RelativeLayout.LayoutParams(width, width);
        new_paramsImg.setMargins(0, gif_self.convertDpToPx(10), ((gif_self.convertDpToPx(100)) / 8), 0);
        RelativeLayout.LayoutParams new_paramsImgDelete = new RelativeLayout.LayoutParams(gif_self.convertDpToPx(30), gif_self.convertDpToPx(30));
        // The left margin places the 30dp delete icon so its left edge sits 20dp inside the
        // picture's right edge, which makes it overlap the top-right corner.
        new_paramsImgDelete.setMargins(width - gif_self.convertDpToPx(20), 0, 0, 0);

        try {
            // Null here, not an empty object, so the null check below shows placeholders when the
            // user has no stored group.
            this.group_info = (user.group_info.equals("")) ? null : new JSONObject(user.group_info);
            for (int i = 0; i < 4; i++) {
                // The wrapper, delete icon and picture view ids for slot i come from parallel
                // lists in Constants; index i must refer to the same slot in all three.
                RelativeLayout linear_img_group = (RelativeLayout) findViewById(Constants.group_img_wrapper_id.get(i));
                ImageView img_delete = (ImageView) findViewById(Constants.group_delete_img_id.get(i));
                img_delete.setLayoutParams(new_paramsImgDelete);
                img_delete.setVisibility(View.GONE);
                img_delete.setClickable(true);
                img_delete.setOnClickListener(this.deleteImg);

                ImageView img_group = (ImageView) linear_img_group.findViewById(Constants.group_img_id.get(i));
                img_group.setLayoutParams(new_paramsImg);
                img_group.setClickable(true);
                img_group.setVisibility(View.VISIBLE);

                // The inner try covers a missing group_picture_N key, so a failed lookup still
                // leaves that slot's click listener attached below.
                try {
                    // The placeholder is shown when there is no group info, when the stored
                    // picture is "default_avatar.jpg", or when the user has no group. Otherwise
                    // the delete icon is shown and the stored picture is loaded.
                    if (this.group_info == null || this.group_info.get("group_picture_" + (i + 1)).equals("default_avatar.jpg") || !user.have_my_group.equals("true")) {
                        Picasso.with(this).load(R.drawable.group_plus_icon).fit().transform(new RoundedCornersTransformation(gif_self.convertDpToPx(6), gif_self.convertDpToPx(1))).into(img_group);
                    } else  {
                        findViewById(Constants.group_delete_img_id.get(i)).setVisibility(View.VISIBLE);
                        Picasso.with(this).load(this.group_info.get("group_picture_" + (i + 1)).toString()).fit().transform(new RoundedCornersTransformation(gif_self.convertDpToPx(6), gif_self.convertDpToPx(1))).into(img_group);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                img_group.setOnClickListener(uploadImg);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Resets one slot to the placeholder. It clears the picked bitmap, drops the index from the
     * upload list if present, and records the index as deleted.
     */
    public void setDefaultImg(int view_id) {
        img_base64[view_id] = null;
        if (GroupLunchCreateActivity.img_upload_id.indexOf(view_id) >= 0)
            GroupLunchCreateActivity.img_upload_id.remove(GroupLunchCreateActivity.img_upload_id.indexOf(view_id));
        GroupLunchCreateActivity.img_delete_id.add(view_id);
        Picasso.with(AbstractActivity.gif_self).load(R.drawable.group_plus_icon).fit().transform(
            new RoundedCornersTransformation(
                gif_self.convertDpToPx(6), gif_self.convertDpToPx(1)
            )
        ).into((ImageView) findViewById(Constants.group_img_id.get(view_id)));
    }

    public View.OnClickListener uploadImg = new View.OnClickListener() {
        @Override
        public void onClick(View view) {  
            //start activity 
            GroupLunchCreateActivity.current_view = view.getId();
            // Opens the gallery picker; the chosen image comes back in onActivityResult under
            // RESULT_LOAD_IMG.
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
            startActivityForResult(i, RESULT_LOAD_IMG);
        }
    };
    public View.OnClickListener deleteImg = new View.OnClickListener() {
        @Override
        public void onClick(View view) {  
            // Hides the tapped delete icon, then compares its id against the four delete icon ids
            // to find the slot index to reset.
            GroupLunchCreateActivity.current_view = view.getId();
            findViewById(current_view).setVisibility(View.GONE);

            if (GroupLunchCreateActivity.current_view == Constants.group_delete_img_id.get(0))
                GroupLunchCreateActivity.this.setDefaultImg(0);
            else if (GroupLunchCreateActivity.current_view == Constants.group_delete_img_id.get(1))
                GroupLunchCreateActivity.this.setDefaultImg(1);
            else if (GroupLunchCreateActivity.current_view == Constants.group_delete_img_id.get(2))
                GroupLunchCreateActivity.this.setDefaultImg(2);
            else if (GroupLunchCreateActivity.current_view == Constants.group_delete_img_id.get(3))
                GroupLunchCreateActivity.this.setDefaultImg(3);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only a successful gallery pick with a data intent is handled; cancelled picks and
            // any later exception leave the slot unchanged.
            if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();  

                Bitmap    photo_img  = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                Matrix    mat        = new Matrix();
                String[]  orientColumn = {MediaStore.Images.Media.ORIENTATION};
                // Reads the media store orientation column for the picked image and rotates by
                // that many degrees. When no row is returned, the rotation is zero.
                Cursor    cur        = managedQuery(selectedImage, orientColumn, null, null, null);
                if (cur != null && cur.moveToFirst())
                    mat.postRotate(cur.getInt(cur.getColumnIndex(orientColumn[0])));
                else
                    mat.postRotate(0);

                Bitmap    rotateBitmap  = Bitmap.createBitmap(photo_img, 0, 0, photo_img.getWidth(), photo_img.getHeight(), mat, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  

                // The rotated image is centre-cropped, then passed with 400 to the resize helper.
                // The JPEG written into baos is not read afterwards in this method.
                Bitmap photo_img_resize = self.getResizedBitmap(this.cropCenterBitmap(rotateBitmap), 400);
                photo_img_resize.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Matches the picture view id recorded by uploadImg against the four slot ids to
                // store the bitmap under the right index. The view then shows a copy with 6dp
                // rounded corners.
                if (GroupLunchCreateActivity.current_view == Constants.group_img_id.get(0))
                    GroupLunchCreateActivity.this.setBitmap(0, photo_img_resize);
                else if (current_view == Constants.group_img_id.get(1))
                    GroupLunchCreateActivity.this.setBitmap(1, photo_img_resize);
                else if (GroupLunchCreateActivity.current_view == Constants.group_img_id.get(2))
                    GroupLunchCreateActivity.this.setBitmap(2, photo_img_resize);
                else if (GroupLunchCreateActivity.current_view == Constants.group_img_id.get(3))
                    GroupLunchCreateActivity.this.setBitmap(3, photo_img_resize);
                ((ImageView) findViewById(GroupLunchCreateActivity.current_view)).setImageBitmap(this.getRoundedCornerBitmap(photo_img_resize, gif_self.convertDpToPx(6)));
            }  
        } catch (Exception e) { }
    }
    /**
     * Draws an opaque white rounded rectangle, then draws the source with SRC_IN. Source pixels
     * survive only where the rectangle was painted, so the corners come out transparent. The
     * output matches the input size, and pixels is the corner radius.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap  output      = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas  canvas      = new Canvas(output);
        Paint   paint       = new Paint();
        Rect    rect        = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF   rectF       = new RectF(rect);
        float   roundPx     = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xffffffff);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    /**
     * Counterpart of setDefaultImg. It removes the index from the delete list, stores the bitmap,
     * records the index for upload and shows that slot's delete icon.
     */
    public void setBitmap(int view_id, Bitmap get_bitmap) {
        if (GroupLunchCreateActivity.img_delete_id.indexOf(view_id) >= 0)
            GroupLunchCreateActivity.img_delete_id.remove(GroupLunchCreateActivity.img_delete_id.indexOf(view_id));
        GroupLunchCreateActivity.img_base64[view_id] = get_bitmap;
        GroupLunchCreateActivity.img_upload_id.add(view_id);
        findViewById(Constants.group_delete_img_id.get(view_id)).setVisibility(View.VISIBLE);
    }

    public View.OnClickListener onClickLunchDate=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener only reacts when the clicked view is the date field itself.
            if (v == lunchdatetxt) {
                lunchdateDialog.show();
            }
        }
    };
    public View.OnClickListener onClickLunchTime=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == lunchtimetxt) {
                lunchtimeDialog.show();
            }
        }
    };
    /**
     * Called from the delete button, which is only made visible when the user already has a group.
     * The request is sent with no parameters.
     */
    public void onRemoveGroupLunch(View view) {
        try {
            new HttpHelpers.deleteGroup().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onSaveGroupLunch(View view) {
        try {
            // Checks run in order, and only the first failing one shows a popup: the title must be
            // 1 to 25 characters, and then the date and time must be non-empty.
            if (this.info_text.getText().toString().length() <= 0) {
                showPopup(self.getResources().getString(R.string.venue_not_blank), this.info_text);
            } else if (this.info_text.getText().toString().length() > 25) {
                showPopup(self.getResources().getString(R.string.venue_not_than_26_character), this.info_text);
            } else if (this.lunchdatetxt.getText().toString().length() <= 0) {
                showPopup(self.getResources().getString(R.string.lunch_date_not_blank));
            } else if (this.lunchtimetxt.getText().toString().length() <= 0) {
                showPopup(self.getResources().getString(R.string.lunch_time_not_blank));
            } else if (this.lunchtimetxt.getText().toString().length() > 0 && this.lunchdatetxt.getText().toString().length() > 0) {
                // Joins the date and time texts and parses them with "dd MMM yyyy hh:mm a", which
                // mirrors the two picker formatters, using the device's default locale.
                Date       date_select = new SimpleDateFormat("dd MMM yyyy hh:mm a").parse(this.lunchdatetxt.getText().toString() + " " + this.lunchtimetxt.getText().toString());
                Date       date_now    = Calendar.getInstance().getTime();
                // toMinutes truncates, and 1 is added. For example, a time 29 minutes 59 seconds
                // ahead gives 29 + 1 = 30, which passes the 30-minute rule.
                long       mins        = TimeUnit.MILLISECONDS.toMinutes(date_select.getTime() - date_now.getTime()) + 1;                                                              

                // If user.group_info cannot be parsed, my_group stays false and the stricter
                // new-group rule applies.
                boolean my_group = false;
                try {
                    this.info_text  = (EditText) findViewById(R.id.info_text);
                    this.group_info = new JSONObject(user.group_info);
                    my_group        = user.have_my_group.equals("true");
                }catch(Exception e) { }

                // A new group must start at least 30 minutes from now; an existing group only
                // needs a time that is not already past.
                if (mins < 30 && !my_group)
                    showPopup(self.getResources().getString(R.string.minimum_30_minutes));
                else if (mins <= 0 && my_group)
                    showPopup(self.getResources().getString(R.string.minimum_0_minutes));
                else {
                    String gmtTime = FormatDateTime.formatGroupDateClientToServer(this.lunchdatetxt.getText().toString() + " " + this.lunchtimetxt.getText().toString());
                    // Turns the selected activity into its stored number by subtracting 1 from its
                    // list position; position 0 becomes an empty tag.
                    int indexTag   = Constants.group_upfors_data.indexOf(this.activity.getSelectedItem().toString()) - 1;
                    String tag     = (indexTag >= 0) ? Integer.toString(indexTag) : "";
                    JSONObject params = new JSONObject();
                    params.put("title", this.info_text.getText().toString());
                    params.put("description", this.description.getText().toString());
                    params.put("members", this.member.getSelectedItem().toString());
                    params.put("activity", tag);
                    params.put("expired_date", gmtTime);

                    if (user.have_my_group.equals("false")) {
                        new HttpHelpers.createGroup().execute(params);
                    } else {
                        // When editing, the member count may not drop below the number of ids in
                        // group_ids. For example, choosing 3 while group_ids holds 4 entries shows
                        // the popup and sends nothing.
                        int current_member = Integer.parseInt(this.member.getSelectedItem().toString());
                        if (current_member < this.group_info.getJSONArray("group_ids").length())    
                            showPopup(self.getResources().getString(R.string.you_cannot_reduce_the_total_members));
                        else 
                            new HttpHelpers.editGroup().execute(params);
                    }
                }
            }
        } catch(Exception e) {
            // Only a failure whose text exactly matches this message is handled: the user's group
            // state is reset to "no group" and the save runs again, which then takes the create
            // path. Any other exception is ignored.
            if (e.toString().equals("java.lang.NullPointerException: Attempt to invoke virtual method 'org.json.JSONArray org.json.JSONObject.getJSONArray(java.lang.String)' on a null object reference")) {
                AbstractActivity.user.have_my_group = "false";
                AbstractActivity.user.group_info    = "";
                this.onSaveGroupLunch(view);
            }
        }
    }
}
