/*
 * Shows one chat group's details: title, expiry time, description, activity, a horizontal strip of
 * members and up to four group pictures. onCreate reads the group named by
 * ChatGroupActivity.group_id from the local Chats store and builds the whole screen from it.
 * Member rows are recorded in view_list and picture URLs in list_image so later clicks can find
 * them. Avatar taps open a user's details and picture taps open a pager at that picture. The
 * delete icons either leave the group from the user's own row or, for the owner, remove another
 * member.
 */
package com.brabevel.lunchkaki.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ChatGroupDetailAdapter;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.adapter.ViewPagerAdapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.brabevel.lunchkaki.helpers.SuperGridview;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Users;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGroupDetailActivity extends AbstractActivity {
    public SuperGridview mList;
    public ChatGroupDetailAdapter mAdapter;
    /**
     * Number of pictures shown so far; it is also the index of the next free slot in
     * Constants.group_img_id, so pictures fill slots from the first one.
     */
    private int count_picture = 0;
    private Dialog alertDialog;
    private HorizontalScrollView list_member;
    private LinearLayout member;
    private JSONObject view_list;
    /**
     * Picture URLs in slot order, so a slot's position in Constants.group_img_id is also its page
     * in the popup pager.
     */
    List<String> list_image = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_no_bottom);
        super.handleBody(R.layout.activity_chat_group_detail);
        ActivityHistoryManager.addNewActivity(this);

        ArrayList<String> items = new ArrayList<String>();
        mAdapter = new ChatGroupDetailAdapter(this, items);
        mList = (SuperGridview) findViewById(R.id.list);

        try {
            JSONObject chat_group = new Chats(gif_self).getChatGroupById(ChatGroupActivity.group_id);
            // The header shows group_title; the time line below joins three formatted pieces of
            // group_expired_date with spaces.
            super.setHeaderTitleByString(chat_group.getString("group_title"));
            ((TextView) findViewById(R.id.time)).setText(FormatDateTime.formatYearServerToClient(chat_group.getString("group_expired_date")) + " " + FormatDateTime.formatFullDateServerToClient_MMM_dd(chat_group.getString("group_expired_date")) + " " + FormatDateTime.formatFullDateServerToClient_HH_mm(chat_group.getString("group_expired_date")));

            if(chat_group.getString("group_description").equals(""))
                findViewById(R.id.description_wrapper).setVisibility(View.GONE);
            else {
                findViewById(R.id.description_wrapper).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.description)).setText(chat_group.getString("group_description"));
            }

            if(chat_group.getString("group_activity").equals(""))
                findViewById(R.id.activity_wrapper).setVisibility(View.GONE);
            else {
                // group_activity holds a number used as an index into Constants.upfors_data; a
                // non-numeric value throws and ends the setup in the catch.
                findViewById(R.id.activity_wrapper).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.activity)).setText(Constants.upfors_data.get(Integer.parseInt(chat_group.getString("group_activity"))));
            }

            // group_ids, group_names and group_avatars are JSON arrays stored as strings and read
            // in parallel, so index i in each describes the same member.
            String group_ids = chat_group.getString("group_ids");
            JSONArray array_group_ids = new JSONArray(group_ids);

            String group_names = chat_group.getString("group_names");
            JSONArray array_group_names = new JSONArray(group_names);

            String group_avatars = chat_group.getString("group_avatars");
            JSONArray array_group_avatars = new JSONArray(group_avatars);

            ((TextView) findViewById(R.id.members)).setText("MEMBERS (" + array_group_ids.length() + ")");

            // Maps each member's user_id to that member's row in the strip.
            // removeUser uses it to find the row to drop.
            view_list = new JSONObject();

            list_member = (HorizontalScrollView) findViewById(R.id.list_member);
            member = new LinearLayout(this);
            member.setOrientation(LinearLayout.HORIZONTAL);
            View row;
            // use layoutInflater to load your view into the main linear layout you created
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // First pass: finds whether the signed-in user is a member, which the second pass
            // needs before it sets any row's icons.
            boolean contains_in_group = false;
            JSONObject auth_user = new JSONObject(gif_self.user.myself);
            for(int i = 0; i < array_group_ids.length(); i++) {
                if(auth_user.getString("user_id").equals(array_group_ids.getString(i)))
                    contains_in_group = true;
            }

            for(int i = 0; i < array_group_ids.length(); i++) {
                row = layoutInflater.inflate(R.layout.row_chat_group_detail, null);

                // Keyed by user_id; a duplicate id keeps only the last row.
                view_list.put(array_group_ids.getString(i), row);

                CircularImageView imgProfilePic = (CircularImageView) row.findViewById(R.id.img_avatar);

                imgProfilePic.setBorderColor(getResources().getColor(R.color.border_form));
                imgProfilePic.setBorderWidth(gif_self.convertDpToPx(1));


                // Avatars load on the thread pool executor, so they download in parallel instead
                // of one after another on AsyncTask's default serial executor.
                new ImageDownloader(imgProfilePic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array_group_avatars.getString(i));

                row.findViewById(R.id.owner).setVisibility(View.GONE);
                if(chat_group.getString("group_owner").equals(array_group_ids.getString(i))) {
                    row.findViewById(R.id.owner).setVisibility(View.VISIBLE);
                } else {
                    row.findViewById(R.id.owner).setVisibility(View.GONE);
                }

                // The viewer's own row shows the leave icon; other rows show the remove icon only
                // if the viewer is a member.
                if(auth_user.getString("user_id").equals(array_group_ids.getString(i))) {
                    row.findViewById(R.id.img_delete).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.img_delete_remove).setVisibility(View.GONE);
                } else {
                    if(contains_in_group == false) {
                        row.findViewById(R.id.img_delete).setVisibility(View.GONE);
                        row.findViewById(R.id.img_delete_remove).setVisibility(View.GONE);
                    } else {
                        row.findViewById(R.id.img_delete).setVisibility(View.GONE);
                        row.findViewById(R.id.img_delete_remove).setVisibility(View.VISIBLE);
                    }
                }

                // A viewer who is neither the owner nor this row's member loses both icons. In
                // effect only the owner can remove others, while every member can leave from their
                // own row. For example, a non-owner member viewing someone else's row first gets
                // the remove icon, then this check hides it.
                if(auth_user.getString("user_id").equals(chat_group.getString("group_owner")) || auth_user.getString("user_id").equals(array_group_ids.getString(i))) {

                } else {
                    row.findViewById(R.id.img_delete).setVisibility(View.GONE);
                    row.findViewById(R.id.img_delete_remove).setVisibility(View.GONE);
                }

                ((ImageView) row.findViewById(R.id.img_delete)).setOnClickListener(deleteButton(array_group_ids.getString(i)));

                ((ImageView) row.findViewById(R.id.img_delete_remove)).setOnClickListener(deleteButton(array_group_ids.getString(i)));

                imgProfilePic.setOnClickListener(clickAvatar((String) array_group_ids.get(i)));

                ((TextView) row.findViewById(R.id.group_member_name)).setText(array_group_names.getString(i));

                member.addView(row);
            }

            // All rows go into one horizontal LinearLayout, the scroll view's single child.
            list_member.addView(member);

            // Four pictures share the screen width minus 100dp. If the screen is 1080px and 100dp
            // converts to 300px, each picture is 780 / 4 = 195px square, with a 20dp right margin.
            int width_image = ((gif_self.getWidthScreen() - gif_self.convertDpToPx(100)) / 4);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width_image, width_image);
            layoutParams.setMargins(0, 0, gif_self.convertDpToPx(20), 0);

            for(int i = 0; i < 4; i++) {
                // Pictures that are empty or default_avatar.jpg are skipped and later ones move
                // up. If only group_picture_3 is set, it fills the first slot and becomes page 0
                // of the pager.
                if(!chat_group.getString("group_picture_" + (i+1)).equals("default_avatar.jpg") && !chat_group.getString("group_picture_" + (i+1)).equals("")) {
                    ImageView img_view = (ImageView) findViewById(Constants.group_img_id.get(count_picture));
                    img_view.setLayoutParams(layoutParams);
                    img_view.setVisibility(View.VISIBLE);
                    img_view.setClickable(true);

                    RequestCreator creator = Picasso.with(this)
                            .load(chat_group.getString("group_picture_" + (i+1)))
                            .fit();
                    creator.transform(new RoundedCornersTransformation(gif_self.convertDpToPx(6), gif_self.convertDpToPx(1)))
                            .into(img_view);

                    list_image.add(chat_group.getString("group_picture_" + (i+1)));
                    count_picture++;

                    img_view.setOnClickListener(popupImg());
                }
            }

            // With no real pictures the whole picture section is hidden.
            if(count_picture == 0) {
                findViewById(R.id.picture_wrapper).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View.OnClickListener popupImg() {
        return (new View.OnClickListener() {
            public void onClick(View v) {
                // Built on the current activity from ActivityHistoryManager; the key listener
                // consumes the back key and cancels the dialog.
                alertDialog = new Dialog(ActivityHistoryManager.currentActivity);

                alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDialog.cancel();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // The tapped slot's index in Constants.group_img_id picks the starting page, which
                // matches list_image because both follow slot order. An unmatched id starts at
                // page 0.
                int count_pager = 0;
                if(v.getId() == Constants.group_img_id.get(0))
                    count_pager = 0;
                else if(v.getId() == Constants.group_img_id.get(1))
                    count_pager = 1;
                else if(v.getId() == Constants.group_img_id.get(2))
                    count_pager = 2;
                else if(v.getId() == Constants.group_img_id.get(3))
                    count_pager = 3;

                // Custom layout for the Dialog
                gif_self.showCustomPopupForTutorial(R.layout.popup_img, alertDialog);
                ViewPager pager = (ViewPager)alertDialog.findViewById(R.id.pager);

                ViewPagerAdapter adapter = new ViewPagerAdapter(gif_self, list_image, alertDialog);
                pager.setAdapter(adapter);
                pager.setCurrentItem(count_pager);
            }
        });
    }

    /**
     * Users missing from the local Users store are fetched through HttpHelpers.getUserInfo, while
     * known ones open the detail screen directly. Both paths first mark PerkiesUserDetailsActivity
     * as opened from chat.
     */
    public View.OnClickListener clickAvatar(final String user_id) {
        return (new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Users user_db = new Users(gif_self);

                    if(user_db.getUserById(user_id) == null) {
                        PerkiesUserDetailsActivity.is_from_chat = true;
                        new HttpHelpers.getUserInfo().execute(user_id);
                    } else {
                        PerkiesUserDetailsActivity.is_from_chat = true;
                        ClickFunction.executeUserDetailWithoutPosition(gif_self, user_db.getUserById(user_id), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The same listener serves both icons: a tap on the signed-in user's own row leaves the group,
     * and a tap on any other row removes that member.
     */
    public View.OnClickListener deleteButton(final String user_id) {
        return (new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    JSONObject auth_user = new JSONObject(gif_self.user.myself);
                    if(auth_user.getString("user_id").equals(user_id)) {
                        deleteGroup();
                    } else {
                        removeUser(user_id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the leave request and returns home without waiting for the reply. ChatsActivity is
     * told which group to drop and to reload its list.
     */
    public void deleteGroup() {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("group_id", ChatGroupActivity.group_id);

            new HttpHelpers.leaveChatGroup().execute(jsonParams);
            ChatsActivity.pending_delete_group_id = ChatGroupActivity.group_id;
            ChatsActivity.reload_chat_list = true;

            gif_self.onBackHome();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the screen at once: the row is removed and the success message shown before either
     * server request answers. The group info is fetched again 1000 ms later through a Handler on
     * the calling thread.
     */
    public void removeUser(String user_id) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("function", "remove_user_group");
            jsonParams.put("member_id", user_id);

            new HttpHelpers.removeUserGroup().execute(jsonParams);

            // Refresh the group info shortly after the removal request
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("group_id",ChatGroupActivity.group_id);
                        new HttpHelpers.getChatGroupInfo().execute(jsonParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);

            // The row comes from view_list, as recorded when the rows were built.
            member.removeView((View) view_list.get(user_id));
            // Reached only when view_list held a row for user_id; otherwise get throws
            // JSONException and the reload flag and message are skipped.
            ChatsActivity.reload_chat_list = true;

            arr_messages.add("Kaki removed successfully");
            gif_self.showAlert();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
