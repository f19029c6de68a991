/*
 * Binds a list of chat rows, each held as one JSON object string, to row_chats views. One-to-one
 * chats show a single downloaded avatar with optional block and delete buttons, and group chats
 * show up to six small member avatars plus a date and time. getView and the click handlers share
 * only the data list: each reparses the string at its position, and the long-press handler writes
 * a toggled "show_button" value back into it. The click handlers record the position in
 * AbstractActivity.adapter_position before they open a chat screen or start a delete request.
 * removeChatRow is a static entry point that can be called without an adapter.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsAdapter extends BaseAdapter {
    public Context context;
    /**
     * One JSON object string per row; getView reads keys such as is_group, users, group_avatars,
     * show_button, label, unread_message and format_created_at from it.
     */
    public ArrayList<String> data;
    /**
     * Shared by every instance of this class; each new adapter replaces it with an inflater from
     * its own context.
     */
    private static LayoutInflater inflater = null;

    public ChatsAdapter(Context a, ArrayList<String> d) {
        context = a;
        data = d;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The id is just the position, so ids shift whenever rows are removed from data.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled views come back with the previous row's state, so both branches below set every
        // visibility they rely on instead of assuming layout defaults.
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_chats, null);

        JSONObject row_object = null;
        CircularImageView img_avatar;

        try {
            // Every key read below must be present; a JSONException skips all remaining steps for
            // this row, including the listener bindings.
            row_object = new JSONObject(data.get(position));
            LinearLayout list_avatar = (LinearLayout) vi.findViewById(R.id.list_avatar);
            // Clears the group icons added by an earlier bind of this recycled view; without it a
            // reused group row would keep adding icons.
            list_avatar.removeAllViews();
            // Only the exact string "0" counts as a one-to-one chat; any other value, including a
            // missing-type "1" or "2", takes the group branch.
            if (row_object.getString("is_group").equals("0")) {
                vi.findViewById(R.id.img_avatar_group).setVisibility(View.GONE);
                img_avatar = (CircularImageView) vi.findViewById(R.id.img_avatar);
                // The view gets the file name as its tag and the default image before the download
                // starts, so a recycled view does not keep the previous row's picture while
                // loading.
                img_avatar.setTag(row_object.getJSONObject("users").getString("avatar_file_name"));
                img_avatar.setImageResource(R.drawable.default_avatar);
                img_avatar.setBorderColor(context.getResources().getColor(R.color.border_form));
                new ImageListDownloader(img_avatar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, row_object.getJSONObject("users").getString("avatar_file_name"));

                ((TextView) vi.findViewById(R.id.user_name)).setText(row_object.getJSONObject("users").getString("display_name"));
                // One-to-one rows show both block and delete while "show_button" is "yes".
                if (row_object.getString("show_button").equals("yes")) {
                    ((Button) vi.findViewById(R.id.button_block)).setVisibility(Button.VISIBLE);
                    ((Button) vi.findViewById(R.id.button_delete)).setVisibility(Button.VISIBLE);
                } else {
                    ((Button) vi.findViewById(R.id.button_block)).setVisibility(Button.GONE);
                    ((Button) vi.findViewById(R.id.button_delete)).setVisibility(Button.GONE);
                }

                ((TextView) vi.findViewById(R.id.group_date)).setVisibility(View.GONE);
                ((TextView) vi.findViewById(R.id.group_time)).setVisibility(View.GONE);
                ((TextView) vi.findViewById(R.id.chat_last_message)).setVisibility(View.VISIBLE);
            } else {
                // Group rows reuse the single avatar view for a fixed group image, and an empty
                // tag replaces any file name left by a one-to-one bind.
                CircularImageView img = (CircularImageView) vi.findViewById(R.id.img_avatar);
                img.setImageResource(R.drawable.image_chat_group);
                img.setTag("");
                vi.findViewById(R.id.img_avatar_group).setVisibility(View.VISIBLE);
                ((TextView) vi.findViewById(R.id.user_name)).setText(row_object.getString("group_title"));

                // Icon side in pixels, for example a 1080 px screen with convertDpToPx(230)
                // returning 690 gives (1080 - 690) / 6 = 65 px squares.
                int screen_width = AbstractActivity.gif_self.getWidthScreen() - AbstractActivity.gif_self.convertDpToPx(230);
                screen_width = screen_width / 6;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screen_width, screen_width);
                // One LayoutParams object is shared by all icons of the row: a top margin of 10 dp
                // and a right margin of 5 dp.
                layoutParams.setMargins(0, AbstractActivity.gif_self.convertDpToPx(10), AbstractActivity.gif_self.convertDpToPx(5), 0);

                // group_avatars is stored as a string that itself holds a JSON array, so it is
                // parsed a second time here.
                JSONArray group_avatars = new JSONArray(row_object.getString("group_avatars"));
                int avatars_length = group_avatars.length();
                // At most six icons are drawn; a group with 8 avatars shows the first 6.
                if (avatars_length > 6) {
                    avatars_length = 6;
                }
                for (int x = 0; x < avatars_length; x++) {
                    img_avatar = new CircularImageView(context);
                    img_avatar.setImageResource(R.drawable.default_avatar);
                    img_avatar.setLayoutParams(layoutParams);
                    img_avatar.setTag(group_avatars.getString(x));
                    img_avatar.setBorderColor(context.getResources().getColor(R.color.border_form));
                    new ImageListDownloader(img_avatar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group_avatars.getString(x));
                    list_avatar.addView(img_avatar);
                }
                // Group rows never show the block button, only delete.
                if (row_object.getString("show_button").equals("yes")) {
                    ((Button) vi.findViewById(R.id.button_block)).setVisibility(Button.GONE);
                    ((Button) vi.findViewById(R.id.button_delete)).setVisibility(Button.VISIBLE);
                } else {
                    ((Button) vi.findViewById(R.id.button_block)).setVisibility(Button.GONE);
                    ((Button) vi.findViewById(R.id.button_delete)).setVisibility(Button.GONE);
                }

                ((TextView) vi.findViewById(R.id.chat_last_message)).setVisibility(View.GONE);
                ((TextView) vi.findViewById(R.id.group_date)).setVisibility(View.VISIBLE);
                ((TextView) vi.findViewById(R.id.group_time)).setVisibility(View.VISIBLE);
                ((TextView) vi.findViewById(R.id.group_date)).setText(row_object.getString("group_date"));
                ((TextView) vi.findViewById(R.id.group_time)).setText(row_object.getString("group_time"));
            }

            ((TextView) vi.findViewById(R.id.chat_timing)).setText(row_object.getString("format_created_at"));
            ((TextView) vi.findViewById(R.id.chat_last_message)).setText(row_object.getString("conversation"));
            ((TextView) vi.findViewById(R.id.chat_number)).setText(row_object.getString("unread_message"));
            // The unread badge hides for "" or "0" and shows for any other text, for example "3".
            if (row_object.getString("unread_message").equals("") || row_object.getString("unread_message").equals("0")) {
                vi.findViewById(R.id.chat_number).setVisibility(View.GONE);
            } else {
                vi.findViewById(R.id.chat_number).setVisibility(View.VISIBLE);
            }
            ((TextView) vi.findViewById(R.id.chat_label)).setText(row_object.getString("label"));
            // An empty label hides its view so it takes no space.
            if (row_object.getString("label").equals("")) {
                vi.findViewById(R.id.chat_label).setVisibility(View.GONE);
            } else {
                vi.findViewById(R.id.chat_label).setVisibility(View.VISIBLE);
            }

            // While the action buttons are out, the label is hidden even when it has text,
            // matching what the long-press handler does.
            if (row_object.getString("show_button").equals("yes")) {
                vi.findViewById(R.id.chat_label).setVisibility(View.GONE);
            }

            ((LinearLayout) vi.findViewById(R.id.row_chat)).setClickable(true);
            ((LinearLayout) vi.findViewById(R.id.row_chat)).setOnClickListener(clickRowChat(position));

            ((LinearLayout) vi.findViewById(R.id.row_chat)).setLongClickable(true);
            ((LinearLayout) vi.findViewById(R.id.row_chat)).setOnLongClickListener(longClickChatRow(position));

            ((Button) vi.findViewById(R.id.button_block)).setClickable(true);
            ((Button) vi.findViewById(R.id.button_block)).setOnClickListener(ClickFunction.clickBlock(position, data.get(position)));

            ((Button) vi.findViewById(R.id.button_delete)).setClickable(true);
            ((Button) vi.findViewById(R.id.button_delete)).setOnClickListener(deleteChat(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned even after a parse failure, with whatever fields were bound before the
        // exception.
        return vi;
    }

    /**
     * Toggles the row between its normal state and its action-button state, changing the pressed
     * view directly and saving the new "show_button" value. Because findViewById runs on v, the
     * buttons and label must sit inside row_chat.
     */
    public View.OnLongClickListener longClickChatRow(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // A fresh copy of the row; changes to it last only through the data.set below.
                    final JSONObject row = new JSONObject(data.get(position));
                    if (row.getString("show_button").equals("yes")) {
                        row.put("show_button", "no");
                        ((Button) v.findViewById(R.id.button_block)).setVisibility(Button.GONE);
                        ((Button) v.findViewById(R.id.button_delete)).setVisibility(Button.GONE);
                        // Hiding the buttons brings the label back only if it has text.
                        if (row.getString("label").equals("")) {
                            v.findViewById(R.id.chat_label).setVisibility(View.GONE);
                        } else {
                            v.findViewById(R.id.chat_label).setVisibility(View.VISIBLE);
                        }
                    } else {
                        row.put("show_button", "yes");
                        // The block button is offered only for one-to-one chats, the same rule
                        // getView uses.
                        if (row.getString("is_group").equals("0")) {
                            ((Button) v.findViewById(R.id.button_block)).setVisibility(Button.VISIBLE);
                        }

                        ((Button) v.findViewById(R.id.button_delete)).setVisibility(Button.VISIBLE);
                        v.findViewById(R.id.chat_label).setVisibility(View.GONE);
                    }
                    // Without this write-back, the next getView for this position would rebuild
                    // the row from the old "show_button" value and undo the toggle.
                    data.set(position, row.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true consumes the long press.
                return true;
            }
        };
    }

    /**
     * Opens the chat screen for the row, passing the chat or group id through a static field on
     * the target activity rather than through the Intent.
     */
    public View.OnClickListener clickRowChat(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Recorded first, so the position is stored even if parsing the row then
                    // fails.
                    AbstractActivity.adapter_position = position;
                    JSONObject row = new JSONObject(data.get(position));
                    if (row.getString("is_group").equals("0")) {
                        ChatBoxActivity.chat_id = row.getString("chat_id");
                        Intent i = new Intent(context, ChatBoxActivity.class);
                        context.startActivity(i);
                    } else {
                        ChatGroupActivity.group_id = row.getString("group_id");
                        Intent i = new Intent(context, ChatGroupActivity.class);
                        context.startActivity(i);

                        // After starting the group screen, a group-info request is sent with the
                        // same group_id.
                        JSONObject jResult = new JSONObject();
                        jResult.put("group_id", ChatGroupActivity.group_id);
                        new HttpHelpers.getChatGroupInfoDoNothing().execute(jResult);
                    }

                    // Only the clicked view is changed; the row's string in data keeps its label
                    // and unread count, so a later rebind shows them again.
                    v.findViewById(R.id.chat_label).setVisibility(View.GONE);
                    v.findViewById(R.id.chat_number).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends a delete request keyed by chat_id for one-to-one rows or group_id for groups; the row
     * is not removed from data here.
     */
    public View.OnClickListener deleteChat(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AbstractActivity.adapter_position = position;
                    JSONObject row = new JSONObject(data.get(position));
                    JSONObject jResult = new JSONObject();
                    if (row.getString("is_group").equals("0")) {
                        jResult.put("chat_id", row.getString("chat_id"));
                        new HttpHelpers.deleteChatBox().execute(jResult);
                    } else {
                        jResult.put("group_id", row.getString("group_id"));
                        new HttpHelpers.deleteChatGroup().execute(jResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        };
    }

    /**
     * Static, so it works without an adapter instance. The item is removed through
     * AdapterDataSwitcher rather than this instance's data. The message is added to arr_messages before
     * showAlert runs.
     */
    public static void removeChatRow(String message) {
        try {
            // If this call throws, the message is not queued and no alert is shown.
            new AdapterDataSwitcher().remove_item_from_data();

            AbstractActivity.arr_messages.add(message);
            AbstractActivity.gif_self.showAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
