/*
 * Lets the signed-in user send feedback. onSaveFeedback checks that the subject and feedback
 * fields are filled, copies them into the user's JSON profile, and starts SendFeedback. That task
 * shows a progress dialog and passes the JSON to RequestTask.SendFeedback in the background. On a
 * 200 or 201 status it queues a thank-you message and goes home; otherwise it shows the server's
 * error text, if any. The sending flag blocks a second submit until the task ends or validation
 * fails.
 */
package com.brabevel.lunchkaki.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.RequestTask;

import org.json.JSONObject;

public class FeedbackActivity extends AbstractActivity {
	private JSONObject jsonuser;
	private EditText subject, feedback;
	/**
	 * True from the tap until onPostExecute; validation failures reset it at once so the user can
	 * correct and retry.
	 */
	private Boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		
		super.setHeaderTitle(R.string.title_activity_feedback);
		super.handleOnClickForLayoutMain();
		
		super.handleBody(R.layout.activity_feedback);
		super.handleForMore();
		try {
			// The subject and feedback keys are later put onto this parsed profile, so the object
			// sent is the profile plus those two fields.
			jsonuser = new JSONObject(user.myself);
			subject = (EditText) findViewById(R.id.subject);
			feedback = (EditText) findViewById(R.id.feedback);
		} catch (Exception ex) {

		}

	}
	public void onSaveFeedback(View view) {
		if (sending)
			return;
		sending = true;
		try {
			if (subject.getText().toString().length() <= 0) {
				self.showPopup(self.getResources().getString(
						R.string.subject_not_blank), subject);
				sending = false;
			} else if (feedback.getText().toString().length() <= 0) {
				self.showPopup(self.getResources().getString(
						R.string.feedback_not_blank), feedback);
				sending = false;
			} else {
				jsonuser.put("subject", subject.getText().toString());
				jsonuser.put("feedback", feedback.getText().toString());
				new SendFeedback().execute();
			}
		} catch (Exception e) {

		}
	}

	public class SendFeedback extends AsyncTask<Void, Void, JSONObject> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new MyCustomProgressDialog(self,
					R.style.MyCustomProgressDialog);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return RequestTask.SendFeedback(self, jsonuser);
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				// Only 200 and 201 count as success. A null result throws here and is caught, so
				// the code below still dismisses the dialog and resets sending.
				if (result.getInt("statusCode") != 200
						&& result.getInt("statusCode") != 201) {
					if (result.has("error")
							&& result.getString("error").length() > 0) {
						arr_messages.add(result.getString("error"));
						showAlert();
					}
				} else {
					arr_messages.add(self.getResources().getString(
							R.string.we_thank_you_for_your_feedback));
					onBackHome();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Placed after the try block so it runs on success, on error status, and on a thrown
			// exception alike.
			dialog.dismiss();
			sending = false;
		}
	}

}
