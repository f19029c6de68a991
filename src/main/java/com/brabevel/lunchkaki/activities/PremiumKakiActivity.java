/*
 * Shows the premium screen: it registers itself in activity history, loads the main layout with
 * its title and shared click handling, then adds the premium body and the shared more-section
 * handling.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;

public class PremiumKakiActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_main);

        ActivityHistoryManager.addNewActivity(this);
        super.setHeaderTitle(R.string.title_activity_premium_kaki);
        super.handleOnClickForLayoutMain();

        super.handleBody(R.layout.activity_premium_kaki);
        super.handleForMore();
    }
}
