/*
 * Shows the web page whose address arrives in the launching intent's "url" extra, inside the
 * shared main layout, with JavaScript on and file access and app cache off.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;

public class AdsWebPageActivity extends AbstractActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_ads_web_page);
		super.handleForMore();
		
		// The launching intent must carry extras, since getExtras() returns null without them.
		String url = this.getIntent().getExtras().getString("url");

		WebView webview = (WebView) findViewById(R.id.webview);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAppCacheMaxSize(0);

		webview.getSettings().setAllowFileAccess(false);
		webview.getSettings().setAppCacheEnabled(false);

		webview.loadUrl(url);
	}//end create
	
}//end activity
