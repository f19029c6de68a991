/*
 * Collects email, password, confirmation and country for a new account. Every keystroke or spinner
 * change rechecks all fields, and the submit button stays greyed out until every check passes.
 * onResume tries to preselect the country from the last known location through Geocoder, or else
 * from the device locale. onClickSave packs the fields into jsonUser, and the CheckRegister task
 * sends it off the main thread through RequestTask while a progress dialog held in the dialog
 * field is shown. On a 200 or 201 reply all tracked activities close and LoginActivity opens with
 * an alert queued; otherwise the server's error or a generic message pops up.
 */
package com.brabevel.lunchkaki.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.adapter.SpinnerV2Adapter;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.RequestTask;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RegisterActivity extends AbstractActivity{
	private int currentView = 0;
	private String emailPattern = Constants.emailPattern;
	/**
	 * Built by onClickSave and read by CheckRegister on its background thread, so it must be
	 * filled before the task starts.
	 */
	private JSONObject jsonUser = null;	
	private String f_path = "";
	private Spinner country;
	/**
	 * The same list as Constants.register_country_data; the spinner shows it and onResume looks
	 * country names up in it.
	 */
	private List<String> list_country;
	private LinearLayout layout_header;
	private EditText email;
	private EditText password;
	private EditText password_confirm;
	/**
	 * Created in CheckRegister.onPreExecute; onPostExecute only handles the reply while this
	 * dialog is still showing.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_no_bottom);
		handleBody(R.layout.activity_register_v2);
		ActivityHistoryManager.addNewActivity(RegisterActivity.this);
		
		//set country
		country = (Spinner) findViewById(R.id.spinner_country);
		
		list_country = Constants.register_country_data;
		
	    ArrayAdapter<String> dataAdapter = new SpinnerV2Adapter(this,
	            android.R.layout.simple_spinner_item, list_country);
	    
	   dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   country.setAdapter(dataAdapter);
	   // Starts on the last entry of the list; onResume may then move it to a country found from
	   // location or locale.
	   country.setSelection(list_country.size() - 1);
	   
	   
	   WebView wb;
	   wb = (WebView) findViewById(R.id.webView);
	   wb.getSettings().setAppCacheMaxSize(0);
	   wb.getSettings().setAllowFileAccess(false);
	   wb.getSettings().setAppCacheEnabled(false); 
	   // Every link click is caught here. Returning true keeps the WebView from ever leaving the
	   // signup terms page. The two custom-scheme links open the privacy and terms pages in an
	   // outside app through ACTION_VIEW, and any other link does nothing.
	   wb.setWebViewClient(new WebViewClient() {
		   
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {	            
	        	switch (url) {
	            case "privacy-policy-activity://privacy-policy": {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/websites/privacy"));            	
	            	startActivity(intent);
	            	break;
	            }
	            case "terms-of-use-activity://terms-of-use": {
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/websites/terms"));            	
	            	startActivity(intent);
	            	break;
	            }
	        	}	            
	            return true;
	        }
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	        }
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	        }
	    });
	   
	   
	   wb.loadUrl("file:///android_asset/html/term_sign_up.html");
		
		//set header
		layout_header = ((LinearLayout)findViewById(R.id.linearlayout_header));
		
	    email = (EditText) findViewById(R.id.email);
	    password = (EditText)findViewById(R.id.password);
	    password_confirm = (EditText)findViewById(R.id.password_confirmation);
		
		// All three fields and the spinner share one validator, so any change reruns the full
		// checkAccount chain and updates the submit button.
		email.addTextChangedListener(checkEdittext);
		password.addTextChangedListener(checkEdittext);
		password_confirm.addTextChangedListener(checkEdittext);
		country.setOnItemSelectedListener(checkSpinner);	
		
		//save
		findViewById(R.id.btn_login).setOnClickListener(onClick);		
	}
	
	@Override
	public void onResume() {
		try {
			Geocoder gCoder = new Geocoder(gif_self, Locale.ENGLISH);
			String ctry = "";
			if(AbstractActivity.location != null){			
				// Geocoder returns up to 10 addresses for the stored location, and the last one
				// supplies the country name. A name found at index 0 of the list, or not found at
				// all (-1), leaves the selection unchanged.
				List<Address> addresses = gCoder.getFromLocation(AbstractActivity.location.getLatitude(), AbstractActivity.location.getLongitude(), 10);			
				Address selected = addresses.get(addresses.size() - 1);
				ctry = selected.getCountryName();//use this for select country
				if (Constants.register_country_data.indexOf(ctry) > 0) {
					country.setSelection(list_country.indexOf(ctry));
				}
			}else{			
				// Without a location, the device locale's country name in English is matched
				// against the list by the same index rule.
				String country_name = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
				if (Constants.register_country_data.indexOf(country_name) > 0) {
					country .setSelection(list_country
							.indexOf(country_name));
				}			
			}
		} catch (Exception e) {
			// Any failure, such as an empty address list making get(-1) throw, is only printed and
			// the selection stays as it was.
			e.printStackTrace();
		}			
		super.onResume();
	}
	
	/**
	 * Reruns checkAccount on each selection; losing the selection does nothing.
	 */
	public AdapterView.OnItemSelectedListener checkSpinner = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) { 
			checkAccount();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	//handle check empty edittext
	public TextWatcher checkEdittext = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
			checkAccount();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Switches submit_button between active (clickable, black text, yellow background) and
	 * inactive (not clickable, border-coloured text, grey background).
	 */
	public void enableNext(boolean isEnable){
		if(isEnable){
			((Button)findViewById(R.id.submit_button)).setClickable(true);
			((Button)findViewById(R.id.submit_button)).setTextColor(self.getResources().getColor(R.color.black));
			((Button)findViewById(R.id.submit_button)).setBackgroundResource(R.drawable.bg_button_register_yellow);
		}else{
			((Button)findViewById(R.id.submit_button)).setClickable(false);
			((Button)findViewById(R.id.submit_button)).setTextColor(self.getResources().getColor(R.color.border_form));
			((Button)findViewById(R.id.submit_button)).setBackgroundResource(R.drawable.bg_button_register_grey);
		}
	}
	//check account email, password, country
	public boolean checkAccount(){
		// Disables submit first, so any check that fails below leaves it disabled; only reaching
		// the end enables it again.
		enableNext(false);
		
		//show the clear button only when email is not empty
		if(email.getText().toString().length() < 1){			
			findViewById(R.id.close_email).setVisibility(View.GONE);
		}else if(!email.getText().toString().matches(emailPattern)){
			findViewById(R.id.close_email).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.close_email).setVisibility(View.VISIBLE);
		}
				
		// Checks run in this order and stop at the first failure, so a later field's error text is
		// not refreshed until the earlier fields pass. For example, with an empty email the
		// password error keeps whatever state it had.
		if(!checkEmail()){
			return false;
		}
		
		if(!checkPassword()){
			return false;
		}
		
		if(!checkPasswordConfirm()){
			return false;
		}		
		
		if(!checkCountry()){
			return false;
		}
		
		if(!checkTerm()){
			return false;
		}
		
		enableNext(true);		
		return true;
	}	
	
	//term check, always passes
	public boolean checkTerm(){
		return true;
	}
	
	/**
	 * Reruns the whole validation and returns the same result as checkAccount.
	 */
	public boolean checkTermView(View v){
		return checkAccount();
	}
	
	public boolean checkCountry(){
		String country = ((Spinner)findViewById(R.id.spinner_country)).getSelectedItem().toString();
		TextView error_country = (TextView)findViewById(R.id.error_country);
		// The prompt entry counts as no choice. Its error appears only while the spinner has
		// focus, but the check fails either way.
		if(country.length() < 1 || country.equals("Choose your country/region")){		
			if(self.getCurrentFocus().getId() == R.id.spinner_country){
				error_country.setVisibility(View.VISIBLE);
				error_country.setText(self.getResources().getString(R.string.display_name_not_blank));			
			}
			return false;
		}else{
			error_country.setVisibility(View.GONE);
		}
		return true;
	}
	
	public boolean checkPasswordConfirm(){
		String password_conf = password_confirm.getText().toString();
		TextView error_password_confirm = (TextView)findViewById(R.id.error_password_confirm);
		// An empty confirmation shows its error only while that field has focus, while a mismatch
		// shows it whatever has focus. For example, password "secret1" with confirmation "secret"
		// fails here.
		if(password_conf.length() < 1){
			if(self.getCurrentFocus().getId() == R.id.password_confirmation){
				error_password_confirm.setVisibility(View.VISIBLE);
				error_password_confirm.setText(self.getResources().getString(R.string.not_match_password));
			}
			return false;
		}else if(!password_confirm.getText().toString().equals(password.getText().toString())){
			error_password_confirm.setVisibility(View.VISIBLE);
			error_password_confirm.setText(self.getResources().getString(R.string.not_match_password));
			return false;
		}else{
			error_password_confirm.setVisibility(View.GONE);
		}		
		return true;
	}
	
	public boolean checkPassword(){
		String passwd = password.getText().toString();
		TextView error_password = (TextView)findViewById(R.id.error_password);
		try {
			if(passwd.length() < 1){
				if(self.getCurrentFocus().getId() == R.id.password){
					error_password.setVisibility(View.VISIBLE);
					error_password.setText(self.getResources().getString(R.string.password_not_blank));
				}
				return false;
			}else if(passwd.length() <= 5){
				error_password.setVisibility(View.VISIBLE);
				error_password.setText(self.getResources().getString(R.string.more_than_5));
				return false;
			}else{
				error_password.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_password.setVisibility(View.GONE);
		}
		
		return true;
	}
	
	public boolean checkEmail(){
		String em = email.getText().toString();
		TextView error_email = (TextView)findViewById(R.id.error_email);
		// Unlike the other fields, email errors show regardless of which view has focus.
		if(em.length() < 1){
			error_email.setVisibility(View.VISIBLE);
			error_email.setText(self.getResources().getString(R.string.email_not_blank));
			return false;
		}else if(!em.matches(emailPattern)){			
			error_email.setText(self.getResources().getString(R.string.invalid_email));
			error_email.setVisibility(View.VISIBLE);
			return false;
		}else{			
			error_email.setVisibility(View.GONE);
		}
		return true;		
	}
	
	/**
	 * Clearing the text fires the TextWatcher, so checkAccount runs again and hides the clear
	 * button.
	 */
	public void onClickCloseEmail(View v){
		email.setText("");		
	}
	
	//handle save account data to server
    public void onClickSave(View v){
		try {
			// The raw offset ignores daylight saving time; it is turned into whole hours below.
			long offset_utc = (new GregorianCalendar()).getTimeZone().getRawOffset();
			
			jsonUser = new JSONObject();
			jsonUser.put("email", email.getText().toString());
			jsonUser.put("password", password.getText().toString());
			jsonUser.put("password_confirmation", password_confirm.getText().toString());
			jsonUser.put("country", ((Spinner)findViewById(R.id.spinner_country)).getSelectedItem().toString());
			// Sent as agreed without reading any control, in line with checkTerm always passing.
			jsonUser.put("agreetoterms",1);
			jsonUser.put("udid", AbstractActivity.deviceToken);
			// TimeUnit.convert truncates. +8:00 is 28,800,000 ms and is sent as "8"; +5:30 is
			// 19,800,000 ms and is sent as "5"; -3:30 gives "-3".
			jsonUser.put("time_zone", "" + TimeUnit.HOURS.convert(offset_utc, TimeUnit.MILLISECONDS));
			jsonUser.put("api_key", "YOUR_API_KEY");
			jsonUser.put("platform_name", Constants.platform_name);
			jsonUser.put("platform_version", Constants.platform_version);
			jsonUser.put("platform_update", Constants.platform_update);
		} catch (Exception e) {
			// A failure here is only printed; the task below still sends whatever jsonUser holds.
			e.printStackTrace();
		}
		CheckRegister checkRegister = new CheckRegister();		
		checkRegister.execute();
    }
    
    public class CheckRegister extends AsyncTask<Void, Void, JSONObject>{		
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                
                dialog = new MyCustomProgressDialog(self, R.style.MyCustomProgressDialog);                
                dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
                try{
                	// Any exception becomes a null result, which onPostExecute handles as a
                	// generic failure.
                	return RequestTask.CheckRegister(self, jsonUser);
                    
                }catch(Exception ex){
                        return null;
                }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                // If the dialog is null or already dismissed, the result is dropped with no
                // message.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    try{
	                	// Both 200 and 201 count as success. The alert is queued in arr_alerts for
	                	// a later screen, all tracked activities are closed, and then
	                	// LoginActivity opens.
	                	if(result != null && (result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201)){                			
	                		arr_alerts.add(self.getResources().getString(R.string.activate_the_account));
	            			ActivityHistoryManager.shutdownAllActivity();
	                		self.openActivity(self, LoginActivity.class);
	                	}else if(result != null && result.has("error") && result.getString("error").length() > 0){                			
	                		gif_self.showPopup(result.getString("error"));
	                	}else{
	                		gif_self.showPopup(self.getResources().getString(R.string.cannot_save_new_user));
	                	}
                    }
                    catch(Exception e){
                    	e.printStackTrace();
                    }
                }        
        }        
	}
}
