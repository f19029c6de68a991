/*
 * Takes an email address, checks that it is present and matches Constants.emailPattern, and, when
 * a network is available, runs CheckActivateAccount to query the server through RequestTask. The
 * trimmed address is kept in the email field for the background task, and the dialog field links
 * the task's start and finish. On success all tracked activities close and LoginActivity opens
 * with a queued alert.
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

public class RetrieveActivity extends AbstractActivity{
	private EditText edittextEmail;
	private ProgressDialog dialog;
	private String email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_no_bottom);
		handleBody(R.layout.activity_retrieve_account);
		ActivityHistoryManager.addNewActivity(RetrieveActivity.this);
				
		findViewById(R.id.btn_send).setOnClickListener(onClickEvent);
		
		edittextEmail = (EditText)findViewById(R.id.email);
	}
	
	public View.OnClickListener onClickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_send){
				String emailPattern = Constants.emailPattern;
				
				email = edittextEmail.getText().toString().trim();
				if(email.length() < 1){
					showPopup("Please enter an email address",edittextEmail);
					return;
				}
				
				if(!email.matches(emailPattern)){
					showPopup("Incorrect email format",edittextEmail);
					return;
				}	
				
				// With no network, nothing further happens in this handler.
				if(isNetworkAvailable(self)){
					CheckActivateAccount activateAccount = new CheckActivateAccount();
					activateAccount.execute();
				}
			}
		}
	};
	public class CheckActivateAccount extends AsyncTask<Void, Void, JSONObject>{		
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                
                dialog = new MyCustomProgressDialog(self, R.style.MyCustomProgressDialog);                
                // Not cancelable, so the user cannot dismiss it while the request runs; a
                // dismissed dialog would make onPostExecute drop the reply.
                dialog.setCancelable(false);
                dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
                try{                	
                	return RequestTask.CheckActivateAccount(getParent(), email);
                	
                }catch(Exception ex){
                        return null;
                }
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                    try{
	        			// A null result, from any exception in the request, asks the user to try
	        			// again, and 200 or 201 counts as success. Any other status with an empty
	        			// or missing error shows nothing.
	        			if(result == null){
	        				arr_messages.add(self.getResources().getString(R.string.please_try_again));
	            			showAlert();
	        			}else if(result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201){
	        				arr_alerts.add(self.getResources().getString(R.string.check_your_email));
	            			ActivityHistoryManager.shutdownAllActivity();
	                		self.openActivity(self, LoginActivity.class);
	                	}else if(result.has("error") && result.getString("error").length() > 0){
	                		arr_messages.add(result.getString("error"));
	            			showAlert();
	                	}
                       }
                catch(Exception e){
                	e.printStackTrace();
                }        		
                    
                }        
        }        
	}
}
