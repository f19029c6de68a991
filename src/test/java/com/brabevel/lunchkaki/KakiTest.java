/*
 * Drives the search, home, profile and last-minute screens against the server, with each test
 * placing its kakis around its own latitude and longitude. Each test creates users with kaki or
 * kakiAt, signs in at a point, opens a screen, and then uses waitUntil because lists, counts and
 * popups arrive only after the server answers. Results are checked both on screen and through
 * direct server calls (post) made as the users involved. Static app state such as Constants.start,
 * AbstractActivity.current_location and LastMinLunchActivity.force_turn_on_last_min is set before
 * the screen that reads it is opened.
 */
package com.brabevel.lunchkaki;

import static com.brabevel.lunchkaki.SearchKakiTest.kakiAt;
import static com.brabevel.lunchkaki.SearchKakiTest.names;
import static com.brabevel.lunchkaki.SearchKakiTest.row;
import static com.brabevel.lunchkaki.SearchKakiTest.shown;
import static com.brabevel.lunchkaki.SearchKakiTest.signInAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.AdsWebPageActivity;
import com.brabevel.lunchkaki.activities.LastMinLunchActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.CurrentLocation;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.models.User;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 11 (kakis of the month), 12 (profile), 13 (lunch request), 14 (perkie), 15 (block) and 16 (last-minute lunch). */
public class KakiTest extends AppTest {

    /** The kakis-of-the-month strip entry showing the name. */
    static View entry(Activity home, String name) {
        // The scroll view's first child holds the strip, so entries are that child's children.
        // Each entry is matched by the text of its display_name.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.monthkaki_scrollview)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (text(strip.getChildAt(i).findViewById(R.id.display_name)).equals(name))
                return strip.getChildAt(i);
        // Failing here makes a missing entry fail the test with its name, so a bare entry(...)
        // call works as an assertion.
        throw new AssertionError(name + " is not in the strip");
    }

    /** Home after a fresh start (onBackHome loading the kakis of the month), reached from the first search screen. */
    static SearchKakiActivity home(SearchKakiActivity search) throws Exception {
        // Resetting start to 0 is what makes onBackHome behave as on a fresh start and load the
        // kakis of the month. That call then starts a new SearchKakiActivity, which follow
        // returns.
        Constants.start = 0;
        search.onBackHome();
        return follow(search, SearchKakiActivity.class);
    }

    /** A search screen opened at the point, once its list holds the kaki. */
    static SearchKakiActivity search(JSONObject me, double lat, double lng, String kaki) throws Exception {
        signInAt(me, lat, lng);
        SearchKakiActivity search = open(SearchKakiActivity.class);
        // The list fills only after the server answers, so returning earlier could hand callers a
        // screen whose names do not yet hold the kaki.
        waitUntil(kaki + " in the list", () -> names(search).contains(kaki));
        return search;
    }

    /** The profile of the list's kaki, opened from its row's avatar. */
    static PerkiesUserDetailsActivity profile(SearchKakiActivity search, String kaki) throws Exception {
        // The row position comes from the name's index in names, which relies on names following
        // the list's row order.
        row(search, names(search).indexOf(kaki)).findViewById(R.id.img_avatar).performClick();
        return follow(search, PerkiesUserDetailsActivity.class);
    }

    /** Presses Send on the lunch request popup. */
    static void sendOnPopup() throws Exception {
        // The popup may appear only after asynchronous work, so this waits until the latest dialog
        // actually has its left (Send) button before pressing it.
        waitUntil("the request popup", () -> ShadowDialog.getLatestDialog().findViewById(R.id.left_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
    }

    @Test
    public void monthStripShowsTheKakiAndSponsorsAndOpensAWebpage() throws Exception {
        // Viewer searches from (60, 60); Star sits 0.01° north and Gone 0.001° east, and the Fan's
        // perkie gives Star something to be ranked for.
        JSONObject star = kakiAt("Star", 60.01, 60), gone = kakiAt("Gone", 60, 60.001);
        post(kaki("Fan"), "perkies/send_perkie", "perkie_type", "1", "receiver_id", id(star));
        SearchKakiActivity search = search(kaki("Viewer"), 60.0, 60.0, "Gone");
        search.setPosition();  // leaving the screen keeps its rows
        // Gone turns unavailable only after the viewer's list already shows Gone, so the home list
        // lacking Gone shows it was fetched afresh rather than reused.
        post(gone, "users/update_fields", "field_names", "[\"unavailable\"]", "field_values", "[\"forever\"]");

        SearchKakiActivity home = home(search);
        waitUntil("a fresh list", () -> names(home).contains("Star"));
        assertFalse(names(home).contains("Gone"));
        // Since entry throws when a name is absent, these calls check that the sponsor entries and
        // Star are all in the strip.
        entry(home, "Lunch tips");
        entry(home, "Star");
        entry(home, "Lunch deals").findViewById(R.id.img_avatar).performClick();
        AdsWebPageActivity page = follow(home, AdsWebPageActivity.class);
        assertEquals("http://app-site.example/websites/deals", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The kaki's entry in the screen's list, as the list holds it. */
    static JSONObject listed(Activity screen, String kaki) throws Exception {
        // Adapter items are read as JSON strings at the name's index; a kaki not in names gives
        // index -1 and fails the getItem call.
        return new JSONObject(SearchKakiTest.list(screen).getAdapter().getItem(names(screen).indexOf(kaki)).toString());
    }

    /** Mia is the home list's second row; her profile's cake and request act on her and her row only. */
    @Test
    public void kakiOfTheMonthOpensItsProfileWhoseActionsReachHer() throws Exception {
        kakiAt("Nat", 62, 60);
        // Nat sits at the search point itself and Mia 0.02° (about 2.2 km) north of it. Mia's
        // birth date 33 years back is what should show as the age band "31 - 35".
        JSONObject star = kakiAt("Mia", "male", LocalDate.now().minusYears(33).toString(), "Banking", 62.02, 60), me = kaki("Looker");
        // A single type "2" perkie is what the profile should show as a cake count of "1".
        post(kaki("Admirer"), "perkies/send_perkie", "perkie_type", "2", "receiver_id", id(star));
        SearchKakiActivity home = home(search(me, 62.0, 60.0, "Mia"));
        waitUntil("Nat then Mia", () -> names(home).indexOf("Mia") == 1 && names(home).indexOf("Nat") == 0);

        entry(home, "Mia").findViewById(R.id.img_avatar).performClick();
        PerkiesUserDetailsActivity profile = follow(home, PerkiesUserDetailsActivity.class);
        assertEquals("Mia", text(profile.findViewById(R.id.display_name)));
        assertEquals("Banking", text(profile.findViewById(R.id.industry)));
        assertEquals("31 - 35", text(profile.findViewById(R.id.age)));
        assertEquals("1", text(profile.findViewById(R.id.cake_txt)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.img_male).getVisibility());

        profile.findViewById(R.id.cake_button).performClick();
        waitUntil("the count on screen", () -> text(profile.findViewById(R.id.cake_txt)).equals("2"));
        // After the cake press, Mia's row reads 2 and Nat's still 0, so the perkie changed only
        // Mia's entry in the home list.
        assertEquals("2|0", listed(home, "Mia").getString("cakes") + "|" + listed(home, "Nat").getString("cakes"));
        profile.findViewById(R.id.send_button).performClick();
        sendOnPopup();
        // The sent request removes Mia's row, leaving Nat first. Mia's first received request on
        // the server must come from the looker.
        waitUntil("Mia's row to go", () -> !names(home).contains("Mia"));
        assertEquals("Nat", names(home).get(0));
        assertEquals(id(me), post(star, "synce/synce_receive_requests").getJSONArray("receive_requests").getJSONObject(0).getString("user_id"));
    }

    @Test
    public void lunchRequestFromARowThenAgainFromTheProfile() throws Exception {
        JSONObject kim = kakiAt("Kim", 63, 63.001), me = kaki("Asker");
        // Marking the asker unavailable on the server and then logging in again loads that state
        // into the signed-in user, so the first request from the row is refused with
        // invisible_mode.
        post(me, "users/update_fields", "field_names", "[\"unavailable\"]", "field_values", "[\"forever\"]");
        SearchKakiActivity search = search(login(me.getString("email"), "secret1"), 63.0, 63.0, "Kim");
        row(search, names(search).indexOf("Kim")).findViewById(R.id.row_last_min).performClick();
        sendOnPopup();
        assertEquals(search.getString(R.string.invisible_mode), popup());

        // Setting unavailable back to none through the app's User model lets the same row's
        // request go through this time.
        new User().updateUserFields(new JSONArray("[\"unavailable\"]"), new JSONArray("[\"none\"]"));
        row(search, names(search).indexOf("Kim")).findViewById(R.id.row_last_min).performClick();
        sendOnPopup();
        waitUntil("the request sent", () -> !names(search).contains("Kim"));
        assertEquals(search.getString(R.string.send_successful), text(search.findViewById(R.id.alert_message)));
        JSONObject request = post(kim, "synce/synce_receive_requests").getJSONArray("receive_requests").getJSONObject(0);
        assertEquals(id(me), request.getString("user_id"));
        assertEquals("pending", request.getString("status"));

        // A refresh brings Kim back after her row was taken off by the sent request.
        search.onRefresh();
        waitUntil("Kim again", () -> names(search).contains("Kim"));
        PerkiesUserDetailsActivity profile = profile(search, "Kim");
        profile.findViewById(R.id.send_button).performClick();
        // From the profile, Send first raises a confirmation dialog, and only its positive button
        // leads to the request popup. The server then refuses a second request on the same day.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sendOnPopup();
        waitUntil("the server's answer", () -> popup().equals(profile.getString(R.string.send_request_today)));
    }

    /** A request from Leo's profile takes his row off the list; the perkie sent next still reaches Leo. */
    @Test
    public void perkieFromTheProfileRaisesTheReceiversCount() throws Exception {
        JSONObject leo = kakiAt("Leo", 64, 64.001), ola = kakiAt("Ola", 64, 64.002), me = kaki("Giver");
        SearchKakiActivity search = search(me, 64.0, 64.0, "Ola");
        PerkiesUserDetailsActivity profile = profile(search, "Leo");
        profile.findViewById(R.id.send_button).performClick();
        sendOnPopup();
        // Leo's row leaves the list while his profile stays open, and the burger pressed next must
        // still be counted for Leo.
        waitUntil("Leo's row to go", () -> !names(search).contains("Leo"));
        TextView burgers = profile.findViewById(R.id.burger_txt);
        assertEquals("0", burgers.getText().toString());
        profile.findViewById(R.id.burger_button).performClick();
        waitUntil("the count on screen", () -> burgers.getText().toString().equals("1"));
        assertEquals("1", post(me, "users/get_user_info", "kaki_id", id(leo)).getJSONObject("user").getString("burgers"));
        // Ola's count stays 0 both on the server and in her row, so the burger reached Leo alone.
        assertEquals("0|0", post(me, "users/get_user_info", "kaki_id", id(ola)).getJSONObject("user").getString("burgers") + "|"
                + listed(search, "Ola").getString("burgers"));

        // A second burger on the same day is refused by the server, and the shown count stays at
        // 1.
        profile.findViewById(R.id.burger_button).performClick();
        waitUntil("the server's answer", () -> popup().equals(profile.getString(R.string.send_perkie_today)));
        assertEquals("1", burgers.getText().toString());
    }

    /** Bob's row leaves with a request from his profile; the block that follows there still blocks Bob. */
    @Test
    public void blockedKakiLeavesTheResults() throws Exception {
        JSONObject bob = kakiAt("Bob", 65, 65.001), me = kaki("Blocker");
        kakiAt("Ann", 65, 65.002);
        SearchKakiActivity search = search(me, 65.0, 65.0, "Ann");
        PerkiesUserDetailsActivity profile = profile(search, "Bob");
        profile.findViewById(R.id.send_button).performClick();
        sendOnPopup();
        waitUntil("Bob's row to go", () -> !names(search).contains("Bob"));
        profile.findViewById(R.id.block_btn).performClick();
        assertEquals("Do you want to block this user?", popup());
        // Negative means no block: the profile stays open and the server holds no blocks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dialog's button handling before isFinishing is checked,
        // so a close posted by the handler would not be missed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(profile.isFinishing());
        assertEquals(0, post(me, "synce/synce_blocks").getJSONArray("blocks").length());

        profile.findViewById(R.id.block_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Positive blocks Bob and closes the profile. Ann's row is unaffected, and a fresh list
        // still leaves Bob out.
        waitUntil("the profile closed", profile::isFinishing);
        assertTrue(names(search).contains("Ann"));
        assertEquals(id(bob), post(me, "synce/synce_blocks").getJSONArray("blocks").getJSONObject(0).getString("user_id"));
        search.onRefresh();
        waitUntil("a fresh list", () -> names(search).contains("Ann"));
        assertFalse(names(search).contains("Bob"));
    }

    @Test
    public void lastMinuteSwitchListsAvailableKakisAroundTheUser() throws Exception {
        // Lin, 0.01° north of the user, has last-minute status on until 10 minutes from now; Off,
        // 0.001° east, never turns it on and so must not be listed.
        JSONObject lin = kakiAt("Lin", 70.01, 70), me = kaki("Hungry");
        kakiAt("Off", 70, 70.001);
        post(lin, "users/update_fields", "field_names", "[\"lastmin_status\",\"lastmin_time\"]",
                "field_values", "[\"1\",\"" + FormatDateTime.getTimeUTCWithMinutes(10) + "\"]");
        // The user starts unavailable on the server, so the first switch press is refused with
        // invisible_mode until the field is set back to none locally.
        post(me, "users/update_fields", "field_names", "[\"unavailable\"]", "field_values", "[\"forever\"]");
        signInAt(login(me.getString("email"), "secret1"), 70.0, 70.0);
        AbstractActivity.current_location = new CurrentLocation(context());  // as the start screen leaves it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);  // a phone's touch screen
        LastMinLunchActivity lastMin = open(LastMinLunchActivity.class);
        View on = lastMin.findViewById(R.id.switch_last_min);
        on.performClick();
        assertEquals(lastMin.getString(R.string.invisible_mode), popup());

        new User().updateUserFields(new JSONArray("[\"unavailable\"]"), new JSONArray("[\"none\"]"));
        on.performClick();
        waitUntil("the kakis up for it", () -> names(lastMin).contains("Lin"));
        assertEquals(List.of("Lin"), names(lastMin));
        // A 0.01° latitude gap is about 1.11 km, shown rounded to one decimal as "1.1 km".
        assertEquals("1.1 km", shown(lastMin, 0, R.id.text));
        assertEquals("5 mutual interests", shown(lastMin, 0, R.id.same_interests));
        // Lin's own last-minute listing around her point must include the user, which shows the
        // switch turned the user's status on at the server.
        waitUntil("the user up for it", () -> post(lin, "users/listing_lastmin", "limit", "0", "latitude", "70.01", "longitude", "70")
                .getJSONArray("list").toString().contains("\"Hungry\""));

        // Lin turns her status off after being listed, so the request from her row is refused by
        // the server as not available.
        post(lin, "users/update_fields", "field_names", "[\"lastmin_status\"]", "field_values", "[\"0\"]");
        row(lastMin, 0).findViewById(R.id.row_last_min).performClick();
        sendOnPopup();
        waitUntil("the server's answer", () -> popup().equals(lastMin.getString(R.string.this_user_is_not_available)));
    }

    /** A suggestion opening the screen keeps a status already on; a screen closed before its countdown ends stays closed. */
    @Test
    public void lastMinuteSuggestionKeepsTheStatusOnAndAClosedScreenStaysClosed() throws Exception {
        JSONObject me = kaki("Keen");
        // The countdown end lies 5 seconds ahead and is written in UTC in the same "yyyy-MM-dd
        // HH:mm:ss 'UTC'" shape as the other lastmin_time values.
        Instant end = Instant.now().plusSeconds(5);
        me.getJSONObject("user").put("lastmin_status", "1")
                .put("lastmin_time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC).format(end));
        signInAt(me, 71.0, 71.0);
        AbstractActivity.current_location = new CurrentLocation(context());
        // The flag makes the screen open as if from a suggestion. With the status already on, the
        // switch must be checked and myself must still read "1".
        LastMinLunchActivity.force_turn_on_last_min = true;
        ActivityController<LastMinLunchActivity> screen = Robolectric.buildActivity(LastMinLunchActivity.class).setup();
        assertTrue(((Switch) screen.get().findViewById(R.id.switch_last_min)).isChecked());
        assertEquals("1", new JSONObject(AbstractActivity.user.myself).getString("lastmin_status"));
        screen.pause().stop().destroy();
        // The real clock is slept past the countdown end plus one second, with max guarding
        // against a negative wait. Idling then runs any delayed main-thread tasks, and the
        // destroyed screen must start nothing.
        Thread.sleep(Math.max(0, end.toEpochMilli() - System.currentTimeMillis()) + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** A last-minute list the server refuses (an account it no longer knows) leaves refresh on for another try. */
    @Test
    public void lastMinuteListThatFailsLeavesRefreshOn() throws Exception {
        JSONObject me = kaki("Late");
        // A user_id of 0 is unknown to the server, and the status is on so the screen asks for its
        // list at once; the refusal shows as "User not found" and refresh becomes clickable again.
        me.getJSONObject("user").put("user_id", "0").put("lastmin_status", "1").put("lastmin_time", FormatDateTime.getTimeUTCWithMinutes(10));
        signInAt(me, 72.0, 72.0);
        AbstractActivity.current_location = new CurrentLocation(context());
        LastMinLunchActivity lastMin = open(LastMinLunchActivity.class);
        assertEquals("User not found", banner(lastMin));
        waitUntil("refresh on again", () -> lastMin.findViewById(R.id.refresh).isClickable());
    }
}
