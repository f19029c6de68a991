/*
 * Drives the app's secondary screens end to end under Robolectric and checks each result outside
 * the screen itself. Feedback and invitations are sent through each screen's own button and then
 * checked against the mail files written on the host, and the tutorial and FAQ buttons are checked
 * for the view intents they start. Screens that no button leads to are opened directly and checked
 * for the page, layout or header they show. Alert switches are read back from the app's kept user,
 * from a fresh login and from a reopened screen. The last two tests plant older database files by
 * hand before the app opens them, so the upgrade and the search screen's cleanup run on known
 * rows.
 */
package com.brabevel.lunchkaki;

import static com.brabevel.lunchkaki.activities.AbstractActivity.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brabevel.lunchkaki.activities.AboutActivity;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.AlertsActivity;
import com.brabevel.lunchkaki.activities.ChatBoxAvatarActivity;
import com.brabevel.lunchkaki.activities.FeedbackActivity;
import com.brabevel.lunchkaki.activities.InviteKakisActivity;
import com.brabevel.lunchkaki.activities.PremiumKakiActivity;
import com.brabevel.lunchkaki.activities.PrivacyActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.activities.TermsActivity;
import com.brabevel.lunchkaki.activities.TutorialActivity;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.Users;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 39 (feedback), 40 (invite kakis), 41 (tutorial and FAQ links), 45 (the screens nothing starts) and the local database. */
public class MoreTest extends AppTest {

    @Test
    public void feedbackGoesWithTheLocalDatabase() throws Exception {
        JSONObject bob = kaki("Bob"), alice = kaki("Alice");
        AbstractActivity screen = screen(alice);
        // Saving Bob's server record into the local database means the file compared at the end
        // holds a real row, not just empty tables.
        new Users(screen, get(alice, "users/get_user_info", "kaki_id", id(bob)).getJSONObject("user")).saveUser();
        screen.findViewById(R.id.btn_feedback).performClick();
        FeedbackActivity feedback = follow(screen, FeedbackActivity.class);
        // With both fields empty, the screen refuses the form itself with the blank-subject popup.
        send(feedback);
        assertEquals(feedback.getString(R.string.subject_not_blank), popup());

        type(feedback, R.id.subject, "Lunch list");
        type(feedback, R.id.feedback, "   ");   // passes the screen, not the server
        send(feedback);
        // Whitespace-only feedback gets past the screen's own check, so this refusal text comes
        // from the server's reply, shown in the screen's alert.
        waitUntil("the server's answer", () -> text(feedback.findViewById(R.id.alert_message)).equals("Please enter a subject and your feedback"));
        type(feedback, R.id.feedback, "Bob is listed twice");
        send(feedback);
        // A successful send returns to the search screen and leaves the thank-you text in
        // arr_messages for that screen to show.
        started(feedback, SearchKakiActivity.class);
        assertTrue(AbstractActivity.arr_messages.contains(feedback.getString(R.string.we_thank_you_for_your_feedback)));
        String mail = Files.readString(mail("feedback@app-site.example").toPath());
        assertTrue(mail.contains("Subject: Feedback: Lunch list") && mail.contains("Bob is listed twice"));
        // The mail names the uploaded database as a path under /uploads/; the captured group is
        // the bare file name, which is looked up in the host's upload folder.
        Matcher file = Pattern.compile("Database: \\S+/uploads/(\\S+)").matcher(mail);
        assertTrue(file.find());
        // Byte-for-byte equality shows the app uploaded its whole lunchkaki_db file as it stood.
        assertArrayEquals(Files.readAllBytes(context().getDatabasePath("lunchkaki_db").toPath()),
                Files.readAllBytes(new File("target/stub-uploads", file.group(1)).toPath()));
    }

    @Test
    public void invitationsAreMailedToEachAddress() throws Exception {
        AbstractActivity screen = screen(kaki("Alice"));
        screen.findViewById(R.id.btn_invite_kakis).performClick();
        InviteKakisActivity invite = follow(screen, InviteKakisActivity.class);
        String carol = email("Carol"), dave = email("Dave");
        EditText emails = invite.findViewById(R.id.invite_emails);
        // One bad address in the list gets the invalid-email popup, and the test expects no send
        // to happen.
        emails.setText(carol + ", dave@example");
        send(invite);
        assertEquals(invite.getString(R.string.invalid_email), popup());

        // A comma followed by a newline still separates the two addresses, and each address is
        // expected to get its own mail.
        emails.setText(carol + ",\n" + dave);
        send(invite);
        started(invite, SearchKakiActivity.class);
        assertTrue(AbstractActivity.arr_messages.contains(invite.getString(R.string.invitation_sent_successfully)));
        for (String to : List.of(carol, dave))
            assertTrue(Files.readString(mail(to).toPath()).contains("Subject: Alice invites you to lunch"));
    }

    @Test
    public void tutorialAndFaqOpenTheirPagesInTheBrowser() throws Exception {
        AbstractActivity screen = screen(kaki("Alice"));
        // Map.of gives no iteration order, so each click's started intent is checked before the
        // next button is clicked.
        for (Map.Entry<Integer, String> link : Map.of(R.id.btn_tutorial, "http://gokakis.com", R.id.btn_faq, "http://gokakis.com/websites/faq").entrySet()) {
            screen.findViewById(link.getKey()).performClick();
            Intent browser = started(screen);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link.getValue(), browser.getDataString());
        }
    }

    @Test
    public void screensNothingStartsShowWhatTheyHold() throws Exception {
        screen(kaki("Alice"));
        for (Map.Entry<Class<? extends AbstractActivity>, String> page : Map.<Class<? extends AbstractActivity>, String>of(AboutActivity.class, "about", TermsActivity.class, "term",
                PrivacyActivity.class, "policy").entrySet()) {
            // Each screen is started directly with open, since no button in the app leads to it.
            AbstractActivity screen = open(page.getKey());
            String url = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals("file:///android_asset/html/" + page.getValue() + ".html", url);
            assertTrue(context().getAssets().open(url.substring(22)).read() >= 0);
        }
        PremiumKakiActivity premium = open(PremiumKakiActivity.class);
        assertEquals(premium.getString(R.string.title_activity_premium_kaki), title(premium));
        assertEquals(1, ((ViewGroup) premium.findViewById(R.id.body_layout)).getChildCount());   // its layout, in the body
        TutorialActivity tutorial = open(TutorialActivity.class);
        assertEquals(tutorial.getString(R.string.title_activity_tutorial), title(tutorial));
        assertEquals(0, ((ViewGroup) tutorial.findViewById(R.id.view_flipper)).getChildCount());   // no tutorial images: no pages, no dots
        assertEquals(0, ((ViewGroup) tutorial.findViewById(R.id.dot_flipper)).getChildCount());
        ChatBoxAvatarActivity avatar = open(ChatBoxAvatarActivity.class);
        // The report view is looked up inside the header, so a report view elsewhere on the screen
        // would not pass.
        assertNotNull(((ViewGroup) avatar.findViewById(R.id.linearlayout_header)).findViewById(R.id.report));
    }

    @Test
    public void alertSettingsAreSavedOnTheServer() throws Exception {
        JSONObject alice = kaki("Alice");
        screen(alice);
        AlertsActivity alerts = open(AlertsActivity.class);
        assertEquals(alerts.getString(R.string.title_activity_alerts), title(alerts));
        // A new kaki starts with all four switches on.
        for (int id : new int[]{R.id.switch_notification_status, R.id.switch_general_promotions, R.id.switch_in_app_sound, R.id.switch_in_app_preview})
            assertTrue(((CompoundButton) alerts.findViewById(id)).isChecked());
        // Only in-app sound and general promotions are turned off; notification status and in-app
        // preview stay on.
        alerts.findViewById(R.id.switch_in_app_sound).performClick();
        alerts.findViewById(R.id.switch_general_promotions).performClick();
        send(alerts);
        started(alerts, SearchKakiActivity.class);
        // The app's kept user already carries the sound change, without a new login.
        assertEquals("no", new JSONObject(user.myself).getString("ios_apn_sound"));
        JSONObject saved = login(alice.getString("email"), "secret1").getJSONObject("user");
        // The server fields follow the switches in order (notification status, general promotions,
        // in-app sound, in-app preview), so only the two tapped ones read "no".
        assertEquals(List.of("yes", "no", "no", "yes"), List.of(saved.getString("ios_apn"), saved.getString("ios_apn_admin"),
                saved.getString("ios_apn_sound"), saved.getString("ios_apn_preview")));
        // A freshly opened alerts screen reads the saved value back into its switch.
        assertFalse(((CompoundButton) open(AlertsActivity.class).findViewById(R.id.switch_in_app_sound)).isChecked());
    }

    @Test
    public void localDatabaseUpgradesKeepTheTables() throws Exception {
        // Plants a version 3 file whose chats table has no group_activity column, plus one
        // requests row; reading through the models makes the app open and upgrade it.
        old(3, new Object[]{"create table chats (chat_id text, group_id text, group_title text, group_description text, updated_at text)"},
                new Object[]{"insert into chats values (?, ?, ?, ?, ?)", "7", "7", "Noodles", "At noon", "2024-01-01"},
                new Object[]{"create table requests (request_id text, type text, user_id text, status text, created_at text)"},
                new Object[]{"insert into requests values (?, ?, ?, ?, ?)", "9", "0", "8", "pending", "2024-01-01"});
        JSONObject chat = new Chats(context()).getChatGroupById("7");   // 3 to 4 adds the group activity and keeps the rows
        // The added column reads as an empty string for rows written before it existed.
        assertEquals(List.of("Noodles", "At noon", ""), List.of(chat.getString("group_title"), chat.getString("group_description"), chat.getString("group_activity")));
        assertEquals("pending", new Requests(context()).getRequest("9").getString("status"));

        // Plants a version 2 file whose chats table has only chat_id.
        old(2, new Object[]{"create table users (user_id text, display_name text, upfors text)"}, new Object[]{"insert into users values (?, ?, ?)", "8", "Bob", ""},
                new Object[]{"create table chats (chat_id text)"}, new Object[]{"insert into chats values (?)", "7"});
        assertEquals("Bob", new Users(context()).getUserById("8").getString("display_name"));   // 2 to 4 steps through 3 and keeps the rows
        // Even a row that had only chat_id comes back with group_activity set to the empty string.
        assertEquals("", new Chats(context()).getChatById("7").getString("group_activity"));
    }

    @Test
    public void searchDropsTheOldDatabasesUsers() throws Exception {
        // app_db is a separate, older database file from lunchkaki_db.
        File old = context().getDatabasePath("app_db");
        old.getParentFile().mkdirs();
        SQLiteDatabase app = SQLiteDatabase.openOrCreateDatabase(old, null);
        app.execSQL("create table users (user_id text, created_at text)");
        app.execSQL("insert into users values (?, ?)", new Object[]{"8", "2016-01-01"});
        app.setVersion(1);
        app.close();
        screen(kaki("Alice"));
        // Opening the search screen is what must drop the old users table; the file is then
        // reopened read-only, so the check itself changes nothing.
        open(SearchKakiActivity.class);
        app = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite_master lists every table, so a count of zero for "users" means the table was
        // dropped.
        assertEquals(0, app.rawQuery("select name from sqlite_master where name = ?", new String[]{"users"}).getCount());
        app.close();
    }

    /** Taps the screen's own button (its layout binds the handler). */
    private static void send(Activity screen) {
        // A one-element array lets the recursive search hand back its match and stop early.
        View[] found = new View[1];
        find((ViewGroup) screen.findViewById(R.id.body_layout), found);
        // If the body holds no plain button, found[0] stays null and this line throws a
        // NullPointerException.
        found[0].performClick();
    }

    private static void find(ViewGroup group, View[] found) {
        // The loop stops once found[0] is set, so the first plain button in depth-first order
        // wins.
        for (int i = 0; i < group.getChildCount() && found[0] == null; i++) {
            View child = group.getChildAt(i);
            // Switches are Buttons too, through CompoundButton, so they are skipped; otherwise the
            // alerts screen's first switch would be tapped instead of its save button.
            if (child instanceof Button && !(child instanceof CompoundButton))
                found[0] = child;
            else if (child instanceof ViewGroup)
                find((ViewGroup) child, found);
        }
    }

    /** The header's title. */
    private static String title(Activity screen) {
        LinearLayout header = screen.findViewById(R.id.linearlayout_header);
        // The title is taken to be the header's last child.
        return text(header.getChildAt(header.getChildCount() - 1));
    }

    /** Leaves a database file of an older version, made by the given SQL statements, each with its values. */
    private static void old(int version, Object[]... sql) {
        File file = context().getDatabasePath("lunchkaki_db");
        // Any existing database is deleted first, so the planted file holds only these tables and
        // the version set below.
        context().deleteDatabase("lunchkaki_db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (Object[] statement : sql)
            db.execSQL((String) statement[0], Arrays.copyOfRange(statement, 1, statement.length));
        // This is the version the app finds when it opens the file, so its upgrade starts from
        // here.
        db.setVersion(version);
        db.close();
    }

}
