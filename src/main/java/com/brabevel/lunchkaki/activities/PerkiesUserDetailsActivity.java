/*
 * Fills a user profile screen from the static json_user object and wires its buttons to send
 * perkies, send a lunch request or block the user. Callers set the static flags (is_profile,
 * is_from_chat, allow_action, is_monkaki, is_group_detail) and distance before the activity
 * starts, and onCreate reads them once to pick which views show and which click listener each
 * button ends up with. Perkie taps record the tapped count view and is_sending_perkie in static
 * fields, then hand json_user and its row from user_position to ClickFunction or HttpHelpers.
 * onDestroy clears most flags, but allow_action and json_user keep their values.
 */
package com.brabevel.lunchkaki.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.ClickFunction;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageDownloader;
import com.brabevel.lunchkaki.helpers.ImageGifCircleDownloader;
import com.brabevel.lunchkaki.models.Blocks;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Requests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerkiesUserDetailsActivity extends AbstractActivity {
    /**
     * Hides the send and block buttons, makes the perkie buttons send straight to the server, and
     * is set back to false by onCreate once those listeners are set.
     */
    public static boolean is_from_chat = false;
    /**
     * Text for the location row; an empty string hides the location text and its icon, and
     * onDestroy resets it to empty.
     */
    public static String distance = "";
    /**
     * The count view (burger, coffee or cake) of the perkie most recently tapped; it is static, so
     * it still holds its value after this activity's listeners return.
     */
    public static TextView perkie_text_view;
    /**
     * Cleared at the start of each onCreate and set to true by every perkie listener and by a
     * confirmed block.
     */
    public static boolean is_sending_perkie = false;
    /**
     * When true, json_user is replaced by the signed-in user's own record and given derived age
     * and perkie counts, and both action buttons are hidden.
     */
    public static boolean is_profile = false;
    private ImageView image_cover;
    public static boolean is_monkaki = false;
    public static boolean is_group_detail = false;
    public static boolean is_group_lunch_detail = false;
    /**
     * Only when true do the perkie, send and block buttons get the plain listeners; without it the
     * perkie buttons stay unwired unless one of the other mode flags sets them.
     */
    public static boolean allow_action=false;
    /**
     * Filled with json_user's user_id in monkaki mode and cleared in onDestroy.
     */
    public static String monkaki_id = "";
    /**
     * The user whose details are shown and the target of every action here; it must hold
     * display_name, industry, animation_file_name, avatar_file_name, age_range, status_message,
     * description, interests, use_app_for, burgers, coffees, cakes and user_id, or onCreate stops
     * at the first missing key.
     */
    public static JSONObject json_user = null;

    private ImageGifCircleDownloader i_loader;
    private ImageView avatar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Every step below runs in one try, so the first failing lookup or parse skips the
            // rest of the setup, including all later click wiring.
            is_sending_perkie = false;
            // This must come before any field read below, because the profile view replaces
            // json_user with a fresh parse of the signed-in user's record.
            if (is_profile) {
                json_user = new JSONObject(AbstractActivity.user.myself);
            }

            ActivityHistoryManager.addNewActivity(this);
            this.setContentView(R.layout.layout_main_no_bottom);
            super.handleBody(R.layout.activity_perkies_user_details);
            self.handleHeader(R.layout.layout_header_perkie_user_detail);

            TextView display_name = (TextView) findViewById(R.id.display_name);
            display_name.setText(json_user.getString("display_name"));
            TextView industry = (TextView) findViewById(R.id.industry);
            industry.setText(json_user.getString("industry"));

            // org.json returns "null" from getString for a JSON null, so this check catches both a
            // JSON null and the literal text.
            if(json_user.getString("animation_file_name").equals("null")){
                display_name.getLayoutParams().width = super.gif_self.convertDpToPx(200);
                findViewById(R.id.cicleoverlay).setVisibility(View.GONE);
                findViewById(R.id.img_avatar).setVisibility(View.GONE);
            }else{
                // The name column is narrowed from 200dp to 150dp whenever the animated avatar is
                // shown beside it.
                display_name.getLayoutParams().width = super.gif_self.convertDpToPx(150);
                avatar = (ImageView) findViewById(R.id.img_avatar_new);
                avatar.setVisibility(View.VISIBLE);
                findViewById(R.id.cicleoverlay).setVisibility(View.VISIBLE);

                i_loader = new ImageGifCircleDownloader(avatar);
                i_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json_user.getString("animation_file_name"));
            }

            image_cover = (ImageView) findViewById(R.id.img_avatar_cover);
            image_cover.setTag(json_user.getString("avatar_file_name"));
            // The default avatar is set before the download starts, so it stays in place until the
            // downloader supplies the real image.
            image_cover.setImageResource(R.drawable.default_avatar);
            ImageDownloader task = new ImageDownloader(image_cover);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json_user.getString("avatar_file_name"));


            if (!distance.equals("")) {
                TextView location = (TextView) findViewById(R.id.location);
                location.setText(distance);
            } else {
                findViewById(R.id.location).setVisibility(View.GONE);
                findViewById(R.id.img_location).setVisibility(View.GONE);
            }
            // The block button is made visible and given the plain block listener here; the
            // is_from_chat and is_profile branches below may hide it again, and later branches may
            // swap its listener.
            findViewById(R.id.block_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.block_btn).setOnClickListener(blockUser());
            if (is_from_chat) {
                findViewById(R.id.send_button).setVisibility(View.GONE);
                findViewById(R.id.block_btn).setVisibility(View.GONE);
            }else{
                findViewById(R.id.send_button).setVisibility(View.VISIBLE);
            }
            // The profile branch runs after the chat branch, so the profile view hides both
            // buttons whatever is_from_chat says.
            if (is_profile) {
                set_user_as_current_user();
                findViewById(R.id.send_button).setVisibility(View.GONE);
                findViewById(R.id.block_btn).setVisibility(View.GONE);
            }else{
                if (is_from_chat) {
                    findViewById(R.id.send_button).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.send_button).setVisibility(View.VISIBLE);
                }
            }


            // age_range is read as gender, low and high joined by underscores; for example
            // "m_25_30" shows the male icon and the text "25 - 30", and any first part other than
            // "m" shows the female icon.
            String[] age_data = json_user.getString("age_range").split("_");
            if (age_data[0].equals("m")) {
                ImageView male = (ImageView) findViewById(R.id.img_male);
                male.setVisibility(View.VISIBLE);
                ImageView female = (ImageView) findViewById(R.id.img_female);
                female.setVisibility(View.GONE);
            } else {
                ImageView male = (ImageView) findViewById(R.id.img_male);
                male.setVisibility(View.GONE);
                ImageView female = (ImageView) findViewById(R.id.img_female);
                female.setVisibility(View.VISIBLE);
            }

            TextView age = (TextView) findViewById(R.id.age);
            age.setText(age_data[1] + " - " + age_data[2]);

            TextView status_message = (TextView) findViewById(R.id.status_message);
            status_message.setText(json_user.getString("status_message"));
            if(json_user.getString("status_message").equals("")){
                findViewById(R.id.status_message).setVisibility(View.GONE);
            }else{
                findViewById(R.id.status_message).setVisibility(View.VISIBLE);
            }

            TextView description = (TextView) findViewById(R.id.user_description);
            description.setText(json_user.getString("description"));

            // Both interest lists are comma-separated ids that Constants.interest_data turns into
            // names; both loops start at index 1, so the first token of each list is never read,
            // as in ",3,5" giving the ids 3 and 5.
            String[] list_interests_from_other = json_user.getString("interests").split(",");
            // The signed-in user's own interests are parsed again here, even when json_user is
            // already that user's record.
            String[] list_my_interests = new JSONObject(AbstractActivity.user.myself).getString("interests").split(",");

            String same_interests = "";
            String different_interests= "";

            // Each of the other user's ids goes into same_interests for every match in my list, or
            // into different_interests when nothing matches; for example other ",3,5" and mine
            // ",5,7" give same = name(5) and different = name(3).
            for (int x = 1;x < list_interests_from_other.length;x++) {
                boolean found = false;
                for(int i = 1;i < list_my_interests.length;i++){
                    if(list_interests_from_other[x].equals(list_my_interests[i])){
                        if(same_interests.equals("")){
                            same_interests = Constants.interest_data.get(Integer.parseInt(list_interests_from_other[x]));
                            found=true;
                        }else{
                            same_interests = same_interests + ", " + Constants.interest_data.get(Integer.parseInt(list_interests_from_other[x]));
                            found=true;
                        }

                    }
                }
                // A duplicate id in my list adds the same name to same_interests more than once,
                // because the inner loop does not stop at the first match.
                if(found==false) {
                    if(different_interests.equals("")) {
                        different_interests = Constants.interest_data.get(Integer.parseInt(list_interests_from_other[x]));
                    }
                    else {
                        different_interests = different_interests + ", " + Constants.interest_data.get(Integer.parseInt(list_interests_from_other[x]));
                    }
                }
            }

            // The up-for section stays in its layout state unless the key exists and is non-empty;
            // it is then shown and filled with names from Constants.upfors_data, again skipping
            // the first token.
            if (json_user.has("upfors") && !json_user.getString("upfors").equals("")) {
                findViewById(R.id.upfors_header).setVisibility(View.VISIBLE);
                findViewById(R.id.upfors).setVisibility(View.VISIBLE);
                String[] list_upfors_from_other = json_user.getString("upfors").split(",");
                String upfors = "";
                for (int x = 1;x < list_upfors_from_other.length;x++) {
                    if(upfors.equals("")) {
                        upfors = upfors + Constants.upfors_data.get(Integer.parseInt(list_upfors_from_other[x]));
                    }
                    else {
                        upfors = upfors + ", " + Constants.upfors_data.get(Integer.parseInt(list_upfors_from_other[x]));
                    }
                }
                ((TextView) findViewById(R.id.upfors)).setText(upfors);
            }

            // Each body view is filled or hidden by its own list; the checks below then pick the
            // layout for the combination.
            if(!same_interests.equals("")) {
                TextView interests = (TextView) findViewById(R.id.same_interests_body_1);
                interests.setText(same_interests);
            }else{
                findViewById(R.id.same_interests_body_1).setVisibility(View.GONE);
            }
            if(!different_interests.equals("")) {
                TextView interests2 = (TextView) findViewById(R.id.same_interests_body_2);
                interests2.setText(different_interests);
            }else{
                findViewById(R.id.same_interests_body_2).setVisibility(View.GONE);
            }

            // No interests hide the header; only shared interests move the text into the
            // single-column view; any other mix keeps the two-column views and hides the single
            // one.
            if(same_interests.equals("") && different_interests.equals("")){
                findViewById(R.id.same_interests_header).setVisibility(View.GONE);
            }else if(!same_interests.equals("") && different_interests.equals("")){
                findViewById(R.id.same_interests_body_1).setVisibility(View.GONE);
                findViewById(R.id.same_interests_body_2).setVisibility(View.GONE);
                TextView interests3 = (TextView) findViewById(R.id.same_interests_body_1_only);
                interests3.setText(same_interests);
            }else{
                findViewById(R.id.same_interests_body_1_only).setVisibility(View.GONE);
            }
            ImageView burger_img = (ImageView) findViewById(R.id.burger_img);
            burger_img.setImageResource(R.drawable.p_burger);
            ImageView coffee_img = (ImageView) findViewById(R.id.coffee_img);
            coffee_img.setImageResource(R.drawable.p_coffee);
            ImageView cake_img = (ImageView) findViewById(R.id.cake_img);
            cake_img.setImageResource(R.drawable.p_cake);

            // The three icons are first reset to their plain images, then only the icon that
            // matches one of these three exact status texts gets its highlighted image.
            if(json_user.getString("status_message").equals("My stomach's growling")){
                ImageView burger_img2 = (ImageView) findViewById(R.id.burger_img);
                burger_img2.setImageResource(R.drawable.p_burger_h);
            }else if(json_user.getString("status_message").equals("I miss the bed")){
                ImageView coffee_img2 = (ImageView) findViewById(R.id.coffee_img);
                coffee_img2.setImageResource(R.drawable.p_coffee_h);
            }else if(json_user.getString("status_message").equals("Craving for something sweet")){
                ImageView cake_img2 = (ImageView) findViewById(R.id.cake_img);
                cake_img2.setImageResource(R.drawable.p_cake_h);
            }

            findViewById(R.id.app_for).setVisibility(View.VISIBLE);
            // Codes "1" and "2" set their own text, colour and background, "3" sets only the text
            // and keeps the layout's styling, and any other value hides the label.
            if(json_user.getString("use_app_for").equals("1")){
                ((TextView)findViewById(R.id.app_for)).setText("Anything Goes");
                ((TextView)findViewById(R.id.app_for)).setTextColor(getResources().getColor(R.color.black));
                ((TextView)findViewById(R.id.app_for)).setBackground(getResources().getDrawable(R.drawable.border_title_yellow));
            }else if(json_user.getString("use_app_for").equals("2")){
                ((TextView)findViewById(R.id.app_for)).setText("Friends Only");
                ((TextView)findViewById(R.id.app_for)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)findViewById(R.id.app_for)).setBackground(getResources().getDrawable(R.drawable.border_title_pink));
            }else if(json_user.getString("use_app_for").equals("3")){
                ((TextView)findViewById(R.id.app_for)).setText("Business Agenda");
            }else{
                findViewById(R.id.app_for).setVisibility(View.GONE);
            }

            TextView burger_txt = (TextView) findViewById(R.id.burger_txt);
            burger_txt.setText(json_user.getString("burgers"));
            TextView coffee_txt = (TextView) findViewById(R.id.coffee_txt);
            coffee_txt.setText(json_user.getString("coffees"));
            TextView cake_txt = (TextView) findViewById(R.id.cake_txt);
            cake_txt.setText(json_user.getString("cakes"));
            // The listeners are assigned in order: plain, then monkaki, then group, then chat; a
            // later block replaces a button's earlier listener, so for example is_monkaki swaps
            // the block button to blockUserMonkaki.
            if(allow_action){
                View send_burger = findViewById(R.id.burger_button);
                send_burger.setOnClickListener(sendPerkie("0"));
                View send_coffee = findViewById(R.id.coffee_button);
                send_coffee.setOnClickListener(sendPerkie("1"));
                View send_cake = findViewById(R.id.cake_button);
                send_cake.setOnClickListener(sendPerkie("2"));

                View send_button = findViewById(R.id.send_button);
                send_button.setOnClickListener(sendRequest());
                View block_btn = findViewById(R.id.block_btn);
                block_btn.setOnClickListener(blockUser());
            }

            if (is_monkaki) {
                // monkaki_id is set only here; the block listener below first checks whether this
                // user is already blocked.
                monkaki_id = json_user.getString("user_id");
                View send_request_monkaki = findViewById(R.id.send_button);
                send_request_monkaki.setOnClickListener(sendRequest());
                View block_user_monkaki = findViewById(R.id.block_btn);
                block_user_monkaki.setOnClickListener(blockUserMonkaki());
                View send_burger_monkaki = findViewById(R.id.burger_button);
                send_burger_monkaki.setOnClickListener(sendPerkieMonkaki("0"));
                View send_coffee_monkaki = findViewById(R.id.coffee_button);
                send_coffee_monkaki.setOnClickListener(sendPerkieMonkaki("1"));
                View send_cake_monkaki = findViewById(R.id.cake_button);
                send_cake_monkaki.setOnClickListener(sendPerkieMonkaki("2"));

            }
            // Group detail rewires the perkie and send buttons but leaves the block button's
            // listener as set above.
            if (is_group_detail) {

                View send_request_monkaki = findViewById(R.id.send_button);
                send_request_monkaki.setOnClickListener(sendRequest());

                View send_burger_monkaki = findViewById(R.id.burger_button);
                send_burger_monkaki.setOnClickListener(sendPerkieMonkaki("0"));
                View send_coffee_monkaki = findViewById(R.id.coffee_button);
                send_coffee_monkaki.setOnClickListener(sendPerkieMonkaki("1"));
                View send_cake_monkaki = findViewById(R.id.cake_button);
                send_cake_monkaki.setOnClickListener(sendPerkieMonkaki("2"));

            }

            if (is_from_chat) {
                // The flag is cleared here, so the next opening of this screen does not inherit
                // chat mode unless the caller sets it again.
                is_from_chat = false;

                // In chat mode the perkie buttons post straight to the server through
                // sendPerkieFromChat instead of going through ClickFunction.
                View send_burger = findViewById(R.id.burger_button);
                send_burger.setOnClickListener(sendPerkieFromChat("0"));
                View send_coffee = findViewById(R.id.coffee_button);
                send_coffee.setOnClickListener(sendPerkieFromChat("1"));
                View send_cake = findViewById(R.id.cake_button);
                send_cake.setOnClickListener(sendPerkieFromChat("2"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives age_range and the three perkie counts for the signed-in user, in the same formats
     * that onCreate reads from other users' records.
     */
    public void set_user_as_current_user() {
        try {
            String age_data = "";

            // Age counts whole years from the year parts only; for example a current year 27 years
            // after the birth year gives 27, even before the birthday in that year.
            String current_time = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            String[] current_time_data = current_time.split("-");
            String[] date_of_birth_data = json_user.getString("date_of_birth").split("-");
            int age = Integer.parseInt(current_time_data[0]) - Integer.parseInt(date_of_birth_data[0]);

            // Any gender other than "male" is stored with the "f_" prefix.
            if (json_user.getString("gender").equals("male")) {
                age_data = age_data + "m_";
            } else {
                age_data = age_data + "f_";
            }
            // An age under 18 adds no range, leaving just the gender prefix; over 35 adds
            // "above_35".
            if (age >= 18 && age <= 24) {
                age_data = age_data + "18_24";
            } else if (age >= 25 && age <= 30) {
                age_data = age_data + "25_30";
            } else if (age >= 31 && age <= 35) {
                age_data = age_data + "31_35";
            } else if (age > 35) {
                age_data = age_data + "above_35";
            }

            // user.food_number must be a JSON array with at least three entries, read as burger,
            // coffee and cake counts at indexes 0, 1 and 2.
            JSONArray food_numbers = new JSONArray(user.food_number);

            json_user.put("age_range", age_data);
            json_user.put("burgers", food_numbers.get(0).toString());
            json_user.put("coffees", food_numbers.get(1).toString());
            json_user.put("cakes", food_numbers.get(2).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type "0" is burger, "1" coffee and "2" cake, and the matching count view is kept in
     * perkie_text_view. The target user is json_user, and its row in the list behind is updated.
     */
    public View.OnClickListener sendPerkie(final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the count view are set before ClickFunction runs, and they are left
                // set even if the call throws.
                is_sending_perkie = true;
                switch (type) {
                    case "0":
                        perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.burger_txt);
                        break;
                    case "1":
                        perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.coffee_txt);
                        break;
                    case "2":
                        perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.cake_txt);

                        break;
                    default:
                }
                // user_position may return -1 when json_user is not in the list behind; that value
                // is passed through unchanged.
                try {
                    ClickFunction.executeClickPerkie(user_position(), json_user.toString(), type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Same steps as sendPerkie for the monkaki and group views, but without a try, so an exception
     * from executeClickPerkie is not caught here.
     */
    public View.OnClickListener sendPerkieMonkaki(final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_sending_perkie = true;
                switch (type) {
                    case "0":
                        perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.burger_txt);
                        break;
                    case "1":
                        perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.coffee_txt);
                        break;
                    case "2":
                        perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.cake_txt);

                        break;
                    default:
                }

                ClickFunction.executeClickPerkie(user_position(), json_user.toString(), type);
            }
        };
    }

    /**
     * Sends the perkie through HttpHelpers, blocked while the signed-in user is invisible and
     * limited to one send per five seconds across every listener that shares
     * ClickFunction.can_send.
     */
    public View.OnClickListener sendPerkieFromChat(final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject myself = new JSONObject(AbstractActivity.user.myself);
                    boolean temporary_invicible = false;
                    // "four_hours" or "forever" counts as invisible and ends the click after the
                    // dialog; if the user's own record cannot be parsed, the error is printed and
                    // the send goes ahead.
                    if (myself.getString("unavailable").equals("four_hours") || myself.getString("unavailable").equals("forever")) {
                        temporary_invicible = true;
                    }
                    if (temporary_invicible) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(gif_self);
                        builder.setMessage(R.string.invisible_mode);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A tap while can_send is false does nothing; the flag is cleared right away and
                // set back by a Handler 5000 ms later, so two taps 3 seconds apart send once.
                if (!ClickFunction.can_send) {
                    return;
                }
                ClickFunction.can_send = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ClickFunction.can_send = true;
                    }
                }, 5000);
                try {
                    is_sending_perkie = true;
                    // There is no default case, so an unknown type leaves perkie_text_view
                    // pointing at the last tapped count view.
                    switch (type) {
                        case "0":
                            perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.burger_txt);
                            break;
                        case "1":
                            perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.coffee_txt);
                            break;
                        case "2":
                            perkie_text_view = (TextView) PerkiesUserDetailsActivity.this.findViewById(R.id.cake_txt);
                    }

                    // The request body carries only perkie_type ("0", "1" or "2") and receiver_id,
                    // taken from json_user.
                    JSONObject json_object = new JSONObject();
                    json_object.put("perkie_type", type);
                    json_object.put("receiver_id", json_user.getString("user_id"));
                    HttpHelpers.sendPerkie sendPerkie = new HttpHelpers.sendPerkie();
                    sendPerkie.execute(json_object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Opens the send-request popup, but first stops for invisible mode and asks again when a chat
     * or a pending request with this user already exists.
     */
    public View.OnClickListener sendRequest() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject myself = new JSONObject(AbstractActivity.user.myself);


                    boolean temporary_invicible = false;
                    // The invisibility check matches the one in sendPerkieFromChat; a parse
                    // failure of the own record is printed and the request flow goes on.
                    if (myself.getString("unavailable").equals("four_hours") || myself.getString("unavailable").equals("forever")) {
                        temporary_invicible = true;
                    }
                    if (temporary_invicible) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(gif_self);
                        builder.setMessage(R.string.invisible_mode);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    final String receiver_id = json_user.getString("user_id");
                    // adapter_position is stored before any dialog opens, so it is already set
                    // when the popup later sends the request.
                    adapter_position = user_position();
                    Chats chats = new Chats(gif_self);
                    // The chat check comes first, so a user with both a chat and a pending request
                    // only gets the chat warning.
                    boolean chat = chats.haveChatWithUser(receiver_id);

                    if (chat) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(gif_self);
                        builder.setMessage("You have an existing chat with this user, do you want to send another request?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }

                    // Pending requests are checked only when no chat exists, and confirming either
                    // warning opens the same popup as the plain path.
                    Requests requests = new Requests(gif_self);
                    boolean request = requests.haveRequestWithUser(receiver_id);

                    if (request) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(gif_self);
                        builder.setMessage("You have a pending request with this user, do you want to send another request?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }

                    // No chat and no pending request means the popup opens without any
                    // confirmation.
                    gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Asks for confirmation every time, with no check for an earlier block.
     */
    public View.OnClickListener blockUser() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockUSerDialog(blockUserDialogClickListener);
            }
        };
    }

    /**
     * Reads the stored blocks first, and asks for confirmation only when no block for this user_id
     * is found; otherwise it tells the user the block already exists.
     */
    public View.OnClickListener blockUserMonkaki() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Blocks blocks = new Blocks(gif_self);
                    JSONObject temp_block = blocks.getBlockById(json_user.getString("user_id"));
                    if (temp_block == null) {
                        blockUSerDialog(blockUserMonkakiDialogClickListener);
                    } else {
                        gif_self.showPopup("You have already blocked this user");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * After a confirmed monkaki block, the user is blocked and the search screen opens; unlike the
     * plain block, is_sending_perkie is not set.
     */
    DialogInterface.OnClickListener blockUserMonkakiDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The row from user_position and json_user are read when the dialog button is
                    // pressed, not when the dialog was built.
                    ClickFunction.executeBlockUser(user_position(), json_user.toString());
                    openActivity(AbstractActivity.gif_self, SearchKakiActivity.class);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Confirmed plain block: is_sending_perkie is set and ClickFunction blocks json_user, and this
     * screen stays open.
     */
    DialogInterface.OnClickListener blockUserDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Blocking also sets is_sending_perkie, as a perkie send does. The blocked
                    // user is json_user.
                    PerkiesUserDetailsActivity.is_sending_perkie = true;
                    ClickFunction.executeBlockUser(user_position(), json_user.toString());

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * The row of json_user in the list behind, or -1 where that user is not in it.
     */
    private static int user_position() {
        // Static, so it reads the static json_user and adapter; a null list from
        // AdapterDataSwitcher returns -1 without looping.
        ArrayList<String> data = new AdapterDataSwitcher().create(adapter);
        for (int i = 0; data != null && i < data.size(); i++) {
            try {
                // The first row whose user_id matches wins; a row that cannot be parsed is printed
                // and skipped, and a later row may still match.
                if (new JSONObject(data.get(i)).optString("user_id").equals(json_user.getString("user_id")))
                    return i;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        // Resets the per-visit flags so the next screen starts in plain mode; is_from_chat,
        // allow_action, json_user and perkie_text_view are not reset here.
        distance = "";
        is_profile = false;
        is_monkaki = false;
        is_group_detail = false;
        is_group_lunch_detail = false;
        monkaki_id = "";
        super.onDestroy();
    }

    /**
     * One listener gets both buttons and tells them apart by the which value, so "No" reaches the
     * BUTTON_NEGATIVE case and does nothing.
     */
    public void blockUSerDialog(DialogInterface.OnClickListener dialogInterface) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(gif_self);
        builder1.setMessage("Do you want to block this user?");
        builder1.setNegativeButton("No", dialogInterface);
        builder1.setPositiveButton("Yes", dialogInterface);
        builder1.show();
    }

}
