/*
 * Binds each request JSON string to a row_requests row: avatar, name, time, a status label, and
 * either Accept/Decline or Delete. getView prefers the request's copy in the local Requests store
 * over the one inside the row, so a status changed by acceptRequest shows once
 * notifyDataSetChanged redraws. A long press flips the row's show_button flag and redraws it. The
 * buttons send accept, decline or delete requests through HttpHelpers after storing the row
 * position in AbstractActivity.adapter_position. removeRequestRow is a static hook that calls
 * AdapterDataSwitcher.remove_item_from_data and shows a message on AbstractActivity.gif_self.
 */
package com.brabevel.lunchkaki.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.helpers.AdapterDataSwitcher;
import com.brabevel.lunchkaki.helpers.CircularImageView;
import com.brabevel.lunchkaki.helpers.HttpHelpers;
import com.brabevel.lunchkaki.helpers.ImageListDownloader;
import com.brabevel.lunchkaki.models.Requests;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of RequestsActivity. Each entry is the other user's JSON with a nested "requests" object
 * (request_id, type "0" received / "1" sent, status), format_created_at and show_button.
 */
public class RequestsAdapter extends BaseAdapter {

    /**
     * Static, and replaced by each new adapter's constructor, so all instances use the inflater of
     * the last one built.
     */
    private static LayoutInflater inflater = null;
    public Context context;
    public ArrayList<String> data;

    public RequestsAdapter(Context context, ArrayList<String> data) {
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
        // A recycled row is reused as is; every view in it is reset below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_requests, null);
        try {
            // data holds strings, so each bind parses the row again and sees any edits written
            // back by the long press.
            JSONObject jObj = new JSONObject(data.get(position));
            JSONObject request = jObj.getJSONObject("requests");
            // acceptRequest updates the stored request but not this row: the stored status wins
            JSONObject stored = new Requests(context).getRequest(request.getString("request_id"));
            if (stored != null)
                request = stored;

            CircularImageView image = vi.findViewById(R.id.img_avatar);
            // The default picture is set before the download starts, so a recycled row never shows
            // the previous user's avatar while the new one loads.
            image.setTag(jObj.getString("avatar_file_name"));
            image.setImageResource(R.drawable.default_avatar);
            new ImageListDownloader(image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jObj.getString("avatar_file_name"));

            ((TextView) vi.findViewById(R.id.user_name)).setText(jObj.getString("display_name"));
            ((TextView) vi.findViewById(R.id.request_timing)).setText(jObj.getString("format_created_at"));

            // Accept and Decline are offered only on a received request that is still pending;
            // the long-pressed row shows Delete instead.
            boolean pending = request.getString("status").equals("pending");
            boolean received = request.getString("type").equals("0");
            boolean show_delete = jObj.getString("show_button").equals("yes");
            // Pending with type "0" reads received, any other pending reads sent; when not
            // pending, "declined" reads declined and any other status reads accepted.
            int status;
            if (pending) {
                status = received ? R.string.request_status_received : R.string.request_status_sent;
            } else {
                status = request.getString("status").equals("declined") ? R.string.request_status_declined : R.string.request_status_accepted;
            }
            ((TextView) vi.findViewById(R.id.request_status)).setText(status);
            // For example, a pending received row with show_button "no" shows Accept and Decline;
            // after a long press sets "yes", only Delete shows.
            vi.findViewById(R.id.request_buttons).setVisibility(pending && received && !show_delete ? View.VISIBLE : View.GONE);
            vi.findViewById(R.id.button_delete).setVisibility(show_delete ? View.VISIBLE : View.GONE);

            // Listeners are bound again on every getView, so a recycled view always carries its
            // current position.
            vi.findViewById(R.id.row_request).setOnClickListener(ClickFunction.clickUserDetail(context, position, false));
            vi.findViewById(R.id.row_request).setOnLongClickListener(longClickRequestRow(position));
            vi.findViewById(R.id.accept_button).setOnClickListener(clickRequestButton(position));
            vi.findViewById(R.id.decline_button).setOnClickListener(clickRequestButton(position));
            vi.findViewById(R.id.button_delete).setOnClickListener(clickRequestButton(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Flips show_button between "yes" and "no" in the stored string and redraws. Returning true
     * consumes the long press, so the row's click does not also fire.
     */
    public View.OnLongClickListener longClickRequestRow(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    JSONObject jObj = new JSONObject(data.get(position));
                    jObj.put("show_button", jObj.getString("show_button").equals("yes") ? "no" : "yes");
                    data.set(position, jObj.toString());
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
    }

    /**
     * adapter_position is recorded first: a delete removes that row when the server confirms it.
     */
    public View.OnClickListener clickRequestButton(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A single static slot, overwritten by each button press in any row.
                    AbstractActivity.adapter_position = position;
                    JSONObject params = new JSONObject();
                    // The request_id comes from the row's own JSON, not from the stored copy.
                    params.put("request_id", new JSONObject(data.get(position)).getJSONObject("requests").getString("request_id"));
                    switch (view.getId()) {
                        case R.id.accept_button:
                            // Redraws after the base onPostExecute, so getView reads the stored
                            // status that acceptRequest updated.
                            new HttpHelpers.acceptRequest() {
                                @Override
                                protected void onPostExecute(JSONObject json) {
                                    super.onPostExecute(json);
                                    notifyDataSetChanged();
                                }
                            }.execute(params);
                            break;
                        case R.id.decline_button:
                            // Decline triggers no redraw here.
                            new HttpHelpers.declineRequest().execute(params);
                            break;
                        // Only button_delete also gets this listener, so the default branch is the
                        // delete.
                        default:
                            new HttpHelpers.deleteRequest().execute(params);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Acts on whichever adapter_position and activity were stored last; any exception is printed,
     * and the message may then not be shown.
     */
    public static void removeRequestRow(String message) {
        try {
            new AdapterDataSwitcher().remove_item_from_data();
            AbstractActivity.arr_messages.add(message);
            AbstractActivity.gif_self.showAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
