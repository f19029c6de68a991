/*
 * Feeds data pushes straight to the app's messaging service and checks what the user then gets:
 * banners, popups whose left button starts a screen, tray notifications, and sounds. Each test
 * first sets up state on the server with get, pushes an alert with an "other" JSON payload, and
 * then checks the local models and the screen started. Foreground and background are switched
 * through the process list the ActivityManager shadow reports (away). After a background push, tap
 * brings the app back and fires the one posted notification. The quiet setup clears the app's
 * static notification lists and records every MediaPlayer created, so assertPlays can check which
 * asset each player plays.
 */
package com.brabevel.lunchkaki;

import static com.brabevel.lunchkaki.activities.AbstractActivity.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.GroupLunchActivity;
import com.brabevel.lunchkaki.activities.LastMinLunchActivity;
import com.brabevel.lunchkaki.activities.PerkiesActivity;
import com.brabevel.lunchkaki.activities.RequestsActivity;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.Users;
import com.brabevel.lunchkaki.services.LKKFirebaseMessagingService;
import com.brabevel.lunchkaki.services.SoundService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Job 43: pushes delivered as the push host does, in the foreground and in the background, and the sounds SoundService plays. */
public class PushTest extends AppTest {
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener
     * set in quiet.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void quiet() {
        // These lists are static and outlive a test, so they are emptied to keep one test's pushes
        // out of the next.
        AbstractActivity.notification_list.clear();
        AbstractActivity.notification_list_message.clear();
        AbstractActivity.arr_messages_chat.clear();
        // An asset's file descriptor carries no path, so a player's data source becomes "asset at"
        // plus its offset in the package; assertPlays builds the same string from the expected
        // mp3's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);   // an asset is known by its place in the package
        // Every media file is reported as 60 seconds long, which is why the sound test idles 61
        // seconds to play one out.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each test starts with the app in the foreground.
        away(false);
    }

    @Test
    public void chatPushesShowABannerOrANotificationThatOpensTheChat() throws Exception {
        JSONObject bob = kaki("Bob"), alice = kaki("Alice");
        String chat = chat(bob, alice), group = group(bob, "Noodles", alice);
        AbstractActivity screen = screen(alice);
        push("Bob: noon?", "type", "new_unread_message", "chat_type", "box", "chat_id", chat);
        View banner = screen.findViewById(R.id.alert_popup_chat_message_from_notification);
        waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
        // The banner's text begins with a newline before the pushed alert.
        assertEquals("\nBob: noon?", text(screen.findViewById(R.id.alert_chat_message_from_notification)));
        assertPlays("sms_received.mp3");
        // The received-message sound comes with a 600 ms vibration.
        assertEquals(600, shadowOf(context().getSystemService(Vibrator.class)).getMilliseconds());
        banner.performClick();
        started(screen, ChatBoxActivity.class);
        assertEquals(chat, ChatBoxActivity.chat_id);

        user.myself = new JSONObject(user.myself).put("ios_apn_sound", "no").toString();   // sounds off: the banner alone
        push("Bob: table for two", "type", "new_unread_message", "chat_type", "group", "chat_id", group);
        waitUntil("the group banner", () -> text(screen.findViewById(R.id.alert_chat_message_from_notification)).equals("\nBob: table for two"));
        // Still only the player from the first push: with sounds off, the group message created no
        // player.
        assertEquals(1, players.size());
        banner.performClick();
        started(screen, ChatGroupActivity.class);
        assertEquals(group, ChatGroupActivity.group_id);

        // The id is cleared, so only the reminder's popup can set it again.
        ChatBoxActivity.chat_id = "";
        push("Bob is waiting for your answer", "type", "remind_chat", "chat_id", chat);
        seeNow(screen, screen.getString(R.string.remind_chat_message), ChatBoxActivity.class);
        assertEquals(chat, ChatBoxActivity.chat_id);

        away(true);
        // In the background, the push becomes a tray notification; the id is cleared after the
        // push, so only tapping the notification can set it.
        push("Bob: here", "type", "new_unread_message", "chat_type", "box", "chat_id", chat);
        ChatBoxActivity.chat_id = "";
        AbstractActivity back = tap();
        started(back, ChatBoxActivity.class);
        assertEquals(chat, ChatBoxActivity.chat_id);
    }

    @Test
    public void requestAndPerkiePushesFetchWhatTheServerHoldsAndOpenTheirScreens() throws Exception {
        JSONObject bob = kaki("Bob"), carol = kaki("Carol"), dave = kaki("Dave"), alice = kaki("Alice");
        AbstractActivity screen = screen(alice);
        // The push carries only the request id, so the checks below show that the app fetched the
        // request and its sender from the server.
        String received = get(bob, "requests/send_request", "request_from", "user_food", "receiver_id", id(alice)).getJSONObject("request").getString("request_id");
        push("Bob would like to have lunch", "type", "received_request", "request_id", received);
        seeNow(screen, screen.getString(R.string.popup_new_lunch_request_title), RequestsActivity.class);
        assertEquals("pending", new Requests(screen).getRequest(received).getString("status"));
        assertEquals("Bob", new Users(screen).getUserById(id(bob)).getString("display_name"));

        String accepted = sent(alice, carol);
        // Carol's acceptance creates the chat whose id the popup's screen must open.
        JSONObject answer = get(carol, "requests/accept_request", "request_id", accepted);
        push("Carol accepted", "type", "request_accepted", "request_id", accepted);
        seeNow(screen, screen.getString(R.string.popup_accepted_lunch_request_title), ChatBoxActivity.class);
        assertEquals(answer.getJSONObject("chat").getString("chat_id"), ChatBoxActivity.chat_id);
        assertEquals("accepted", new Requests(screen).getRequest(accepted).getString("status"));
        // The accepted request's chat is also kept in the local database.
        assertNotNull(new Chats(screen).getChatById(ChatBoxActivity.chat_id));

        String declined = sent(alice, dave);
        get(dave, "requests/decline_request", "request_id", declined);
        push("Dave declined", "type", "request_declined", "request_id", declined);
        seeNow(screen, screen.getString(R.string.popup_declined_lunch_request_title), RequestsActivity.class);
        assertEquals("declined", new Requests(screen).getRequest(declined).getString("status"));

        String perkie = get(bob, "perkies/send_perkie", "perkie_type", "1", "receiver_id", id(alice)).getJSONObject("perkie").getString("perkie_id");
        away(true);
        push("Bob sent you a coffee", "type", "food_received", "perkie_id", perkie);
        // While the app is away, no popup shows; tap brings the app back, and the waiting perkie
        // popup then appears.
        assertFalse(popupShown());
        AbstractActivity back = tap();   // the app comes back and handles what waited
        seeNow(back, back.getString(R.string.receive_perkie_title), PerkiesActivity.class);
        assertEquals("1", new Perkies(back).getPerkie(perkie).getString("perkie_type"));
    }

    @Test
    public void groupPushesPopUpAndOpenTheGroupChat() throws Exception {
        JSONObject bob = kaki("Bob"), alice = kaki("Alice");
        String group = group(bob, "Noodles", alice);
        AbstractActivity screen = screen(alice);
        get(bob, "chat_groups/edit_group", "title", "Dim sum", "members", "4", "activity", "1", "description", "", "expired_date", "2099-01-01 12:00:00 UTC");
        push("Bob changed the group", "type", "edit_group", "group_id", group);
        // An edit push shows no popup; the app only refreshes its local copy of the group.
        waitUntil("the group kept", () -> new Chats(screen).getChatGroupById(group) != null);
        assertEquals("Dim sum", new Chats(screen).getChatGroupById(group).getString("group_title"));
        assertFalse(popupShown());

        push("Carol joined", "type", "join_group", "group_id", group);
        seeNow(screen, screen.getString(R.string.new_user_join_group_successfully), ChatGroupActivity.class);
        push("Carol left", "type", "leave_group", "group_id", group);
        seeNow(screen, screen.getString(R.string.user_leave_group_successfully), ChatGroupActivity.class);
        assertEquals(group, ChatGroupActivity.group_id);

        away(true);
        push("Bob changed the group", "type", "edit_group", "group_id", group);   // never shown
        // In the background, an edit push posts no notification either.
        assertEquals(0, posted().size());
        // This push names the group under chat_id, not group_id.
        push("Your group starts soon", "type", "remind_group_owner", "chat_id", group);
        ChatGroupActivity.group_id = "";
        AbstractActivity back = tap();
        started(back, ChatGroupActivity.class);
        assertEquals(group, ChatGroupActivity.group_id);
    }

    @Test
    public void suggestionAndAdminPushesPopUpAndNotificationOnlyStaysInTheTray() throws Exception {
        AbstractActivity screen = screen(kaki("Alice"));
        push("Kakis are free now", "type", "suggestion_last_min");
        // The flag is reset, so the check after the tap shows that the suggestion popup set it.
        LastMinLunchActivity.force_turn_on_last_min = false;
        seeNow(screen, screen.getString(R.string.suggestion_last_min_title), LastMinLunchActivity.class);
        assertTrue(LastMinLunchActivity.force_turn_on_last_min);
        push("Groups near you", "type", "suggestion_group");
        seeNow(screen, screen.getString(R.string.suggestion_group_title), GroupLunchActivity.class);
        push("News", "type", "admin_send_notification_normal", "message", "Try the new menu", "notification_url", "http://app-site.example/websites/menu");
        // With no screen class given, seeNow returns the browser intent the popup started.
        Intent browser = seeNow(screen, "Try the new menu", null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app-site.example/websites/menu", browser.getDataString());
        push("News", "type", "admin_send_notification_upgrade", "message", "A new Group has just formed near you!", "notification_url", "");
        // The popup shows "Group near you has just been formed!" rather than the pushed message,
        // and leads to the group lunch screen.
        seeNow(screen, "Group near you has just been formed!", GroupLunchActivity.class);

        push("Just so you know", "type", "notification_only");   // in the foreground: nothing
        assertEquals(0, posted().size());
        away(true);
        push("Just so you know", "type", "notification_only", "have_sound", "0");
        // have_sound "0" gives a notification with no sound of its own.
        Notification quiet = posted().get(0);
        assertEquals("Just so you know", quiet.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("kakis_channel", quiet.getChannelId());
        assertNull(quiet.sound);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, quiet.getGroupAlertBehavior());   // on O+ the channel sounds: a group child alerts only through its summary
        assertNotNull(quiet.getGroup());
        // A notification-only push is not added to notification_list.
        assertTrue(AbstractActivity.notification_list.isEmpty());
        away(false);
        open(GroupLunchActivity.class);
        push("Groups near you", "type", "suggestion_group");   // on the screen it points to: dropped
        assertTrue(AbstractActivity.notification_list.isEmpty());
        assertFalse(popupShown());
    }

    @Test
    public void soundsPlayTheirAssetAsTheRingerAndTheSettingAllow() throws Exception {
        AbstractActivity screen = screen(kaki("Alice"));
        Vibrator vibrator = context().getSystemService(Vibrator.class);
        for (String sound : List.of("message_sent.mp3", "message_received.mp3", "sms_received.mp3")) {
            new SoundService().callRingstone(screen, sound);
            assertPlays(sound);
            // Only the received sms vibrates, and its 600 ms is what the vibrator shadow still
            // holds after the loop.
            assertEquals(sound.startsWith("sms"), shadowOf(vibrator).isVibrating());   // only the received sms vibrates
            shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);   // played out, the player is released
            // Once played out, the player has been released and is in the END state.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
            players.clear();
        }
        assertEquals(600, shadowOf(vibrator).getMilliseconds());
        waitUntil("the vibration to end", () -> !shadowOf(vibrator).isVibrating());

        // In vibrate mode, no sound plays: message_sent does nothing, and sms_received only
        // vibrates.
        context().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        new SoundService().callRingstone(screen, "message_sent.mp3");
        assertFalse(shadowOf(vibrator).isVibrating());
        new SoundService().callRingstone(screen, "sms_received.mp3");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(0, players.size());
        context().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With the user's sound setting off, no player is created, even in normal ringer mode.
        user.myself = new JSONObject(user.myself).put("ios_apn_sound", "no").toString();
        new SoundService().callRingstone(screen, "sms_received.mp3");
        assertEquals(0, players.size());
    }

    /** Delivers a push as the push host does: a data payload of alert and other, handed to the service. */
    private static void push(String alert, String... other) throws Exception {
        JSONObject payload = new JSONObject();
        // The varargs are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < other.length; i += 2)
            payload.put(other[i], other[i + 1]);
        Map<String, String> data = new HashMap<>();
        data.put("alert", alert);
        // "other" carries the payload as a JSON string, next to the plain alert text.
        data.put("other", payload.toString());
        // A fresh service is built for each push and handed a data-only message.
        Robolectric.buildService(LKKFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, null));
    }

    /** Puts the app in the foreground or behind other apps. */
    private static void away(boolean away) {
        RunningAppProcessInfo app = new RunningAppProcessInfo(context().getPackageName(), Process.myPid(), null);
        app.importance = away ? RunningAppProcessInfo.IMPORTANCE_CACHED : RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The list replaces the shadow's processes; CACHED importance reads as the background and
        // FOREGROUND as the foreground.
        shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(List.of(app));
    }

    private static List<Notification> posted() {
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Taps the one notification posted, with the app back in the foreground; returns the screen it opens. */
    private static AbstractActivity tap() throws Exception {
        // Exactly one notification must be posted, and the app is back in the foreground before it
        // fires.
        assertEquals(1, posted().size());
        away(false);
        posted().get(0).contentIntent.send();
        Intent intent = started(current());
        // The started intent's own class is opened with that intent, so the screen handles the
        // notification's extras as it would when launched.
        return (AbstractActivity) open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Waits for the popup showing the text, taps its left button and checks the screen it starts (or returns the intent it starts). */
    private static Intent seeNow(AbstractActivity screen, String text, Class<?> next) throws Exception {
        // A one-element array lets the polling lambda keep the dialog it found.
        Dialog[] popup = new Dialog[1];
        // The text may match either the popup's title or its message.
        waitUntil("the popup " + text, () -> (popup[0] = ShadowDialog.getLatestDialog()) != null && popup[0].isShowing()
                && (text(popup[0].findViewById(R.id.message_title)).equals(text) || text(popup[0].findViewById(R.id.message)).equals(text)));
        popup[0].findViewById(R.id.left_button).performClick();
        // Tapping the left button must also dismiss the popup.
        assertFalse(popup[0].isShowing());
        return next == null ? started(screen) : started(screen, next);
    }

    private static boolean popupShown() {
        Dialog popup = ShadowDialog.getLatestDialog();
        // Only the app's own popups have a left_button, which sets them apart from other dialogs.
        return popup != null && popup.isShowing() && popup.findViewById(R.id.left_button) != null;
    }

    private void assertPlays(String sound) throws Exception {
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        long offset = context().getAssets().openFd("mp3/" + sound).getStartOffset();
        // The player must play the expected mp3 asset, matched by its offset in the package.
        assertEquals(DataSource.toDataSource("asset at " + offset), shadowOf(players.get(0)).getDataSource());
    }

    /** A request the signed-in user sent, kept as the app keeps the requests it sends. */
    private static String sent(JSONObject from, JSONObject to) throws Exception {
        JSONObject request = get(from, "requests/send_request", "request_from", "user_food", "receiver_id", id(to)).getJSONObject("request");
        // Saved locally as the app keeps the requests it sends, so the later push updates an
        // existing row.
        new Requests(context(), request).saveRequest();
        return request.getString("request_id");
    }
}
