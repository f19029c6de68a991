/*
 * Builds a screen from the main layout without a bottom bar, the chat-box avatar body and the
 * chat-box header, and registers itself with ActivityHistoryManager.
 */
package com.brabevel.lunchkaki.activities;

import android.os.Bundle;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;

public class ChatBoxAvatarActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_no_bottom);
        super.handleBody(R.layout.activity_chat_box_avatar);
        ActivityHistoryManager.addNewActivity(this);

        super.handleHeader(R.layout.layout_header_chat_box);
    }
}
