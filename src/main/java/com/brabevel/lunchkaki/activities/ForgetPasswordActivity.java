/*
 * Requests a password reset. Tapping send trims the email, rejects it if it is empty or does not
 * match Constants.emailPattern, and runs CheckSendPassword when a network is available. The task
 * shows a non-cancelable progress dialog and calls RequestTask.checkSendPassword with the email.
 * On 200 or 201 it queues a check-your-email alert, closes every tracked activity and opens
 * LoginActivity; otherwise it queues the server's error text.
 */
package com.brabevel.lunchkaki.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.RequestTask;

import org.json.JSONObject;

public class ForgetPasswordActivity extends AbstractActivity {
	private EditText edittextEmail;
	private ProgressDialog dialog;

	/**
	 * Set by the click handler before the task starts; doInBackground reads it from this field.
	 */
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_no_bottom);
		
		super.handleBody(R.layout.activity_forget_password);
		ActivityHistoryManager.addNewActivity(this);

		findViewById(R.id.btn_send).setOnClickListener(onClickEvent);
		edittextEmail = (EditText) findViewById(R.id.email);
	}
	public View.OnClickListener onClickEvent = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.btn_send) {
				String regexStr = Constants.emailPattern;
				email = edittextEmail.getText().toString().trim();
				// The empty check comes before the pattern check so an empty field gets its own
				// message.
				if (email.length() < 1) {
					showPopup("Please enter an email address", edittextEmail);
					return;
				}
				if (!email.matches(regexStr)) {
					showPopup("Incorrect email format", edittextEmail);
					return;
				}
				// When isNetworkAvailable returns false, no request is started by this handler.
				if (isNetworkAvailable(self)) {
					new CheckSendPassword().execute();
				}
			}
		}
	};

	public class CheckSendPassword extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new MyCustomProgressDialog(self,
					R.style.MyCustomProgressDialog);
			// Non-cancelable, so the dialog stays until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return RequestTask.checkSendPassword(getParent(), email);
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The result is handled only while the dialog is still showing. A null result throws
			// on getInt and is only logged.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				try {
					if (result.getInt("statusCode") != 200
							&& result.getInt("statusCode") != 201) {
						if (result.has("error")
								&& result.getString("error").length() > 0) {
							arr_messages.add(result.getString("error"));
						}
					} else {
						arr_alerts.add(self.getResources().getString(
								R.string.check_your_email));
						ActivityHistoryManager.shutdownAllActivity();
						self.openActivity(self, LoginActivity.class);
					}
					// Runs for both outcomes, showing whichever error or alert was just queued.
					showAlert();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}
}
