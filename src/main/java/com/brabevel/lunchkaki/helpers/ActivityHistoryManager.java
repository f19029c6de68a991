/*
 * Keeps a process-wide record of open activities in a queue, so screens can be deduplicated,
 * trimmed and closed in bulk. addNewActivity records a screen as current and evicts older ones,
 * and the remove and shutdown methods finish and drop entries. Every one of these changes stamps
 * lastModificationTime, which confirmNoLongerOperation compares against a two-hour timeout. The
 * queue and currentActivity are public statics shared with all callers.
 */
package com.brabevel.lunchkaki.helpers;

import android.app.Activity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class ActivityHistoryManager {

    public static Queue<Activity> ActivityHistory = new ConcurrentLinkedQueue<Activity>();
    public static Activity currentActivity;
    private static final int ACTIVITY_QUEUE_SIZE = 10;
    /**
     * 7200 seconds, which is two hours, converted to 7,200,000 milliseconds.
     */
    private static final long ACTIVITY_TIMEOUT = TimeUnit.SECONDS.toMillis(7200);
    /**
     * Because this starts at 0, confirmNoLongerOperation returns true until the first change,
     * since the current time is far past the timeout.
     */
    private static long lastModificationTime = 0;

    private ActivityHistoryManager() {
    }

    /**
     * Records newActivity as current after removing earlier instances of the same class, compared
     * by simple name. For chat box and chat group screens the last earlier instance is spared. For
     * example, [A, Chat1, B, Chat2] plus Chat3 becomes [A, B, Chat2, Chat3]. If the queue then
     * holds more than ten entries, the oldest is finished and dropped.
     */
    public static synchronized void addNewActivity(Activity newActivity) {
        int counter = 0;
        int getValueToKeep = 0;
        for (Activity i : ActivityHistory) {
            counter++;
            if (i.getClass().getSimpleName().equals(newActivity.getClass().getSimpleName())) {
                if (i.getClass().getSimpleName().equals("ChatBoxActivity")
                        || i.getClass().getSimpleName().equals("ChatGroupActivity")) {
                    // Stores the 1-based position of the last matching chat entry. 0 means none,
                    // and because counter starts at 1, 0 never matches a real position.
                    getValueToKeep = counter;
                }
            }
        }
        counter = 0;
        for (Activity i : ActivityHistory) {
            counter++;
            if (i.getClass().getSimpleName().equals(newActivity.getClass().getSimpleName())
                    && getValueToKeep != counter) {
                ActivityHistory.remove(i);
            }
        }
        ActivityHistory.add(newActivity);
        currentActivity = newActivity;
        // Evicting one entry per call is enough to hold the size at ten, because each call adds
        // only one.
        if (ACTIVITY_QUEUE_SIZE < ActivityHistory.size()) {
            ActivityHistory.poll().finish();
        }
        lastModificationTime = System.currentTimeMillis();
    }

    public static synchronized void removeFromActivityHistory(Activity oldActivity) {
        if (ActivityHistory.contains(oldActivity)) ActivityHistory.remove(oldActivity);
        lastModificationTime = System.currentTimeMillis();
    }

    /**
     * Finishes and drops every recorded activity except OpenedActivity, compared by identity.
     * OpenedActivity stays in the queue if it was there.
     */
    public static synchronized void removeAnotherActivityHistory(Activity OpenedActivity) {
        for (Activity i : ActivityHistory) {
            if (i != OpenedActivity) {
                i.finish();
                ActivityHistory.remove(i);
            }
        }
        lastModificationTime = System.currentTimeMillis();
    }

    /**
     * Finishes and drops all entries except those whose simple name is ChatsActivity or
     * SearchKakiActivity.
     */
    public static void shutdownAllActivity() {
        for (Activity i : ActivityHistory) {
            if (!i.getClass().getSimpleName().equals("ChatsActivity")
                    && !i.getClass().getSimpleName().equals("SearchKakiActivity")) {
                i.finish();
                ActivityHistory.remove(i);
            }
        }
        lastModificationTime = System.currentTimeMillis();
    }

    /**
     * Like shutdownAllActivity, but only ChatsActivity entries survive.
     */
    public static void shutdownAllActivityLogOut() {
        for (Activity i : ActivityHistory) {
            if (!i.getClass().getSimpleName().equals("ChatsActivity")) {
                i.finish();
                ActivityHistory.remove(i);
            }
        }
        lastModificationTime = System.currentTimeMillis();
    }

    /**
     * Finishes every entry and leaves the queue empty.
     */
    public static void shutdownAllActivityChatList() {
        for (Activity i : ActivityHistory) {
            i.finish();
            ActivityHistory.remove(i);
        }
        lastModificationTime = System.currentTimeMillis();
    }

    public static boolean confirmNoLongerOperation() {
        return System.currentTimeMillis() - lastModificationTime > ACTIVITY_TIMEOUT;
    }

    /**
     * The null check covers a caller having set the public queue to null.
     */
    public static boolean isEmptyActivityHistory() {
        return (ActivityHistory == null || ActivityHistory.isEmpty());
    }
}
