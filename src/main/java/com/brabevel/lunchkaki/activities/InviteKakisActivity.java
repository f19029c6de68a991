/*
 * Lets the user type e-mail addresses and invites them through RequestTask.InviteKaki on a
 * background task. onInviteKakis checks the text, sets the sending flag and starts SendInvite.
 * SendInvite shows a progress dialog and posts the addresses with the current user's JSON. On the
 * main thread it then either shows the server's error or queues a success message and returns
 * home. The flag is cleared only in onPostExecute, so one invite runs at a time.
 */
package com.brabevel.lunchkaki.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.RequestTask;

import org.json.JSONObject;

/**
 * Sends the typed e-mail addresses to users/sharing_app, which invites them to the app.
 */
public class InviteKakisActivity extends AbstractActivity {
	private EditText emails;
	/**
	 * Blocks a second submit while a request is in flight.
	 */
	private Boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);

		super.setHeaderTitle(R.string.title_activity_invite_kakis);
		super.handleOnClickForLayoutMain();

		super.handleBody(R.layout.activity_invite_kakis);
		super.handleForMore();
		emails = (EditText) findViewById(R.id.invite_emails);
	}

	/**
	 * Addresses may be separated by commas, semicolons or white space; they are sent joined by
	 * commas. Every one must match Constants.emailPattern.
	 */
	public void onInviteKakis(View view) {
		if (sending)
			return;
		String text = emails.getText().toString().trim();
		if (text.length() <= 0) {
			showPopup(getString(R.string.email_not_blank), emails);
			return;
		}
		String[] list = text.split("[,;\\s]+");
		for (String email : list) {
			// One bad address stops the whole send; nothing is sent.
			if (!email.matches(Constants.emailPattern)) {
				showPopup(getString(R.string.invalid_email), emails);
				return;
			}
		}
		// Set before execute, so a tap while the task is still queued returns at the check above.
		sending = true;
		new SendInvite().execute(TextUtils.join(",", list));
	}

	public class SendInvite extends AsyncTask<String, Void, JSONObject> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new MyCustomProgressDialog(self, R.style.MyCustomProgressDialog);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// Any failure, whether parsing user.myself or the request itself, becomes a null
				// result.
				return RequestTask.InviteKaki(self, new JSONObject(user.myself), params[0]);
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				// Both 200 and 201 count as success. A null result throws inside this try, so no
				// message is shown, but the dialog is still dismissed and the flag cleared below.
				if (result.getInt("statusCode") != 200 && result.getInt("statusCode") != 201) {
					// A failure with no error text shows nothing and stays on this screen.
					if (result.has("error") && result.getString("error").length() > 0) {
						arr_messages.add(result.getString("error"));
						showAlert();
					}
				} else {
					arr_messages.add(getString(R.string.invitation_sent_successfully));
					onBackHome();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Outside the try, so the dialog closes and sending resets whatever the result was.
			dialog.dismiss();
			sending = false;
		}
	}
}
