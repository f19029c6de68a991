package com.brabevel.lunchkaki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Requests;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the search and last-minute lists. Each entry is one user as a JSON string (Users keys,
 * distance and show_button; last-minute rows also carry same_interests).
 */
public class SearchKakiAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    public Context context;
    public ArrayList<String> data;

    public SearchKakiAdapter(Context context, ArrayList<String> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_last_min_lunch, null);
        try {
            vi.setBackgroundResource(R.color.white);
            JSONObject jObj = new JSONObject(data.get(position));

            ((TextView) vi.findViewById(R.id.text)).setText(jObj.getString("distance"));
            ((TextView) vi.findViewById(R.id.user_name)).setText(jObj.getString("display_name"));
            ((TextView) vi.findViewById(R.id.user_description)).setText(jObj.getString("description").replaceAll("\n\n", "\n"));
            TextView status_message = vi.findViewById(R.id.status_message);
            status_message.setText(jObj.getString("status_message"));
            status_message.setVisibility(jObj.getString("status_message").equals("") ? View.GONE : View.VISIBLE);
            ((TextView) vi.findViewById(R.id.burger_txt)).setText(jObj.getString("burgers"));
            ((TextView) vi.findViewById(R.id.coffee_txt)).setText(jObj.getString("coffees"));
            ((TextView) vi.findViewById(R.id.cake_txt)).setText(jObj.getString("cakes"));
            ((ImageView) vi.findViewById(R.id.burger_img)).setImageResource(R.drawable.burger);
            ((ImageView) vi.findViewById(R.id.coffee_img)).setImageResource(R.drawable.coffee);
            ((ImageView) vi.findViewById(R.id.cake_img)).setImageResource(R.drawable.cake);

            // Search rows have no same_interests, so the label is hidden there.
            TextView same_interests = vi.findViewById(R.id.same_interests);
            if (jObj.has("same_interests")) {
                same_interests.setText(jObj.getString("same_interests") + " mutual interests");
                same_interests.setVisibility(View.VISIBLE);
                same_interests.setOnClickListener(ClickFunction.clickUserDetail(context, position, true));
            } else {
                same_interests.setVisibility(View.GONE);
            }

            CircularImageView image = vi.findViewById(R.id.img_avatar);
            image.setTag(jObj.getString("avatar_file_name"));
            image.setImageResource(R.drawable.default_avatar);
            new ImageListDownloader(image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jObj.getString("avatar_file_name"));
            image.setOnClickListener(ClickFunction.clickUserDetail(context, position, true));

            vi.findViewById(R.id.block_button).setVisibility(jObj.getString("show_button").equals("yes") ? View.VISIBLE : View.GONE);

            vi.findViewById(R.id.row_last_min).setOnClickListener(clickRow(position));
            vi.findViewById(R.id.row_last_min).setOnLongClickListener(longClickRow(position));
            vi.findViewById(R.id.burger_button).setOnClickListener(ClickFunction.clickPerkie(position, data.get(position), "0"));
            vi.findViewById(R.id.coffee_button).setOnClickListener(ClickFunction.clickPerkie(position, data.get(position), "1"));
            vi.findViewById(R.id.cake_button).setOnClickListener(ClickFunction.clickPerkie(position, data.get(position), "2"));
            vi.findViewById(R.id.block_button).setOnClickListener(ClickFunction.clickBlock(position, data.get(position)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Toggles show_button and writes the entry back, so the block button survives rebinding.
     */
    public View.OnLongClickListener longClickRow(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    JSONObject jObj = new JSONObject(data.get(position));
                    boolean show = !jObj.getString("show_button").equals("yes");
                    jObj.put("show_button", show ? "yes" : "no");
                    view.findViewById(R.id.block_button).setVisibility(show ? View.VISIBLE : View.GONE);
                    data.set(position, jObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    /**
     * Opens the lunch request popup, after a confirmation when a chat or a pending request with
     * this user already exists.
     */
    public View.OnClickListener clickRow(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String user_id = new JSONObject(data.get(position)).getString("user_id");
                    String message = null;
                    if (new Chats(AbstractActivity.gif_self).haveChatWithUser(user_id)) {
                        message = "You have an existing chat with this user, do you want to send another request?";
                    } else if (new Requests(AbstractActivity.gif_self).haveRequestWithUser(user_id)) {
                        message = "You have a pending request with this user, do you want to send another request?";
                    }
                    if (message == null) {
                        showSendRequest(position);
                        return;
                    }
                    new AlertDialog.Builder(AbstractActivity.gif_self)
                            .setMessage(message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showSendRequest(position);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private static void showSendRequest(int position) {
        AbstractActivity.adapter_position = position;
        AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
    }
}
