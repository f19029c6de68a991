/*
 * Copies the pending chat group id into ChatGroupActivity.group_id before opening
 * ChatGroupActivity from the given activity.
 */
package com.brabevel.lunchkaki.activities;

class ChatGroupOpener implements Runnable {

	final AbstractActivity activity;

	ChatGroupOpener(AbstractActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ChatGroupActivity.group_id = ChatGroupActivity.pending_group_id;
		activity.openActivity(activity.self, ChatGroupActivity.class);
	}

}
