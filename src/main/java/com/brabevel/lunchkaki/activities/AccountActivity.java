/*
 * Lets the signed-in user view and change the account profile, password and alert switches, or
 * deactivate the account. onCreate parses user.myself into jsonuser and fills the spinners, birth
 * date field, email and switches from it. Each handler writes its edits into that one jsonuser
 * object and starts an AsyncTask on the thread pool, which shows a progress dialog, sends the
 * request in doInBackground, and in onPostExecute reports the outcome through arr_messages and
 * showAlert. Because jsonuser is shared, a successful account or alerts update persists every
 * field put into it so far, including edits made by other handlers, while UpdatePassword strips
 * its three password fields after its request. After a successful account update, a country that
 * differs from the static currentCountry starts RefreshMonthKaki and sets
 * SearchKakiActivity.refresh.
 */
package com.brabevel.lunchkaki.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.facebook.login.LoginManager;
import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.SpinnerV3Adapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.MyHttp;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AccountActivity extends AbstractActivity {
	private final String emailPattern = Constants.emailPattern;
	private Spinner gender, country;
	/**
	 * Static, so it keeps the country last loaded or saved across instances of this activity;
	 * UpdateAccount compares against it to detect a country change.
	 */
	private static String currentCountry = "";

	/**
	 * Built in onCreate only when the user JSON parses; onUpdate reads the birth date from this
	 * dialog's DatePicker, not from birthdatetxt.
	 */
	private DatePickerDialog birthdateDialog;
	/**
	 * Display format for birthdatetxt: two-digit day, abbreviated month name in the default
	 * locale, four-digit year, whereas the server value uses yyyy-MM-dd.
	 */
	private SimpleDateFormat dateFormatter;
	private EditText birthdatetxt, email, password, password_confirm,
			password_current;
	/**
	 * Working copy of the user record: handlers put edits into it before sending, and the success
	 * paths of UpdateAccount and UpdateAlerts write it back to user.myself and PrefUtils.
	 */
	private JSONObject jsonuser;

	private Switch switch_notification_status, switch_general_promotions,
			switch_in_app_sound, switch_in_app_preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_account);
		super.handleForMore();

		gender = (Spinner) findViewById(R.id.spinner_gender);
		country = (Spinner) findViewById(R.id.spinner_country);

		ArrayList<String> gender_data = Constants.gender_data;
		ArrayList<String> country_data = Constants.country_data;

		// Both spinners list the values from Constants; the later getPosition calls match saved
		// server strings against these same lists, so the spellings must agree.
		ArrayAdapter gender_adapter = new SpinnerV3Adapter(this,
				android.R.layout.simple_spinner_item, gender_data);
		ArrayAdapter country_adapter = new SpinnerV3Adapter(this,
				android.R.layout.simple_spinner_item, country_data);

		gender_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		gender.setAdapter(gender_adapter);
		country.setAdapter(country_adapter);

		dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

		birthdatetxt = (EditText) findViewById(R.id.birth_date);
		// TYPE_NULL keeps the soft keyboard closed, so the date changes only through the picker
		// that onClickBirthDate opens.
		birthdatetxt.setInputType(InputType.TYPE_NULL);
		birthdatetxt.setOnClickListener(onClickBirthDate);

		try {

			// If user.myself does not parse, jsonuser stays null and the rest of this block is
			// skipped, leaving birthdateDialog and email unset.
			jsonuser = new JSONObject(user.myself);
			setHeaderTitleByString("Account");

			// newCalendar starts at now and is turned into the latest selectable birth date: same
			// month, 18 years earlier, one day back.
			Calendar newCalendar = Calendar.getInstance();

			// Server birth dates look like "1990-05-17"; none that parses gives null.
			Date dates = new SimpleDateFormat("yyyy-MM-dd")
					.parse(jsonuser.optString("date_of_birth"), new ParsePosition(0));

			// past stays at now unless a birth date was parsed; it only supplies the picker's
			// initial year, month and day.
			Calendar past = Calendar.getInstance();

			if (dates != null)
				past.setTimeInMillis(dates.getTime());
			// latest selectable birth date: 18 years before today
			newCalendar.set(newCalendar.get(Calendar.YEAR) - 18,
					newCalendar.get(Calendar.MONTH),
					newCalendar.get(Calendar.DAY_OF_MONTH) - 1);

			// The picker opens on the stored birth date, if any, not on the cutoff.
			birthdateDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						// The picker's month is zero-based like Calendar's, so it passes straight
						// into set; the field then shows the choice in dateFormatter's form.
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							Calendar newDate = Calendar.getInstance();
							newDate.set(year, monthOfYear, dayOfMonth);
							birthdatetxt.setText(dateFormatter.format(newDate
									.getTime()));
						}

					}, past.get(Calendar.YEAR), past.get(Calendar.MONTH),
					past.get(Calendar.DAY_OF_MONTH));

			// Calendar is lenient by default, so on the 1st of a month the day value 0 rolls back
			// to the last day of the previous month; setMaxDate caps the picker at that instant.
			birthdateDialog.getDatePicker().setMaxDate(
					newCalendar.getTimeInMillis());

			email = (EditText) findViewById(R.id.email);

			// The shown text comes from the server value, not from the picker, so the two can
			// differ; onUpdate still sends the picker's date.
			birthdatetxt.setText(FormatDateTime
					.formatDateServerToClient(jsonuser
							.optString("date_of_birth")));
			// getString throws when email is missing, which skips the country, gender and
			// currentCountry setup below.
			email.setText(jsonuser.getString("email"));

			country.setSelection(country_adapter.getPosition(jsonuser
					.getString("country")));
			// Recases the server gender before the lookup, e.g. "male" or "MALE" becomes "Male";
			// an empty value throws here and leaves currentCountry unchanged.
			gender.setSelection(gender_adapter.getPosition(jsonuser.getString(
					"gender").substring(0, 1).toUpperCase()
					+ jsonuser.getString("gender").substring(1).toLowerCase()));

			// Assigned last, so it records the country only when every step above succeeded.
			currentCountry = jsonuser.getString("country");

		} catch (Exception e) {
		}

		switch_notification_status = (Switch) findViewById(R.id.switch_notification_status);
		switch_general_promotions = (Switch) findViewById(R.id.switch_general_promotions);
		switch_in_app_sound = (Switch) findViewById(R.id.switch_in_app_sound);
		switch_in_app_preview = (Switch) findViewById(R.id.switch_in_app_preview);

		// A switch is on only for the exact string "yes"; a missing key throws and leaves that
		// switch and the later ones in their layout state.
		try {
			if (jsonuser.getString("ios_apn").equals("yes"))
				switch_notification_status.setChecked(true);
			else
				switch_notification_status.setChecked(false);

			if (jsonuser.getString("ios_apn_admin").equals("yes"))
				switch_general_promotions.setChecked(true);
			else
				switch_general_promotions.setChecked(false);

			if (jsonuser.getString("ios_apn_sound").equals("yes"))
				switch_in_app_sound.setChecked(true);
			else
				switch_in_app_sound.setChecked(false);

			if (jsonuser.getString("ios_apn_preview").equals("yes"))
				switch_in_app_preview.setChecked(true);
			else
				switch_in_app_preview.setChecked(false);

		} catch (Exception e) {

		}
	}

	/**
	 * Copies the form into jsonuser and starts UpdateAccount; the birth date is the stringified
	 * result of FormatDateTime.getDateFromDatePicker on the picker. Without birthdateDialog the
	 * exception is caught and no request starts.
	 */
	public void onUpdate(View view) {

		try {
			jsonuser.put("email", email.getText().toString());

			jsonuser.put("date_of_birth", String.valueOf(FormatDateTime
					.getDateFromDatePicker(birthdateDialog.getDatePicker())));

			// Lowercased for the server, the reverse of the recasing done in onCreate.
			jsonuser.put("gender", gender.getSelectedItem().toString()
					.toLowerCase());

			jsonuser.put("country", country.getSelectedItem().toString());

			new UpdateAccount().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Exception e) {

		}
	}

	/**
	 * The checks run in order and only the first failure shows a popup; the request starts only
	 * when every check passes.
	 */
	public void onUpdatePassword(View view) {

		password = (EditText) findViewById(R.id.password);
		password_confirm = (EditText) findViewById(R.id.password_confirmation);
		password_current = (EditText) findViewById(R.id.current_password);

		if ((email.getText().toString().length() < 1)) {
			showPopup(self.getResources().getString(R.string.email_not_blank),
					email);
		} else if (!email.getText().toString().matches(emailPattern)) {
			showPopup(
					self.getResources().getString(
							R.string.invalid_email), email);
		} else if (password_current.getText().toString().length() < 1) {
			showPopup("Please enter current password", email);
		} else if (password.getText().toString().length() < 1) {
			showPopup(
					self.getResources().getString(
							R.string.password_not_blank), password);
		} else if (password.getText().toString().length() <= 5) {
			// Length 5 or less is rejected, so the new password needs at least 6 characters:
			// "abcde" fails, "abcdef" passes.
			showPopup(
					self.getResources().getString(
							R.string.more_than_5), password);
		} else if (!password_confirm.getText().toString()
				.equals(password.getText().toString())) {
			showPopup(self.getResources().getString(
					R.string.not_match_password), password_confirm);
		} else {
			try {
				// The email is put again so the request carries the field's current value
				// alongside the three password fields.
				jsonuser.put("email", email.getText().toString());
				jsonuser.put("password", password.getText().toString());
				jsonuser.put("password_confirmation", password_confirm
						.getText().toString());
				jsonuser.put("current_password",
						password_current.getText().toString());

				new UpdatePassword().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} catch (Exception e) {

			}

		}

	}

	/**
	 * Sends the email stored in jsonuser, which matches the text field only after onUpdate or
	 * onUpdatePassword has put it there.
	 */
	public void onGetPassword(View view) {
		new CheckSendPassword().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Posts the profile fields as a multipart form; on success it saves jsonuser locally and
	 * reacts to a country change.
	 */
	public class UpdateAccount extends AsyncTask<Void, Void, JSONObject> {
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
				// Form parts are added after connectForMultipart and before finishMultipart, then
				// getTrueResponse supplies the JSON result carrying statusCode.
				MyHttp http = new MyHttp(
						"https://api.mealbuddy.example/api/v3/users/update_account");

				http.connectForMultipart();
				http.addFormPart("api_key",
						"YOUR_API_KEY");
				http.addFormPart("user_id", jsonuser.getString("user_id"));
				http.addFormPart("email", jsonuser.getString("email"));
				http.addFormPart("gender", jsonuser.getString("gender"));

				// This is the stringified picker date that onUpdate stored, not the text shown in
				// birthdatetxt.
				http.addFormPart("date_of_birth",
						jsonuser.getString("date_of_birth"));

				http.addFormPart("country", jsonuser.getString("country"));

				http.finishMultipart();

				return http.getTrueResponse();

			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Any Throwable, including a missing jsonuser key, ends here with a null result.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The result is handled only while the progress dialog is still showing; a null result
			// makes getInt throw, which is caught and printed, so no message appears.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();

					try {
						if (result.getInt("statusCode") == HttpsURLConnection.HTTP_OK
								|| result.getInt("statusCode") == HttpsURLConnection.HTTP_CREATED) {
							// Before saving, date_of_birth is replaced by the text field converted
							// with formatDateClientToServer, so the persisted value follows the
							// displayed text rather than the picker string that was sent.
							jsonuser.put(
									"date_of_birth",
									FormatDateTime.formatDateClientToServer(
											birthdatetxt.getText().toString()));

							user.myself = jsonuser.toString();
							PrefUtils.setCurrentUser(user, self);

							// jsonuser already holds the new spinner country from onUpdate, so
							// this compares the new value against the one loaded or last saved;
							// afterwards both match.
							if (!jsonuser.getString("country").equals(currentCountry)) {
								currentCountry = country.getSelectedItem().toString();
								new RefreshMonthKaki()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new Void[0]);

								// Static flag on SearchKakiActivity, raised only when the country
								// changed.
								SearchKakiActivity.refresh = true;
							}

							arr_messages.add(self.getResources().getString(
									R.string.account_updated_successful));
							showAlert();
						} else if (result.has("error")
								&& result.getString("error").length() > 0) {
							// Other statuses show an alert only when the response has a non-empty
							// error; otherwise nothing is shown.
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

	/**
	 * Sends the whole jsonuser, including the three password fields set by onUpdatePassword,
	 * which onPostExecute then removes.
	 */
	public class UpdatePassword extends AsyncTask<Void, Void, JSONObject> {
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
				// Any exception yields null, which onPostExecute treats like a failed request
				// after clearing the password fields.
				return RequestTask.UpdateAccount(self, jsonuser);
			} catch (Exception e) {
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Sent once; the passwords are not kept in jsonuser, which later saves persist.
			jsonuser.remove("password");
			jsonuser.remove("password_confirmation");
			jsonuser.remove("current_password");
			// The removals above come before this check, so the password fields are cleared even
			// when the dialog is gone or the result is null.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();

					try {
						if (result.getInt("statusCode") == HttpsURLConnection.HTTP_OK
								|| result.getInt("statusCode") == HttpsURLConnection.HTTP_CREATED) {
							// Unlike UpdateAccount, success here does not write jsonuser back to
							// user.myself or PrefUtils.
							arr_messages.add("Password update successfully");
							showAlert();
						} else if (result.has("error")
								&& result.getString("error").length() > 0) {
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

	/**
	 * Asks the server to send password mail for the stored email; jsonuser itself is not changed.
	 */
	public class CheckSendPassword extends AsyncTask<Void, Void, JSONObject> {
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
				return RequestTask.checkSendPassword(getParent(),
						jsonuser.getString("email"));
			} catch (Exception e) {
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();

					try {
						if (result.getInt("statusCode") == HttpsURLConnection.HTTP_OK
								|| result.getInt("statusCode") == HttpsURLConnection.HTTP_CREATED) {
							arr_messages.add(self.getResources().getString(
									R.string.check_your_email));
						} else if (result.has("error")
								&& result.getString("error").length() > 0) {
							arr_messages.add(result.getString("error"));
						}

						// showAlert runs after either branch, and also when neither branch added a
						// message.
						showAlert();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Started only from the OK button of the confirmation in onDeactivate.
	 */
	public class DeactivateAccount extends AsyncTask<Void, Void, JSONObject> {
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
				// The whole jsonuser is passed, including any unsaved edits put by other handlers.
				return RequestTask.DeactivateAccount(getParent(), jsonuser);
			} catch (Exception e) {
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();

					try {
						if (result.getInt("statusCode") == HttpsURLConnection.HTTP_OK
								|| result.getInt("statusCode") == HttpsURLConnection.HTTP_CREATED) {
							arr_messages.add(self.getResources().getString(
									R.string.deactivate_successful));
							showAlert();

							// The 5000 ms sleep runs on its own thread so the UI thread stays free
							// while the success alert is up; runOnUiThread then brings the
							// sign-out steps back to the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The stored user is cleared and the Facebook session
											// logged out before onBackWelcome is called.
											PrefUtils.clearCurrentUser(self);
											LoginManager.getInstance().logOut();

											onBackWelcome();
										}
									});
								}
							}).start();

						} else if (result.has("error")
								&& result.getString("error").length() > 0) {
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

	/**
	 * Shows a confirmation dialog; only OK starts DeactivateAccount, while NO just dismisses it.
	 */
	public void onDeactivate(View view) {
		new AlertDialog.Builder(self)
				.setMessage(
						self.getResources().getString(
								R.string.deactivate_message))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						new DeactivateAccount()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[0]);
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Field initialisers run during construction, before onCreate, so this listener already exists
	 * when onCreate attaches it; it opens the picker only for birthdatetxt.
	 */
	public View.OnClickListener onClickBirthDate = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view == birthdatetxt) {
				birthdateDialog.show();
			}
		}
	};

	/**
	 * Writes "yes" or "no" for each switch under the same keys onCreate reads, then starts
	 * UpdateAlerts; the values stay in jsonuser even if that request fails.
	 */
	public void onSaveAlerts(View view) {

		try {
			if (switch_notification_status.isChecked())
				jsonuser.put("ios_apn", "yes");
			else
				jsonuser.put("ios_apn", "no");

			if (switch_general_promotions.isChecked())
				jsonuser.put("ios_apn_admin", "yes");
			else
				jsonuser.put("ios_apn_admin", "no");

			if (switch_in_app_sound.isChecked())
				jsonuser.put("ios_apn_sound", "yes");
			else
				jsonuser.put("ios_apn_sound", "no");

			if (switch_in_app_preview.isChecked())
				jsonuser.put("ios_apn_preview", "yes");
			else
				jsonuser.put("ios_apn_preview", "no");

			new UpdateAlerts().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		} catch (Exception e) {

		}
	}

	/**
	 * Sends the alert settings and, on success, persists jsonuser.
	 */
	public class UpdateAlerts extends AsyncTask<Void, Void, JSONObject> {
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
				// RequestTask.UpdateAlerts receives the whole jsonuser; any exception yields a
				// null result.
				return RequestTask.UpdateAlerts(getParent(), jsonuser);
			} catch (Exception e) {
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();

					try {
						if (result.getInt("statusCode") == HttpsURLConnection.HTTP_OK
								|| result.getInt("statusCode") == HttpsURLConnection.HTTP_CREATED) {
							// On success the whole jsonuser is persisted, including fields put by
							// onUpdate whose own request did not succeed.
							user.myself = jsonuser.toString();
							PrefUtils.setCurrentUser(user, self);

							arr_messages.add(self.getResources().getString(
									R.string.alerts_updated_successful));
							showAlert();

						} else if (result.has("error")
								&& result.getString("error").length() > 0) {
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
}
