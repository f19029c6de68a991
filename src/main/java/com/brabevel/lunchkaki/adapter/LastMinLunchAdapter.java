/*
 * Fills each last-minute lunch row from a JSON string in data, one per user, and wires the row's
 * clicks. getView parses the string, sets texts, icons and the avatar, then attaches listeners
 * that carry the row position. The long-click listener flips the row's show_button flag and writes
 * the JSON back into data, which getView reads on the next bind. The row click checks for an
 * existing chat, then a pending request, and opens the send-request popup after storing the
 * position in AbstractActivity.adapter_position.
 */
package com.brabevel.lunchkaki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class LastMinLunchAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares it and each constructor replaces it with one from its own
     * context.
     */
    private static LayoutInflater inflater = null;
    public Context context;
    /**
     * Each entry is a JSON object as text; getView and the listeners parse it again on each use,
     * and the long click rewrites it in place.
     */
    public ArrayList<String> data;

    public LastMinLunchAdapter(Context context, ArrayList<String> data) {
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
        final View vi;
        // A recycled row keeps whatever the last bound item set, so every visibility and image
        // below is set on both branches.
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_last_min_lunch, null);
        else
            vi = convertView;
        // A missing key or bad JSON throws into the catch below; fields after that point keep
        // their prior values and the row is still returned.
        try {
            vi.setBackgroundResource(R.color.white);

            JSONObject jObj = new JSONObject(data.get(position));

            ((TextView)vi.findViewById(R.id.text)).setText(jObj.getString("distance"));
            ((TextView)vi.findViewById(R.id.user_name)).setText(jObj.getString("display_name"));
            ((TextView) vi.findViewById(R.id.user_description)).setText(jObj.getString("description").replaceAll("\n\n", "\n"));
            ((TextView)vi.findViewById(R.id.status_message)).setText(jObj.getString("status_message"));
            ((TextView)vi.findViewById(R.id.burger_txt)).setText(jObj.getString("burgers"));
            ((TextView)vi.findViewById(R.id.coffee_txt)).setText(jObj.getString("coffees"));
            ((TextView)vi.findViewById(R.id.cake_txt)).setText(jObj.getString("cakes"));

            // Both branches give the same form of text, e.g. "3" becomes "3 mutual interests".
            if (jObj.getString("same_interests").equals("0")){
                ((TextView)vi.findViewById(R.id.same_interests)).setText("0 mutual interests");
            }else{
                ((TextView)vi.findViewById(R.id.same_interests)).setText(jObj.getString("same_interests") + " mutual interests");
            }

            // An empty status hides the line so it takes no space.
            if (jObj.getString("status_message").equals("")){
                vi.findViewById(R.id.status_message).setVisibility(View.GONE);
            }else{
                vi.findViewById(R.id.status_message).setVisibility(View.VISIBLE);
            }

            CircularImageView image       = vi.findViewById(R.id.img_avatar);

            // The tag holds the file name this row now wants, set before the default image and the
            // download so a reused view carries the current name.
            image.setTag(jObj.getString("avatar_file_name"));

            image.setImageResource(R.drawable.default_avatar);
            new ImageListDownloader(image).execute(jObj.getString("avatar_file_name"));

            // The avatar and the interest count both open the user detail for this position.
            image.setOnClickListener(ClickFunction.clickUserDetail(context, position, true));
            vi.findViewById(R.id.same_interests).setOnClickListener(ClickFunction.clickUserDetail(context, position, true));

            ((ImageView)vi.findViewById(R.id.burger_img)).setImageResource(R.drawable.burger);
            ((ImageView)vi.findViewById(R.id.coffee_img)).setImageResource(R.drawable.coffee);
            ((ImageView)vi.findViewById(R.id.cake_img)).setImageResource(R.drawable.cake);

            // All three icons were reset to plain just above, so at most one is highlighted,
            // chosen by exact status text; any other status leaves all three plain.
            if (jObj.getString("status_message").equals("My stomach's growling")){
                ((ImageView)vi.findViewById(R.id.burger_img)).setImageResource(R.drawable.burger_h);
            }else if (jObj.getString("status_message").equals("I miss the bed")){
                ((ImageView)vi.findViewById(R.id.coffee_img)).setImageResource(R.drawable.coffee_h);
            }else if (jObj.getString("status_message").equals("Craving for something sweet")){
                ((ImageView)vi.findViewById(R.id.cake_img)).setImageResource(R.drawable.cake_h);
            }

            // show_button is a per-row flag kept in the JSON string; "yes" shows the block button,
            // anything else hides it.
            if (jObj.getString("show_button").equals("yes")){
                ((Button) vi.findViewById(R.id.block_button)).setVisibility(View.VISIBLE);
            }else{
                ((Button) vi.findViewById(R.id.block_button)).setVisibility(View.GONE);
            }


            ((LinearLayout) vi.findViewById(R.id.row_last_min)).setOnClickListener(clickRowLastMin(position));
            ((LinearLayout) vi.findViewById(R.id.row_last_min)).setOnLongClickListener(longClickRowLastMin(position));
            // The last argument picks the perkie kind: "0" burger, "1" coffee, "2" cake, matching
            // the icons above.
            vi.findViewById(R.id.burger_button).setOnClickListener(ClickFunction.clickPerkie(position, data.get(position), "0"));
            vi.findViewById(R.id.coffee_button).setOnClickListener(ClickFunction.clickPerkie(position, data.get(position), "1"));
            vi.findViewById(R.id.cake_button).setOnClickListener(ClickFunction.clickPerkie(position, data.get(position), "2"));
            ((Button) vi.findViewById(R.id.block_button)).setOnClickListener(ClickFunction.clickBlock(position, data.get(position)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return vi;
    }

    /**
     * Toggles the row's block button and stores the new flag in data, so the state survives
     * scrolling. Example: "yes" becomes "no", the button is hidden and the rewritten JSON replaces
     * the entry at position.
     */
    public View.OnLongClickListener longClickRowLastMin(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(data.get(position));
                    if (jObj.getString("show_button").equals("yes")){
                        jObj.put("show_button", "no");
                        ((Button) view.findViewById(R.id.block_button)).setVisibility(View.GONE);
                    }else{
                        jObj.put("show_button", "yes");
                        ((Button) view.findViewById(R.id.block_button)).setVisibility(View.VISIBLE);
                    }
                    data.set(position, jObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Returning true consumes the long press so the row's click listener does not also
                // fire.
                return true;
            }
        };
    }


    /**
     * Before sending a request, warns if there is already a chat, or else a pending request, with
     * this user; the chat check runs first, so a user with both gets the chat message. Cancel does
     * nothing, OK opens the popup, and with neither the popup opens directly.
     */
    public View.OnClickListener clickRowLastMin(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final JSONObject jObj = new JSONObject(data.get(position));

                    // Chats, Requests and the dialog all use AbstractActivity.gif_self, not this
                    // adapter's context.
                    if (new Chats(AbstractActivity.gif_self).haveChatWithUser(jObj.getString("user_id"))) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbstractActivity.gif_self);

                        alertDialogBuilder.setMessage("You have an existing chat with this user, do you want to send another request?");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // showCustomPopup gets no position, so the chosen row is
                                        // handed over through the static adapter_position set just
                                        // before it.
                                        AbstractActivity.adapter_position = position;
                                        AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
                                    }

                                });
                        alertDialogBuilder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                });
                        alertDialogBuilder.show();
                    }else if (new Requests(AbstractActivity.gif_self).haveRequestWithUser(jObj.getString("user_id"))) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbstractActivity.gif_self);

                        alertDialogBuilder.setMessage("You have a pending request with this user, do you want to send another request?");
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AbstractActivity.adapter_position = position;
                                        AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
                                    }

                                });
                        alertDialogBuilder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                });
                        alertDialogBuilder.show();
                    } else {
                        AbstractActivity.adapter_position = position;
                        AbstractActivity.gif_self.showCustomPopup(R.layout.alert_dialog_message_send, "send_request_popup");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
