/*
 * Wraps each call to the remote service in one static method that builds a MyHttp request, sends
 * it and returns the JSONObject its response getter yields. The form methods keep the same order:
 * connectForMultipart, then addFormPart or addFilePart for each field, then finishMultipart, and
 * only then one of getResponse, getTrueResponse or getArrayResponse. The methods that call
 * connectForMultipartGet put their fields in the URL query instead and add no parts. Fields come
 * from the arguments, from a params JSONObject, from Constants and from static state on
 * AbstractActivity. Every method catches any Throwable, prints its stack trace and returns null,
 * so callers must treat null as a failed request.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.brabevel.lunchkaki.activities.AbstractActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask{
	

	public static JSONObject checkLogin(Context mContext,  String email,  String password, long timeZone){
		
		// Stays null until the response getter returns, so a throw from the constructor, a part, a
		// missing params key or the getter itself leads to the null at the end.
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/check_login");
			
			// The connection must be opened before any part is added, and finishMultipart must
			// follow the last part before the response is read; every form method below keeps this
			// order.
			mHttp.connectForMultipart();
			mHttp.addFormPart("email", email);
			mHttp.addFormPart("password", password);
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			// Read from the static field at call time, so the device token must already be set on
			// AbstractActivity when this runs.
			mHttp.addFormPart("udid", AbstractActivity.deviceToken);
			mHttp.addFormPart("platform_name", Constants.platform_name);
			mHttp.addFormPart("platform_version", Constants.platform_version);
			mHttp.addFormPart("platform_update", Constants.platform_update);
			// Concatenating with an empty string turns the long into its decimal text, e.g. -18000
			// becomes "-18000"; the value is sent as given, with no conversion.
			mHttp.addFormPart("time_zone", "" + timeZone);
			mHttp.finishMultipart();
			
			result = mHttp.getResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Posts only the email and the API key, and reads the reply with getTrueResponse rather than
	 * getResponse.
	 */
	public static JSONObject checkSendPassword(Context mContext,  String email){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/check_send_password");
			
			mHttp.connectForMultipart();
			mHttp.addFormPart("email", email);
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Sends the same two fields and uses the same response getter as checkSendPassword; only the
	 * endpoint differs.
	 */
	public static JSONObject CheckActivateAccount(Context mContext,  String email){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/check_activate_account");
			
			mHttp.connectForMultipart();
			mHttp.addFormPart("email", email);
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Turns every key of params into one part, so the caller decides which fields are sent; the
	 * avatar key is the only one sent as a file.
	 */
	public static JSONObject CheckRegister(Context mContext, JSONObject params){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/registration");
			
			Iterator<String> keys_params = params.keys();
			
			mHttp.connectForMultipart();
			
			
			try {
				while( keys_params.hasNext() ){
					String key = keys_params.next();
					// Here the avatar value must be a Bitmap object stored in the JSONObject, not
					// text; any other type throws ClassCastException, which the inner
					// JSONException catch does not handle, so the outer catch returns null without
					// finishing the request.
					if (key.equals("avatar")) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Bitmap avatar = (Bitmap) params.get(key);
						// PNG is lossless, so compress ignores the quality argument 0 and keeps
						// full quality; the bytes are sent as a file named avatar.png.
						avatar.compress(Bitmap.CompressFormat.PNG, 0, baos);
						mHttp.addFilePart(key, "avatar" + ".png", baos.toByteArray());
					}else{
						// Every other value is sent as the text getString returns for it.
						mHttp.addFormPart(key, params.getString(key));
					}
			    }
			} catch (JSONException e) {
			}
			
			// This is also reached after a JSONException in the loop, so the request is sent with
			// only the parts added before it. Success answers with a plain body, not a JSON object.
			mHttp.finishMultipart();
			result = mHttp.getTrueResponse();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}


		return result;
	}
	
	/**
	 * Builds exactly the same parts as CheckRegister, including the Bitmap avatar, but posts to
	 * the migration endpoint and reads the reply with getResponse.
	 */
	public static JSONObject CheckRegistrationStepMigration(Context mContext, JSONObject params){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/registration_step_migration");
			
			Iterator<String> keys_params = params.keys();
			
			mHttp.connectForMultipart();
			
			
			try {
				while( keys_params.hasNext() ){
					String key = keys_params.next();
					if (key.equals("avatar")) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Bitmap avatar = (Bitmap) params.get(key);
						avatar.compress(Bitmap.CompressFormat.PNG, 0, baos);
						mHttp.addFilePart(key, "avatar" + ".png", baos.toByteArray());
					}else{
						mHttp.addFormPart(key, params.getString(key));
					}
			    }
			} catch (JSONException e) {
			}
			
			mHttp.finishMultipart();
			result = mHttp.getResponse();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}


		return result;
	}
	
	/**
	 * Uses the same key loop as CheckRegister, but the avatar entry holds text rather than a
	 * Bitmap, and the reply is read with getResponse.
	 */
	public static JSONObject CheckRegisterFacebook(Context mContext, JSONObject params){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/registration_facebook");
			
			Iterator<String> keys_params = params.keys();
			
			mHttp.connectForMultipart();
			
			try {
				while( keys_params.hasNext() ){
					String key = keys_params.next();
					if (key.equals("avatar")) {
						// The avatar value is a URL; download it and upload the image
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Bitmap avatar = AbstractActivity.getBitmapFromURL(params.getString(key));
						// If the fetched Bitmap is null, compress throws NullPointerException,
						// which escapes the inner catch and makes the method return null.
						avatar.compress(Bitmap.CompressFormat.PNG, 0, baos);
						mHttp.addFilePart(key, "avatar" + ".png", baos.toByteArray());
					}else{
						mHttp.addFormPart(key, params.getString(key));
					}
			    }
			} catch (JSONException e) {
			}
			
			mHttp.finishMultipart();
			
			result = mHttp.getResponse();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}


		return result;
	}
	
	/**
	 * Takes only user_id from params; the avatar comes as its own argument and is always uploaded
	 * as the file part avatar named avatar.png.
	 */
	public static JSONObject UpdateInformationAvatar(Context mContext, JSONObject params, Bitmap avatar, long timeZone){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/update_information_avatar");
			
			mHttp.connectForMultipart();
			
			// A missing user_id makes getString throw after the connection is already open, so
			// nothing is finished and null is returned.
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.addFormPart("time_zone", "" + timeZone);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			avatar.compress(Bitmap.CompressFormat.PNG, 0, baos);
			mHttp.addFilePart("avatar", "avatar" + ".png", baos.toByteArray());
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Uploads every frame of animationFrames as its own numbered file part, alongside the same
	 * three fields that UpdateInformationAvatar sends.
	 */
	public static JSONObject UpdateInformationAnimation(Context mContext, JSONObject params, List<Bitmap> animationFrames, long timeZone){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/update_information_animation");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.addFormPart("time_zone", "" + timeZone);
			
			// The counter is 1-based for the part names, while the list is read at i - 1. For
			// three frames the parts are avatar1, avatar2 and avatar3, with files avatar1.png to
			// avatar3.png. An empty list sends no file part at all.
			int i = 1;
			while (i <= animationFrames.size()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Bitmap frame = animationFrames.get(i - 1);
				frame.compress(Bitmap.CompressFormat.PNG, 0, baos);
				mHttp.addFilePart("avatar" + i, "avatar" + i + ".png", baos.toByteArray());
				i++;
			}
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Sends its fields in the URL query string and adds no parts, so there is no finishMultipart
	 * call; the reply is read with getArrayResponse.
	 */
	public static JSONObject GetMonthKaki( Context mContext, JSONObject params ){
		
		JSONObject result = null;
		
		try {
			// Values are appended as they are: user_id "42" gives user_id=42, followed by the
			// api_key pair.
			String get_request = "user_id=" + params.getString("user_id") + "&api_key=YOUR_API_KEY";
			
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/monthkakis/list_new" + "?" + get_request);
			
			mHttp.connectForMultipartGet();
			
			result = mHttp.getArrayResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * Builds its query only from Constants and the key, so it needs no user data.
	 */
	public static JSONObject CheckAppUpdate(Context mContext){
		
		JSONObject result = null;
		
		try {
			String get_request = "app_version=" + Constants.platform_version + "&platform_name=" + Constants.platform_name; 
			
			get_request = get_request + "&api_key=YOUR_API_KEY";
			
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/configs/check_app_update" + "?" + get_request);
			
			mHttp.connectForMultipartGet();
			
			result = mHttp.getResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * All five keys must be present in params; a missing one throws before finishMultipart, and
	 * the method returns null.
	 */
	public static JSONObject UpdateAlerts(Context mContext, JSONObject params){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/update_alert");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("ios_apn_admin", params.getString("ios_apn_admin"));
			mHttp.addFormPart("ios_apn_sound", params.getString("ios_apn_sound"));
			mHttp.addFormPart("ios_apn_preview", params.getString("ios_apn_preview"));
			mHttp.addFormPart("ios_apn", params.getString("ios_apn"));
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
	/**
	 * The emails argument is sent as one sharing field, exactly as the caller formatted it;
	 * nothing splits it here.
	 */
	public static JSONObject InviteKaki( Context mContext, JSONObject params, String emails ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/sharing_app");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("sharing", emails);
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Posts only user_id and the key, and reads the reply through getTrueResponse.
	 */
	public static JSONObject DeactivateAccount( Context mContext, JSONObject params ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/deactivate_account");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Needs all eight keys in params, including the current password and both new password fields;
	 * any missing key makes the method return null.
	 */
	public static JSONObject UpdateAccount( Context mContext, JSONObject params ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/update_account");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("email", params.getString("email"));
			mHttp.addFormPart("gender", params.getString("gender"));
			mHttp.addFormPart("date_of_birth", params.getString("date_of_birth"));
			mHttp.addFormPart("country", params.getString("country"));
			mHttp.addFormPart("current_password", params.getString("current_password"));
			mHttp.addFormPart("password", params.getString("password"));
			mHttp.addFormPart("password_confirmation", params.getString("password_confirmation"));
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Posts the feedback text with app and device details. When the local database file exists, it
	 * also posts a copy of that file's bytes as a file part.
	 */
	public static JSONObject SendFeedback( Context mContext, JSONObject params ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/feedback_app_with_data");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("feedback", params.getString("feedback"));
			mHttp.addFormPart("subject", params.getString("subject"));
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.addFormPart("user_id", params.getString("user_id"));
			mHttp.addFormPart("app_version", Constants.platform_version);
			mHttp.addFormPart("device_name", Build.MODEL);
			// Joins the Android release string and the SDK number, e.g. release 14 with SDK 34
			// gives "14 - 34".
			mHttp.addFormPart("device_version", Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);
			
			// Attach the local database file to the feedback when present
			File myFile = mContext.getDatabasePath("lunchkaki_db");
			
			if (myFile.exists()) {
				// The array is sized from the file length, cast to int, before reading.
				int file_length = (int) myFile.length();
				
				byte[] file_byte_array = new byte[file_length];
	            
				FileInputStream fis;
				try {
					fis = new FileInputStream(myFile);
					BufferedInputStream bis = new BufferedInputStream(fis);
		            // One read call fills the array from offset 0, up to file_length bytes.
		            bis.read(file_byte_array,0,file_length);
		            bis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Added after the read attempt whether or not it succeeded, because the inner
				// catches only print the exception.
				mHttp.addFilePart("database_file", "database_file.sql", file_byte_array);
			}
			
			mHttp.finishMultipart();
			
			result = mHttp.getTrueResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The limit argument is sent under the query name type, not limit.
	 */
	public static JSONObject GetMigration( Context mContext, JSONObject params, String limit ){
		
		JSONObject result = null;
		
		try {
			
			String get_request = "api_key=YOUR_API_KEY" + "&user_id=" + params.getString("user_id") + "&type=" + limit;
			
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/migrations/migration" + "?" + get_request);
			
			mHttp.connectForMultipartGet();
			
			result = mHttp.getArrayResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Posts limit and the current user's coordinates. Latitude and longitude come from the static
	 * AbstractActivity.user, so that object must be set before this call; otherwise the access
	 * throws and null is returned.
	 */
	public static JSONObject GetLastMin( Context mContext, JSONObject params, String limit ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/listing_lastmin");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("limit", limit);
			mHttp.addFormPart("latitude", AbstractActivity.user.latitude);
			mHttp.addFormPart("longitude", AbstractActivity.user.longitude);
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.addFormPart("user_id", params.getString("user_id"));
			
			mHttp.finishMultipart();
			
			result = mHttp.getArrayResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Works like GetLastMin without the coordinates: only limit, key and user_id are sent.
	 */
	public static JSONObject GetListGroup( Context mContext, JSONObject params, String limit ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users/listing_group");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("limit", limit);
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			mHttp.addFormPart("user_id", params.getString("user_id"));
			
			mHttp.finishMultipart();
			
			result = mHttp.getArrayResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Sends every key of params as a form part after the API key, so a params entry named api_key
	 * would go out as a second part with that name.
	 */
	public static JSONObject GetSearchKaki( Context mContext, JSONObject params ){
		
		JSONObject result = null;
		
		try {
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users_listing/listing");
			
			mHttp.connectForMultipart();
			
			mHttp.addFormPart("api_key", "YOUR_API_KEY");
			
			
			Iterator<String> keys_params = params.keys();
			
			while( keys_params.hasNext() ){
				String key = keys_params.next();
				mHttp.addFormPart(key, params.getString(key));
		    }
			
			mHttp.finishMultipart();
			
			result = mHttp.getArrayResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Sends the viewed user's id in the query string, e.g. user_id "42" and saw_user_id "7" give
	 * user_id=42&saw_user_id=7 before the api_key pair.
	 */
	public static JSONObject SetSawUser( Context mContext, JSONObject params, String saw_user_id ){
		
		JSONObject result = null;
		
		try {
			String get_request = "user_id=" + params.getString("user_id") + "&saw_user_id=" + saw_user_id + "&api_key=YOUR_API_KEY";
			
			MyHttp mHttp = new MyHttp("https://api.service.example/api/v3/users_listing/add_saw" + "?" + get_request);
			
			mHttp.connectForMultipartGet();
			
			result = mHttp.getArrayResponse();
			
			return result;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		return result;
	}
	
}
