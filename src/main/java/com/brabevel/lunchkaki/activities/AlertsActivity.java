/*
 * Shows the signed-in user's four alert settings as switches and sends changes to the server.
 * onCreate parses the cached user JSON into jsonuser and sets each switch from a "yes"/"no" field.
 * onSaveAlerts writes the switch states back into that same object and starts UpdateAlerts.
 * UpdateAlerts posts jsonuser in the background behind a progress dialog. Only a 200 or 201 reply
 * copies jsonuser into the shared user record, persists it and returns home.
 */
package com.brabevel.lunchkaki.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;

import org.json.JSONObject;

public class AlertsActivity extends AbstractActivity {

    /**
     * Each switch maps to one field of the user JSON: ios_apn, ios_apn_admin, ios_apn_sound and
     * ios_apn_preview, in that order.
     */
    private Switch switch_notification_status, switch_general_promotions, switch_in_app_sound, switch_in_app_preview;
    /**
     * Parsed in onCreate and edited in place by onSaveAlerts; it is both the body UpdateAlerts
     * sends and the value saved on success.
     */
    private JSONObject jsonuser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        ActivityHistoryManager.addNewActivity(this);

        super.setHeaderTitle(R.string.title_activity_alerts);
        super.handleOnClickForLayoutMain();
        super.handleBody(R.layout.activity_alerts);
        super.handleForMore();

        switch_notification_status = (Switch) findViewById(R.id.switch_notification_status);
        switch_general_promotions = (Switch) findViewById(R.id.switch_general_promotions);
        switch_in_app_sound = (Switch) findViewById(R.id.switch_in_app_sound);
        switch_in_app_preview = (Switch) findViewById(R.id.switch_in_app_preview);

        // A parse failure or a missing field ends the block, so switches after that point keep
        // their layout defaults and jsonuser may stay null.
        try {
            jsonuser = new JSONObject(user.myself);
            if(jsonuser.getString("ios_apn").equals("yes"))
                switch_notification_status.setChecked(true);
            else
                switch_notification_status.setChecked(false);

            if(jsonuser.getString("ios_apn_admin").equals("yes"))
                switch_general_promotions.setChecked(true);
            else
                switch_general_promotions.setChecked(false);

            if(jsonuser.getString("ios_apn_sound").equals("yes"))
                switch_in_app_sound.setChecked(true);
            else
                switch_in_app_sound.setChecked(false);

            if(jsonuser.getString("ios_apn_preview").equals("yes"))
                switch_in_app_preview.setChecked(true);
            else
                switch_in_app_preview.setChecked(false);
        } catch (Exception e) {
        }
    }

    /**
     * Anything other than checked is stored as "no". If jsonuser is null the first put throws, the
     * catch absorbs it, and no request starts.
     */
    public void onSaveAlerts(View button) {
        try {
            if(switch_notification_status.isChecked())
                jsonuser.put("ios_apn", "yes");
            else
                jsonuser.put("ios_apn", "no");

            if(switch_general_promotions.isChecked())
                jsonuser.put("ios_apn_admin", "yes");
            else
                jsonuser.put("ios_apn_admin", "no");

            if(switch_in_app_sound.isChecked())
                jsonuser.put("ios_apn_sound", "yes");
            else
                jsonuser.put("ios_apn_sound", "no");

            if(switch_in_app_preview.isChecked())
                jsonuser.put("ios_apn_preview", "yes");
            else
                jsonuser.put("ios_apn_preview", "no");

            new UpdateAlerts().execute();
        } catch (Exception e) {

        }
    }

    public class UpdateAlerts extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new MyCustomProgressDialog(self, R.style.MyCustomProgressDialog);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return RequestTask.UpdateAlerts(getParent(), jsonuser);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The reply is handled only while the dialog still shows. A null result from a failed
            // request makes getInt throw, which the catch prints.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();

                try {
                    if(result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201) {
                        // The shared user record changes only after the server accepts, so a
                        // rejected save leaves the cached settings as they were.
                        AbstractActivity.user.myself = jsonuser.toString();
                        PrefUtils.setCurrentUser(AbstractActivity.user, self);

                        arr_messages.add(self.getResources().getString(R.string.alerts_updated_successful));

                        onBackHome();
                    }

                    else if(result.has("error") && result.getString("error").length() > 0) {
                        arr_messages.add(result.getString("error"));
                        showAlert();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
