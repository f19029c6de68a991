/*
 * Drives the received-requests, perkies and block-list screens against the server, checking both
 * what the screens show and what the server then holds. Each test creates its users on the server,
 * makes the server-side actions with get, then calls start, which signs in and waits until home
 * has stored those users and the footer counts on the phone. row and list wait for and find list
 * rows by the shown name, and found and footer ask the server directly, so each UI action can be
 * checked from both sides.
 */
package com.brabevel.lunchkaki;

import static com.brabevel.lunchkaki.activities.AbstractActivity.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.BlockListActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.activities.PerkiesActivity;
import com.brabevel.lunchkaki.activities.RequestsActivity;
import com.brabevel.lunchkaki.models.Blocks;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Perkies;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.time.Instant;

/** Jobs 17 (lunch requests), 18 (perkies) and 38 (block list), and the footer counts they move. */
public class RequestsPerkiesBlocksTest extends AppTest {

    @Test
    public void receivedRequestsAreDeclinedDeletedAndAccepted() throws Exception {
        JSONObject bob = kaki("Bob"), carol = kaki("Carol"), alice = kaki("Alice");
        get(bob, "requests/send_request", "request_from", "user_food", "receiver_id", id(alice));
        get(carol, "requests/send_request", "request_from", "user_food", "receiver_id", id(alice));
        AbstractActivity home = start(alice, bob, carol);
        // Two received requests show as 2 on the footer.
        assertEquals("2", text(home.findViewById(R.id.footer_request_number)));

        home.findViewById(R.id.on_click_requests).performClick();
        RequestsActivity requests = follow(home, RequestsActivity.class);
        waitUntil("the requests read", () -> requests.findViewById(R.id.footer_request_number).getVisibility() == View.GONE);
        // Opening Requests marks them read, so the footer hides its count and the server returns
        // all three counts as "0".
        assertEquals("[\"0\",\"0\",\"0\"]", get(alice, "users/get_footer_number").getString("numbers"));

        View carolsDecline = row(requests, R.id.list_received, "Carol").findViewById(R.id.decline_button);
        carolsDecline.performClick();
        carolsDecline.performClick();   // tapped twice: the second answer finds the request no longer available
        waitUntil("Carol's request declined", () -> text(row(requests, R.id.list_received, "Carol").findViewById(R.id.request_status))
                .equals(requests.getString(R.string.request_status_declined)));
        waitUntil("the popup", () -> popup().equals(requests.getString(R.string.no_more_request)));
        // The decline is visible from Carol's side: her sent request now has status declined.
        assertEquals("declined", get(carol, "synce/synce_send_requests").getJSONArray("send_requests").getJSONObject(0).getString("status"));

        // A long click shows the row's delete button.
        row(requests, R.id.list_received, "Carol").performLongClick();
        row(requests, R.id.list_received, "Carol").findViewById(R.id.button_delete).performClick();
        // Only Bob's row is left, and the server also keeps just one received request.
        waitUntil("Carol's row to go", () -> list(requests, R.id.list_received).getAdapter().getCount() == 1);
        assertEquals(requests.getString(R.string.request_deleted_successfully), text(requests.findViewById(R.id.alert_message)));
        assertEquals(1, get(alice, "synce/synce_receive_requests").getJSONArray("receive_requests").length());

        row(requests, R.id.list_received, "Bob").findViewById(R.id.accept_button).performClick();
        // Accepting opens a chat; the chat Bob sees is with Alice and has the id that
        // ChatBoxActivity now holds.
        started(requests, ChatBoxActivity.class);
        JSONObject chat = get(bob, "synce/synce_chat_boxs").getJSONArray("chat_boxs").getJSONObject(0);
        assertEquals(id(alice), chat.getString("user_id"));
        assertEquals(chat.getString("chat_id"), ChatBoxActivity.chat_id);
        waitUntil("Bob's row to follow", () -> row(requests, R.id.list_received, "Bob").findViewById(R.id.request_buttons).getVisibility() == View.GONE);
        // row waits for a row named Bob, so this line checks that the chats screen lists him.
        row(open(ChatsActivity.class), R.id.list, "Bob");
    }

    @Test
    public void receivedPerkieIsReadThenDeleted() throws Exception {
        JSONObject bob = kaki("Bob"), carol = kaki("Carol"), alice = kaki("Alice");
        get(bob, "perkies/send_perkie", "perkie_type", "0", "receiver_id", id(alice));
        // Only Bob is passed, so start waits for Bob alone to be stored.
        AbstractActivity home = start(alice, bob);
        // A footer of 1 is Bob's unread perkie.
        assertEquals("1", text(home.findViewById(R.id.footer_perkie_number)));
        nextSecond();
        get(carol, "perkies/send_perkie", "perkie_type", "1", "receiver_id", id(alice));
        home.findViewById(R.id.on_click_perkies).performClick();   // fetches what came after the newest perkie kept
        // The second perkie is stored on the phone only after the Perkies button fetches it.
        waitUntil("Carol's perkie", () -> new Perkies(home).getAllPerkies().length() == 2);
        PerkiesActivity perkies = follow(home, PerkiesActivity.class);

        row(perkies, R.id.list_received, "Carol").findViewById(R.id.row_perkie).performClick();
        waitUntil("the perkie read", () -> perkies.findViewById(R.id.footer_perkie_number).getVisibility() == View.GONE);
        // Reading Carol's perkie leaves one unread perkie, Bob's, at index 1 of the server's
        // counts.
        assertEquals("1", footer(alice, 1));

        row(perkies, R.id.list_received, "Carol").findViewById(R.id.row_perkie).performLongClick();
        row(perkies, R.id.list_received, "Carol").findViewById(R.id.button_delete).performClick();
        waitUntil("Carol's row to go", () -> list(perkies, R.id.list_received).getAdapter().getCount() == 1);
        assertEquals(perkies.getString(R.string.perkie_deleted_successfully), text(perkies.findViewById(R.id.alert_message)));
        assertEquals(1, get(alice, "synce/synce_receive_perkies").getJSONArray("receive_perkies").length());
    }

    @Test
    public void blockedKakiIsUnblockedAndFoundAgain() throws Exception {
        JSONObject dave = kaki("Dave"), alice = kaki("Alice");
        get(alice, "users/block_user", "blocker_id", id(dave));
        // While Dave is blocked, a name search does not find him; after the unblock below it does.
        assertFalse(found(alice, "Dave"));
        AbstractActivity home = start(alice, dave);

        home.findViewById(R.id.btn_block_list).performClick();
        BlockListActivity blocks = follow(home, BlockListActivity.class);
        row(blocks, R.id.list, "Dave").performLongClick();
        row(blocks, R.id.list, "Dave").findViewById(R.id.unblock_button).performClick();
        waitUntil("Dave's row to go", () -> list(blocks, R.id.list).getAdapter().getCount() == 0);
        assertEquals(blocks.getString(R.string.user_unblocked_successfully), text(blocks.findViewById(R.id.alert_message)));
        assertTrue(found(alice, "Dave"));
    }

    /** A perkie or a block whose kaki is not stored on the phone is left out; the rows after it still show. */
    @Test
    public void rowsWhoseKakiIsNotStoredLeaveTheRestShown() throws Exception {
        JSONObject fay = kaki("Fay"), gil = kaki("Gil"), hal = kaki("Hal"), ivy = kaki("Ivy"), alice = kaki("Alice");
        get(fay, "perkies/send_perkie", "perkie_type", "0", "receiver_id", id(alice));
        get(gil, "perkies/send_perkie", "perkie_type", "1", "receiver_id", id(alice));
        get(alice, "users/block_user", "blocker_id", id(hal));
        get(alice, "users/block_user", "blocker_id", id(ivy));
        AbstractActivity home = start(alice, fay, gil, hal, ivy);
        // Takes the user of the first stored perkie and the first stored block, and deletes each
        // from the phone's users table only.
        for (String gone : new String[] {new Perkies(home).getPerkiesWithLimit(0, 999).getJSONObject(0).getString("user_id"),
                new Blocks(home).getBlocksWithLimit(0, 20).getJSONObject(0).getString("user_id")})
            new Users(home, new Users(home).getUserById(gone)).deleteUser();
        // Each screen had two rows; with one user gone, the other row still shows, so the count is
        // 1.
        assertEquals(1, list(open(PerkiesActivity.class), R.id.list_received).getAdapter().getCount());
        assertEquals(1, list(open(BlockListActivity.class), R.id.list).getAdapter().getCount());
    }

    /** Signs the user in on a footer screen and loads home as the app does at start: footer counts, synce_* into SQLite. */
    private static AbstractActivity start(JSONObject login, JSONObject... kakis) throws Exception {
        signIn(login);
        // A static flag, cleared like Constants.start so a value left by an earlier test does not
        // carry over.
        User.is_getting_footer_number = false;
        Constants.start = 0;
        AbstractActivity screen = open(RequestsActivity.class);
        // The home button on the footer starts the loading that stores the users and the footer
        // counts.
        screen.findViewById(R.id.on_click_home).performClick();
        waitUntil("home to load", () -> {
            for (JSONObject kaki : kakis)
                if (new Users(screen).getUserById(id(kaki)) == null)
                    return false;
            // Home has loaded once every listed kaki is stored and the footer numbers have
            // arrived.
            return !user.footer_number.isEmpty();
        });
        // Empties the queue of started activities, so a later follow or started sees only what the
        // test itself opens.
        while (Shadows.shadowOf(screen).getNextStartedActivity() != null)
            ;   // home itself (SearchKakiActivity) is left closed
        return screen;
    }

    /**
     * The server's footer count at this index; index 1 is the unread-perkie count checked above.
     */
    private static String footer(JSONObject as, int index) throws Exception {
        return get(as, "users/get_footer_number").getJSONArray("numbers").getString(index);
    }

    /** Whether a search by name, through the app's own call, finds the kaki. */
    private static boolean found(JSONObject as, String name) throws Exception {
        // Both genders and all four age groups are switched on, so only the keyword narrows the
        // search.
        JSONObject params = new JSONObject().put("user_id", id(as)).put("keyword", name).put("male", "1").put("female", "1")
                .put("age_1", "1").put("age_2", "1").put("age_3", "1").put("age_4", "1").put("sort", "Newest").put("limit", "0");
        // The answer wraps the server's JSON as a string under "stringValue", so it is parsed
        // again before the users array is read.
        return new JSONObject(RequestTask.GetSearchKaki(context(), params).getString("stringValue")).getJSONArray("users").length() > 0;
    }

    /** Server times count whole seconds: waits for the next one, so what follows is newer than what came before. */
    private static void nextSecond() throws Exception {
        // If now is second 100, the wait ends once the clock reads 101.
        long second = Instant.now().getEpochSecond();
        waitUntil("the next second", () -> Instant.now().getEpochSecond() > second);
    }

    private static ListView list(AbstractActivity screen, int id) {
        return (ListView) ((SuperListview) screen.findViewById(id)).getList();
    }

    /** The list row that shows this user's name. */
    private static View row(AbstractActivity screen, int list, String name) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitUntil("the row of " + name, () -> {
            ListView rows = list(screen, list);
            // Only the list's child views, the rows that are laid out, are searched; a row must be
            // on screen to be found.
            for (int i = 0; i < rows.getChildCount(); i++)
                if (text(rows.getChildAt(i).findViewById(R.id.user_name)).equals(name))
                    return (found[0] = rows.getChildAt(i)) != null;
            return false;
        });
        return found[0];
    }
}
