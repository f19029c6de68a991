/*
 * Shows the app's bundled about page from assets in a WebView inside the shared main layout, after
 * registering with ActivityHistoryManager.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;

public class AboutActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		ActivityHistoryManager.addNewActivity(this);
		super.setHeaderTitle(R.string.title_activity_about);
		super.handleOnClickForLayoutMain();
		super.handleBody(R.layout.activity_about);
		super.handleForMore();

		WebView view = (WebView) findViewById(R.id.webView);
		view.getSettings().setAppCacheMaxSize(0);
		view.getSettings().setAllowFileAccess(false);
		view.getSettings().setAppCacheEnabled(false);
		view.loadUrl("file:///android_asset/html/about.html");
	}

}
