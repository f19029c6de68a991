/*
 * Starts the app at WelcomeActivity under Robolectric and checks where it leads: the sign-in
 * buttons on a device with no user, home (SearchKakiActivity) or MigrationActivity for a stored
 * user, and update prompts from the server's version check. Tests of a stored user sign in through
 * the backend helpers first and set Constants.start to 0 before opening the screen. They then wait
 * with waitUntil for data the app syncs in the background. One test writes a version 1 SQLite
 * store by hand to check that its rows survive the start.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.MigrationActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class WelcomeTest extends AppTest {

    @Test
    public void startWithoutUserShowsTheSignInButtonsAfterTheClip() {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        assertEquals(View.GONE, welcome.findViewById(R.id.layout_welcome).getVisibility());
        // Advancing the main looper's clock by 4500 ms runs the step delayed until after the clip,
        // without waiting in real time.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.layout_welcome).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_login_facebook).getVisibility());
    }

    /** A stored, migrated user starts at home with the kakis of the month, counts and synced data stored. */
    @Test
    public void storedUserStartsHomeWithTheirDataStored() throws Exception {
        // Bob's single perkie of type 2 is what the test later expects as the one stored perkie
        // and as the 1 in the food and footer counts.
        JSONObject me = kaki("Hana"), bob = kaki("Bob");
        get(bob, "perkies/send_perkie", "receiver_id", id(me), "perkie_type", "2");
        signIn(me);
        Constants.start = 0;
        follow(open(WelcomeActivity.class), SearchKakiActivity.class);
        // Bob reaching the local Users table shows the sync has run. The counts are compared as
        // exact JSON array strings.
        waitUntil("synced data and counts", () -> new Users(context()).getUserById(id(bob)) != null
                && AbstractActivity.user.footer_number.equals("[\"0\",\"1\",\"0\"]") && AbstractActivity.user.food_number.equals("[\"0\",\"0\",\"1\"]"));
        assertTrue(AbstractActivity.user.month_kaki.contains("\"is_ads\":\"true\""));
        assertEquals(1, new Perkies(context()).getAllPerkies().length());
        assertEquals("false", AbstractActivity.user.have_my_group);
    }

    /** A phone whose store is of version 1 keeps its rows when this build starts and syncs into it. */
    @Test
    public void storedUserOnAnOlderStoreKeepsItsRows() throws Exception {
        JSONObject me = kaki("Olga"), bob = kaki("Bo");
        get(bob, "perkies/send_perkie", "receiver_id", id(me), "perkie_type", "2");
        signIn(me);
        // The store is rebuilt at the path the app opens, lunchkaki_db.
        File file = context().getDatabasePath("lunchkaki_db");
        // deleteDatabase removes the file and its journal files, so no data from an earlier test
        // remains.
        SQLiteDatabase.deleteDatabase(file);
        // The databases folder may not exist yet, and openOrCreateDatabase does not create parent
        // folders.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Columns without types are valid in SQLite, which is enough to reproduce the old table
        // layout.
        for (String table : new String[]{"users(user_id,avatar_file_name,animation_file_name,display_name,description,age_range,burgers,coffees,cakes,status_message,use_app_for,interests,industry)",
                "chats(chat_id,user_id,conversation,label,unread_message,updated_at,is_group,group_id,group_title,group_expired_date,group_owner,group_ids,group_names,group_avatars)",
                "blocks(block_id,user_id,created_at)", "perkies(perkie_id,type,user_id,perkie_type,see_profile,created_at)", "requests(request_id,type,user_id,status,created_at)"})
            old.execSQL("create table " + table);
        old.execSQL("insert into users(user_id,display_name) values('kept','Kept')");
        // user_version 1 marks the file as the older store the app must open and keep.
        old.setVersion(1);
        old.close();
        Constants.start = 0;
        follow(open(WelcomeActivity.class), SearchKakiActivity.class);
        waitUntil("the synced perkie", () -> new Perkies(context()).getAllPerkies().length() == 1);
        // The hand-inserted row must still be there after the app has opened and written into the
        // store.
        assertNotNull(new Users(context()).getUserById("kept"));
    }

    /** A month list the server refuses (an account it no longer knows) still lets a stored user reach home. */
    @Test
    public void storedUserReachesHomeWhenTheMonthListFails() throws Exception {
        JSONObject me = kaki("Ida");
        // A user_id the server does not know makes the month list request fail.
        me.getJSONObject("user").put("user_id", "0");
        signIn(me);
        Constants.start = 0;
        started(open(WelcomeActivity.class), SearchKakiActivity.class);
    }

    @Test
    public void storedUserWhoseDataWasNotRebuiltResumesInMigration() throws Exception {
        User user = signIn(kaki("Lia"));
        // migration 0 stands for data not yet rebuilt, so the welcome screen must send the user to
        // MigrationActivity instead of home.
        user.migration = 0;
        PrefUtils.setCurrentUser(user, context());
        follow(open(WelcomeActivity.class), MigrationActivity.class);
    }

    @Test
    public void facebookSignUpCreatesTheAccountAndAsksForTheProfile() throws Exception {
        // A nanoTime id gives a fresh Facebook account each run, and the stored email is built
        // from it.
        String fbId = "" + System.nanoTime();
        // The stub LoginManager hands this profile to the next sign-in only, then clears it.
        com.facebook.login.LoginManager.setNextProfile(new JSONObject().put("id", fbId).put("name", "Fiona Fb")
                .put("birthday", "03/04/1991").put("gender", "female")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://api.service.example/uploads/default_avatar.png"))));
        WelcomeActivity welcome = open(WelcomeActivity.class);
        welcome.findViewById(R.id.btn_login_facebook).performClick();
        follow(welcome, MigrationActivity.class);
        JSONObject stored = new JSONObject(PrefUtils.getCurrentUser(welcome).myself);
        assertEquals("facebook_" + fbId + "@example.com", stored.getString("email"));
        assertEquals("Fiona Fb", stored.getString("display_name"));
        // The birthday "03/04/1991" is read month first and stored as "1991-03-04".
        assertEquals("1991-03-04", stored.getString("date_of_birth"));
        // The Facebook picture is stored as an uploaded avatar, so its path changes from
        // default_avatar to an avatar- file.
        assertTrue(stored.getString("avatar_file_name").contains("/uploads/avatar-"));
    }

    /** The server asks apps older than its latest version to update, and forces those older than its minimum. */
    @Test
    public void olderAppsArePromptedToUpdate() throws Exception {
        // platform_version is static, so the saved value is put back in finally, and the queued
        // alerts are cleared so no prompt leaks into later tests.
        String version = Constants.platform_version;
        try {
            // Version 2.1.0 is expected to sit below the server's latest version but not below its
            // minimum, so the prompt is the optional one.
            Constants.platform_version = "2.1.0";
            WelcomeActivity welcome = open(WelcomeActivity.class);
            waitUntil("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(welcome.getString(R.string.update_new_version), popup());
            // The reset clears the last dialog, so the wait below can only see the new one.
            ShadowAlertDialog.reset();
            // Version 1.9.9 is expected to fall below the server's minimum, so the update prompt
            // is forced.
            Constants.platform_version = "1.9.9";
            open(WelcomeActivity.class);
            waitUntil("the forced prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(welcome.getString(R.string.update_new_version_force), popup());
        } finally {
            Constants.platform_version = version;
            AbstractActivity.arr_alerts.clear();
        }
    }
}
