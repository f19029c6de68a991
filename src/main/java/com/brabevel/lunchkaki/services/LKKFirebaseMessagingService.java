/*
 * Turns each Firebase Cloud Messaging push into a JSONObject and decides whether to post a system
 * notification, hand the push to the running activity, or drop it. onMessageReceived parses the
 * payload and calls onReceive. onReceive queues the push's "other" JSON string and "alert" text in
 * AbstractActivity's two static parallel lists, checks the foreground through ForegroundCheckTask,
 * and branches on the queued JSON's type. Posting goes through NotificationSwitcher, and both
 * builders share one tap-intent mapping and id scheme.
 */
package com.brabevel.lunchkaki.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.WelcomeActivity;
import com.brabevel.lunchkaki.activities.AbstractActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It keeps no fields of its own; all shared state it touches lives in static fields of
 * AbstractActivity.
 */
public class LKKFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A non-empty data map becomes the JSON object directly, one field per key; only when
        // there is no data must the notification body itself be JSON text. For example, data with
        // alert "Hi" and other "{\"type\":\"suggestion_group\"}" yields an object with both keys.
        // A body that isn't valid JSON throws JSONException, which is printed, and the push is
        // dropped.
        try {
            JSONObject jsonObject;
            if (remoteMessage.getData().size() > 0) {
                jsonObject = new JSONObject(remoteMessage.getData());
            } else {
                jsonObject = new JSONObject(remoteMessage.getNotification().getBody());
            }
            onReceive(this, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes without an "alert" key are ignored. The "other" value must be a string holding JSON
     * with a type key. If parsing it or reading type throws, the exception is printed and the pair
     * already added stays queued.
     */
    public void onReceive(Context context, JSONObject intent) {
        try {
            if (intent.has("alert")) {
                JSONObject notification_list_obj;
                // new_index is the index the new entry will take in both parallel lists. For example, with
                // 3 entries already queued, the new pair lands at index 3.
                int new_index = AbstractActivity.notification_list.size();

                // Both lists grow together, so index i in one matches index i in the other; any
                // removal must take the same index from both.
                AbstractActivity.notification_list.add(intent.getString("other"));
                AbstractActivity.notification_list_message.add(intent.getString("alert"));
                // Parses the string just queued, so the object matches exactly what sits at
                // new_index.
                notification_list_obj = new JSONObject(AbstractActivity.notification_list.get(new_index));

                // Without a live gif_self the app counts as in the background, so the push gets a
                // system notification.
                boolean is_foreground = false;
                if (AbstractActivity.gif_self != null) {
                    is_foreground = new ForegroundCheckTask().isAppOnForeground(AbstractActivity.gif_self);
                }

                // notification_only pushes are posted only in the background and are removed from
                // both lists right after, so they never stay queued.
                if (notification_list_obj.getString("type").equals("notification_only")) {
                    //Notification Only Action
                    if (!is_foreground) {
                        NotificationSwitcher(context, intent.getString("alert"), notification_list_obj);
                    }
                    // remove(int) removes by position; taking new_index from both lists keeps them
                    // aligned.
                    AbstractActivity.notification_list.remove(new_index);
                    AbstractActivity.notification_list_message.remove(new_index);
                } else {
                    //Check type of notification
                    if (is_foreground && AbstractActivity.gif_self != null) {
                        // In the foreground no system notification is shown; the running activity
                        // is told through checkNotification and the entry is left in the lists.
                        AbstractActivity.gif_self.checkNotification();
                    } else {
                        // In the background every type except edit_group is posted; edit_group
                        // only stays queued, and either way both lists keep the entry.
                        if (!notification_list_obj.getString("type").equals("edit_group")) {
                            NotificationSwitcher(context, intent.getString("alert"), notification_list_obj);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification : R.drawable.icon_notification_old;
    }

    /**
     * Android O and later need a notification channel, so NotificationNew creates one and builds
     * against it; earlier versions use Notification, which has none.
     */
    public void NotificationSwitcher(Context context, String message, JSONObject data_obj) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationNew(context, message, data_obj);
        } else {
            Notification(context, message, data_obj);
        }
    }

    /**
     * Posts a notification without a channel, for devices before Android O.
     */
    public void Notification(Context context, String message, JSONObject data_obj) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Sound defaults to on; a missing key, any value other than the string "0", or a
        // JSONException leaves it at 1. For example, "0" gives 0 but "false" keeps 1.
        int have_sound = 1;
        try {
            if (data_obj.has("have_sound")) {
                if (data_obj.getString("have_sound").equals("0")) {
                    have_sound = 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder = null;

        if (have_sound == 1) {
            // The vibrate pattern alternates off and on durations in milliseconds, starting with a
            // wait, so five 600 values give wait, buzz, wait, buzz, wait.
            mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSound(defaultSoundUri)
                            .setVibrate(new long[]{600, 600, 600, 600, 600})
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(message)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true);
        } else {
            mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(message)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true);
        }
        // Creates an explicit intent for an Activity in your app
        if (AbstractActivity.gif_self != null) {
            // The live activity's own launch intent is extended in place; putExtra overwrites
            // matching keys, but extras left by an earlier push of another type stay on it.
            Intent resultIntent = AbstractActivity.gif_self.getIntent();
            try {
                // Maps type to screen: new_unread_message goes to chat_box when chat_type is box
                // and to chat_group otherwise, both with chat_id; suggestion_last_min goes to
                // last_min_lunch, suggestion_group to group_lunch, remind_group_owner to
                // chat_group with chat_id. Other types add no extras. A missing key throws
                // JSONException, which is swallowed, keeping any extras already put.
                if (data_obj.getString("type").equals("new_unread_message")) {
                    if (data_obj.getString("chat_type").equals("box")) {
                        resultIntent.putExtra("open_activity", "chat_box");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    } else {
                        resultIntent.putExtra("open_activity", "chat_group");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    }
                } else if (data_obj.getString("type").equals("suggestion_last_min")) {
                    resultIntent.putExtra("open_activity", "last_min_lunch");
                } else if (data_obj.getString("type").equals("suggestion_group")) {
                    resultIntent.putExtra("open_activity", "group_lunch");
                } else if (data_obj.getString("type").equals("remind_group_owner")) {
                    resultIntent.putExtra("open_activity", "chat_group");
                    resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                }
            } catch (JSONException e) {
            }
            // Reuse the running activity instead of starting a new one
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Extras don't count when PendingIntents are matched, so with request code 0,
            // FLAG_UPDATE_CURRENT rewrites a matching earlier PendingIntent with this intent's
            // extras; FLAG_ONE_SHOT lets it fire once.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(resultPendingIntent);
        } else {
            // With no live activity, the tap starts WelcomeActivity with the same extras, as the
            // root of a new task built by TaskStackBuilder.
            Intent resultIntent = new Intent(context, WelcomeActivity.class);
            try {
                if (data_obj.getString("type").equals("new_unread_message")) {
                    if (data_obj.getString("chat_type").equals("box")) {
                        resultIntent.putExtra("open_activity", "chat_box");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    } else {
                        resultIntent.putExtra("open_activity", "chat_group");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    }
                } else if (data_obj.getString("type").equals("suggestion_last_min")) {
                    resultIntent.putExtra("open_activity", "last_min_lunch");
                } else if (data_obj.getString("type").equals("suggestion_group")) {
                    resultIntent.putExtra("open_activity", "group_lunch");
                } else if (data_obj.getString("type").equals("remind_group_owner")) {
                    resultIntent.putExtra("open_activity", "chat_group");
                    resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                }
            } catch (JSONException e) {
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
        }

        Random index_get = new Random();
        // nextInt(99) returns 0 to 98, so num_choose ranges from 1 to 99.
        int num_choose = index_get.nextInt(99);
        num_choose = num_choose + 1;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id adds the current time in whole seconds, cast to int; at second 5000 with
        // num_choose 42 it is 5042. A post whose id equals an earlier one replaces that
        // notification.
        mNotificationManager.notify(num_choose + (int) (System.currentTimeMillis() / 1000), mBuilder.build());
    }

    /**
     * Channel-based counterpart of Notification for Android O and later, with the same have_sound
     * rule, tap intent and id scheme.
     */
    public void NotificationNew(Context context, String message, JSONObject data_obj) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int have_sound = 1;
        try {
            if (data_obj.has("have_sound")) {
                if (data_obj.getString("have_sound").equals("0")) {
                    have_sound = 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder = null;

        if (have_sound == 1) {
            // On Android O and later the channel's settings govern sound and vibration, so
            // setSound and setVibrate here don't override kakis_channel.
            mBuilder =
                    new NotificationCompat.Builder(context, "kakis_channel")
                            .setSound(defaultSoundUri)
                            .setVibrate(new long[]{600, 600, 600, 600, 600})
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(message)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true);
        } else {
            mBuilder =
                    new NotificationCompat.Builder(context, "kakis_channel")
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(message)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true)
                            // The channel sounds and vibrates; a group child that alerts only through its
                            // summary stays quiet
                            .setGroup("kakis_quiet")
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }
        // Creates an explicit intent for an Activity in your app
        if (AbstractActivity.gif_self != null) {
            Intent resultIntent = AbstractActivity.gif_self.getIntent();
            try {
                if (data_obj.getString("type").equals("new_unread_message")) {
                    if (data_obj.getString("chat_type").equals("box")) {
                        resultIntent.putExtra("open_activity", "chat_box");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    } else {
                        resultIntent.putExtra("open_activity", "chat_group");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    }
                } else if (data_obj.getString("type").equals("suggestion_last_min")) {
                    resultIntent.putExtra("open_activity", "last_min_lunch");
                } else if (data_obj.getString("type").equals("suggestion_group")) {
                    resultIntent.putExtra("open_activity", "group_lunch");
                } else if (data_obj.getString("type").equals("remind_group_owner")) {
                    resultIntent.putExtra("open_activity", "chat_group");
                    resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                }
            } catch (JSONException e) {
            }
            // If creating the PendingIntent throws, the error is swallowed and the notification is
            // posted with no tap action.
            try {
                // Reuse the running activity instead of starting a new one
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                mBuilder.setContentIntent(resultPendingIntent);
            } catch (Exception e) {
            }
        } else {
            Intent resultIntent = new Intent(context, WelcomeActivity.class);
            try {
                if (data_obj.getString("type").equals("new_unread_message")) {
                    if (data_obj.getString("chat_type").equals("box")) {
                        resultIntent.putExtra("open_activity", "chat_box");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    } else {
                        resultIntent.putExtra("open_activity", "chat_group");
                        resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                    }
                } else if (data_obj.getString("type").equals("suggestion_last_min")) {
                    resultIntent.putExtra("open_activity", "last_min_lunch");
                } else if (data_obj.getString("type").equals("suggestion_group")) {
                    resultIntent.putExtra("open_activity", "group_lunch");
                } else if (data_obj.getString("type").equals("remind_group_owner")) {
                    resultIntent.putExtra("open_activity", "chat_group");
                    resultIntent.putExtra("chat_id", data_obj.getString("chat_id"));
                }
            } catch (JSONException e) {
            }
            try {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
            } catch (Exception e) {
            }
        }

        Random index_get = new Random();
        int num_choose = index_get.nextInt(99);
        num_choose = num_choose + 1;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // IMPORTANCE_HIGH lets the channel sound and show heads-up. Creating a channel whose id
        // already exists doesn't change its importance, so the importance set on the first post
        // stays.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel("kakis_channel", context.getString(R.string.app_name), importance);
        mNotificationManager.createNotificationChannel(notificationChannel);

        mNotificationManager.notify(num_choose + (int) (System.currentTimeMillis() / 1000), mBuilder.build());
    }

}
