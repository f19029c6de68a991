package com.brabevel.lunchkaki.services;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.brabevel.lunchkaki.activities.AbstractActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundService {
	/**
	 * Plays assets/mp3/<fileLocation> according to the user's sound setting and the ringer mode.
	 */
	public void callRingstone(Context context,String fileLocation) {
		// Skip everything when the user turned sounds off
		try {
            JSONObject myself_json = new JSONObject(AbstractActivity.user.myself);
            // Only "yes" allows sound. If the user JSON can't be read, playback still goes ahead.
            if(!myself_json.getString("ios_apn_sound").equals("yes")){
            	return;
            }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		//No received sound while the chat box screen is open
		if(context.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatBoxActivity") && fileLocation.equals("sms_received.mp3")){
			return;
		}
		//No received sound while the chat group screen is open
		if(context.getClass().getName().equals("com.brabevel.lunchkaki.activities.ChatGroupActivity") && fileLocation.equals("sms_received.mp3")){
			return;
		}
		
		// Check ringer mode - play in normal mode, only vibrate in vibrate mode.
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_NORMAL:
				MediaPlayer m = new MediaPlayer();
				if (m.isPlaying()) {
					m.stop();
				}
				
				try {
					m.reset();
					AssetFileDescriptor afd;
					afd = context.getAssets().openFd("mp3/" + fileLocation);
					m.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					
					m.prepare();
					// Released once played, so players do not pile up
					m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					m.start();
					
					//Check if it's received sound, then start vibrate
					if(fileLocation.equals("sms_received.mp3")){
					    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					    // Vibrate for 600 milliseconds
					    v.vibrate(600);
					}
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				break;
				
			// Silent mode neither plays nor vibrates.
			case AudioManager.RINGER_MODE_SILENT:
				break;
				
			case AudioManager.RINGER_MODE_VIBRATE:
				//Vibrate device
				if(!fileLocation.equals("message_sent.mp3") && !fileLocation.equals("message_received.mp3")){
				    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				    // Vibrate for 600 milliseconds
				    v.vibrate(600);
				}
				break;
		}
	}
}
