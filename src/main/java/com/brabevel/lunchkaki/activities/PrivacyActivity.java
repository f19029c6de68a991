/*
 * Shows the bundled privacy policy page in a WebView under the shared header, and registers with
 * ActivityHistoryManager so it closes along with the other tracked screens.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;

public class PrivacyActivity extends AbstractActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.layout_main_no_bottom);
		handleBody(R.layout.activity_privacy);
		ActivityHistoryManager.addNewActivity(PrivacyActivity.this);
		
		setHeaderTitle(R.string.title_activity_privacy);				
		
		// File access and the app cache are turned off, but the android_asset page below still
		// loads because WebView serves asset URLs apart from other file URLs.
		WebView webview = (WebView) findViewById(R.id.webView);
		webview.getSettings().setAppCacheMaxSize(0);
		webview.getSettings().setAllowFileAccess(false);
		webview.getSettings().setAppCacheEnabled(false); 
        webview.loadUrl("file:///android_asset/html/policy.html");
	}

}
