/*
 * Shows a list of perkies, each row a JSON string holding user fields and a nested perkies object,
 * with icons for received or sent and for burger, coffee or cake. getView binds a row from its
 * JSON and attaches listeners that capture the position. A long click toggles the show_button flag
 * in the stored JSON, switching between the delete button and the perkie icon and label. A row
 * click starts HttpHelpers.readPerkie for an unseen received perkie and opens the user's detail;
 * the delete button starts a delete request, and removePerkieRow is a static step that calls
 * AdapterDataSwitcher, refreshes the count and queues a message.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.os.AsyncTask;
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
import com.brabevel.lunchkaki.activities.PerkiesActivity;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PerkiesAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares it and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    public Context context;
    public ArrayList<String> data;

    public PerkiesAdapter(Context context, ArrayList<String> data) {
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
        JSONObject jObj = null;
        final View vi;
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_perkies, null);
        else
            vi = convertView;
        try {
            jObj = new JSONObject(data.get(position));

            CircularImageView image = vi.findViewById(R.id.img_avatar_receive);
            ImageView receive_icon = vi.findViewById(R.id.receive_icon);
            ImageView send_icon = vi.findViewById(R.id.send_icon);

            // Everything is hidden first so a recycled row starts clean; the avatar and exactly
            // one direction icon are then shown.
            image.setVisibility(View.GONE);
            receive_icon.setVisibility(View.GONE);
            send_icon.setVisibility(View.GONE);

            image.setTag(jObj.getString("avatar_file_name"));

            image.setImageResource(R.drawable.default_avatar);
            // Runs on the thread pool, so downloads for several rows can proceed at once instead
            // of queuing on the serial executor.
            new ImageListDownloader(image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jObj.getString("avatar_file_name"));


            image.setVisibility(View.VISIBLE);
            // Type "0" gets a yellow border and the receive icon; any other type gets red and the
            // send icon.
            if (jObj.getJSONObject("perkies").getString("type").equals("0")) {
                image.setBorderColor(context.getResources().getColor(R.color.yellow));
                receive_icon.setVisibility(View.VISIBLE);
            } else {
                image.setBorderColor(context.getResources().getColor(R.color.red));
                send_icon.setVisibility(View.VISIBLE);
            }


            ((TextView) vi.findViewById(R.id.user_name)).setText(jObj.getString("display_name"));
            ((TextView) vi.findViewById(R.id.perkie_timing)).setText(jObj.getString("format_created_at"));

            // Icon by perkie_type: "0" burger at 25dp square, "1" coffee at 27dp, anything else
            // cake at 25dp; every case sets margins of 5dp top and 10dp right.
            switch (jObj.getJSONObject("perkies").getString("perkie_type")) {
                case "0":
                    ImageView perkie_type = vi.findViewById(R.id.perkie_type);
                    perkie_type.setImageResource(R.drawable.p_burger);
                    // convertDpToPx is called on the static gif_self, so binding needs that
                    // activity to be set.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AbstractActivity.gif_self.convertDpToPx(25), AbstractActivity.gif_self.convertDpToPx(25));
                    params.setMargins(0, AbstractActivity.gif_self.convertDpToPx(5), AbstractActivity.gif_self.convertDpToPx(10), 0);
                    perkie_type.setLayoutParams(params);
                    break;

                case "1":
                    perkie_type = vi.findViewById(R.id.perkie_type);
                    perkie_type.setImageResource(R.drawable.p_coffee);
                    params = new LinearLayout.LayoutParams(AbstractActivity.gif_self.convertDpToPx(27), AbstractActivity.gif_self.convertDpToPx(27));
                    params.setMargins(0, AbstractActivity.gif_self.convertDpToPx(5), AbstractActivity.gif_self.convertDpToPx(10), 0);
                    perkie_type.setLayoutParams(params);
                    break;

                default:
                    perkie_type = vi.findViewById(R.id.perkie_type);
                    perkie_type.setImageResource(R.drawable.p_cake);
                    params = new LinearLayout.LayoutParams(AbstractActivity.gif_self.convertDpToPx(25), AbstractActivity.gif_self.convertDpToPx(25));
                    params.setMargins(0, AbstractActivity.gif_self.convertDpToPx(5), AbstractActivity.gif_self.convertDpToPx(10), 0);
                    perkie_type.setLayoutParams(params);
                    break;
            }


            // With show_button "yes" only the delete button shows; otherwise the label and perkie
            // icon show, and the next block may hide the label again.
            if (jObj.getString("show_button").equals("yes")){
                ((Button)vi.findViewById(R.id.button_delete)).setVisibility(View.VISIBLE);
                ((Button)vi.findViewById(R.id.label_new)).setVisibility(View.GONE);
                ((ImageView)vi.findViewById(R.id.perkie_type)).setVisibility(View.GONE);
            }else{
                ((Button)vi.findViewById(R.id.button_delete)).setVisibility(View.GONE);
                ((Button)vi.findViewById(R.id.label_new)).setVisibility(View.VISIBLE);
                ((ImageView)vi.findViewById(R.id.perkie_type)).setVisibility(View.VISIBLE);
            }

            // The label stays visible only for a perkie not of type "1" and not yet seen
            // (see_profile not "1") while show_button is not "yes"; for any unseen non-"1" perkie
            // the icon switches to its highlighted form. Example: type "0", see_profile "0",
            // perkie_type "1" gives the highlighted coffee icon and a visible label.
            if (jObj.getJSONObject("perkies").getString("see_profile").equals("1") || jObj.getJSONObject("perkies").getString("type").equals("1")){
                ((Button)vi.findViewById(R.id.label_new)).setVisibility(View.GONE);
            }else{
                switch (jObj.getJSONObject("perkies").getString("perkie_type")) {
                    case "0":
                        ((ImageView)vi.findViewById(R.id.perkie_type)).setImageResource(R.drawable.p_burger_h);
                        break;
                    case "1":
                        ((ImageView)vi.findViewById(R.id.perkie_type)).setImageResource(R.drawable.p_coffee_h);
                        break;
                    default:
                        ((ImageView)vi.findViewById(R.id.perkie_type)).setImageResource(R.drawable.p_cake_h);
                        break;
                }
            }

            ((LinearLayout)vi.findViewById(R.id.row_perkie)).setLongClickable(true);
            ((LinearLayout)vi.findViewById(R.id.row_perkie)).setOnLongClickListener(longClickPerkieRow(position));

            ((LinearLayout)vi.findViewById(R.id.row_perkie)).setClickable(true);
            ((LinearLayout)vi.findViewById(R.id.row_perkie)).setOnClickListener(clickPerkieRow(position));

            ((Button)vi.findViewById(R.id.button_delete)).setClickable(true);
            ((Button)vi.findViewById(R.id.button_delete)).setOnClickListener(deletePerkie(position, data.get(position)));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vi;
    }


    /**
     * Same toggle as getView's show_button branch, applied to the row view in place and saved back
     * into data. When turning the flag off, the label comes back under the same seen and type rule
     * as in getView.
     */
    public View.OnLongClickListener longClickPerkieRow(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    JSONObject jObj = new JSONObject(data.get(position));
                    if (jObj.getString("show_button").equals("yes")){
                        jObj.put("show_button", "no");
                        ((Button)view.findViewById(R.id.button_delete)).setVisibility(View.GONE);
                        ((ImageView)view.findViewById(R.id.perkie_type)).setVisibility(View.VISIBLE);
                        if (jObj.getJSONObject("perkies").getString("see_profile").equals("1") || jObj.getJSONObject("perkies").getString("type").equals("1")){

                        }else{
                            ((Button)view.findViewById(R.id.label_new)).setVisibility(View.VISIBLE);
                        }
                    }else{
                        jObj.put("show_button", "yes");
                        ((Button)view.findViewById(R.id.button_delete)).setVisibility(View.VISIBLE);
                        ((ImageView)view.findViewById(R.id.perkie_type)).setVisibility(View.GONE);
                        ((Button)view.findViewById(R.id.label_new)).setVisibility(View.GONE);
                    }
                    data.set(position, jObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the press so the row's click listener does not also
                // fire.
                return true;
            }
        };
    }

    /**
     * On click, stores the position, then for a received perkie (type "0") with see_profile "0"
     * starts HttpHelpers.readPerkie with its perkie_id before opening the user detail; the label
     * is hidden at once.
     */
    public View.OnClickListener clickPerkieRow(final int position) {
        return view -> {
            try {
                AbstractActivity.adapter_position = position;
                JSONObject jObj = new JSONObject(data.get(position));
                if (jObj.getJSONObject("perkies").getString("type").equals("0")){
                    if (jObj.getJSONObject("perkies").getString("see_profile").equals("0")){
                        new HttpHelpers.readPerkie().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jObj.getJSONObject("perkies").getString("perkie_id"));
                    }
                }
                ClickFunction.executeUserDetailForMonkaki(context, jObj, false, true);
                view.findViewById(R.id.label_new).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Static, so it parses the users string captured when the row was bound rather than reading
     * data at click time; adapter_position is set before the request starts.
     */
    public static View.OnClickListener deletePerkie(final int position, final String users) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AbstractActivity.adapter_position = position;
                    JSONObject jObj = new JSONObject(users);
                    new HttpHelpers.deletePerkie().execute(jObj.getJSONObject("perkies").getString("perkie_id"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Runs its steps in order: AdapterDataSwitcher.remove_item_from_data, the perkie count
     * refresh, then the message is added to arr_messages and shown with showAlert; one try covers
     * all, so a failing step skips those after it.
     */
    public static void removePerkieRow(String message){
        try {
            new AdapterDataSwitcher().remove_item_from_data();
            PerkiesActivity.redisplayMyPerkieNumber();
            AbstractActivity.arr_messages.add(message);
            AbstractActivity.gif_self.showAlert();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
