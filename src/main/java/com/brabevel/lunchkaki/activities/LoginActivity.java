/*
 * Checks the entered email and password, then sends a login request on a background task that also
 * carries the device's raw time-zone offset in hours. A successful response is turned into a User,
 * stored through PrefUtils, and the user is sent home or to the migration screen. Failures appear
 * as alerts built from arr_messages and showAlert.
 */
package com.brabevel.lunchkaki.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.models.User;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AbstractActivity {

	/*******************
	 * Variable
	 **************************/
	private EditText edittextEmail;
	private EditText edittextPassword;
	private String email;
	private String password;
	private ProgressDialog dialog;
	
	/*** Handle Layout */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_main_no_bottom);
		super.handleBody(R.layout.activity_login);
		ActivityHistoryManager.addNewActivity(this);
		super.setHeaderTitle(R.string.title_activity_login);
		
		/*  Handle click for buttons in layout */
		findViewById(R.id.btn_forget_password).setOnClickListener(onClick);
		findViewById(R.id.btn_retrieve_account).setOnClickListener(onClick);
		findViewById(R.id.btn_sign_up).setOnClickListener(onClick);
		// Get values for signin
		findViewById(R.id.email_sign_in_button).setOnClickListener(onClickEvent);
		edittextPassword = ((EditText) findViewById(R.id.password));
		edittextEmail = ((EditText) findViewById(R.id.email));
		// Trigger Login
		edittextPassword.setOnEditorActionListener(triggerLogin());
	}

	/*** Trigger Login by pressing button DONE in keyboard */
	public TextView.OnEditorActionListener triggerLogin() {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Only the Done action starts a login, but returning true consumes every editor
				// action on the password field.
				if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
					loginProcess();
				}
				return true;
			}
		};
	}

	/*** Handle click sign in */
	public View.OnClickListener onClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.email_sign_in_button:
				loginProcess();
				break;
			}
		}
	};

	/*** Login process */
	public void loginProcess() {

		String EMAIL_PATTERN = Constants.emailPattern;

		email = edittextEmail.getText().toString().trim();
		// The email is trimmed and the password is not, so a password of spaces passes the blank
		// check.
		password = edittextPassword.getText().toString();

		// Checks run in order and the first failure shows a popup anchored to the field concerned.
		// The request is sent only when all pass and isNetworkAvailable returns true.
		if (email.length() < 1) {
			showPopup(
					self.getResources().getString(R.string.email_not_blank),
					edittextEmail);
		} else if (!email.matches(EMAIL_PATTERN)) {
			showPopup(self.getResources().getString(R.string.invalid_email),
					edittextEmail);
		} else if (password.length() < 1) {
			showPopup(
					self.getResources().getString(R.string.password_not_blank),
					edittextPassword);
		} else if (isNetworkAvailable(self)) {
			new checkLogin().execute();
		}
	}

	/* Call to the server then get the True or False from login process */
	public class checkLogin extends AsyncTask<Void, Void, JSONObject> {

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
				// getRawOffset leaves out daylight saving, and converting to hours drops any
				// fraction: +5:30 is 19,800,000 ms and becomes 5, and -3:30 becomes -3.
				int timeoffset = new GregorianCalendar().getTimeZone().getRawOffset();
				return RequestTask.checkLogin(getParent(), email, password, TimeUnit.HOURS.convert(timeoffset, TimeUnit.MILLISECONDS));
			} catch (Exception e) {
				// A null here makes onPostExecute show please_try_again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			// The result is handled only while the progress dialog is still showing; otherwise it
			// is dropped with no message.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				try {
					if (result == null) {
						arr_messages.add(self.getResources().getString(R.string.please_try_again));
						showAlert();
					} else if (result.getInt("statusCode") == 200
							|| result.getInt("statusCode") == 201) {
						JSONObject json_user = result.getJSONObject("user");
						
						User newuser = new User(json_user);
						// have_my_group and food_number come from the top level of the response
						// rather than from the user object, and are set before the user is stored.
						newuser.have_my_group = result.getString("have_my_group");
						newuser.food_number = result.getString("food_number");
						PrefUtils.setCurrentUser(newuser, self);
						
						/**********************************************************
						 * Go home when migration is done, otherwise open the migration screen
						 * */
						if(self.checkMigration() && PrefUtils.getCurrentUser(self).migration==1){ 
							self.onBackHome();
						}else{
							Constants.start = 0;
							self.openActivity(self, MigrationActivity.class);
						}
						/** END CHECK **********************************************/
						
						Log.e("Json: ", "statusCode " + result.getInt("statusCode"));
					} else {
						if (result.has("error")) {
							if (result.getString("error").length() > 0) {
								// Only this exact server message is swapped for the localized
								// deactivated-account text; any other non-empty error is shown as
								// sent, and an empty one shows nothing.
								if (result.getString("error").equals(
										"Account was deactivated")) { 
									arr_messages
											.add(self
													.getResources()
													.getString(
															R.string.account_was_deactivated));
								} else {
									arr_messages.add(result.getString("error"));
								}
								showAlert();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

}
