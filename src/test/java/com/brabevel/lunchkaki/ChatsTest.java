/*
 * Tests the one-to-one chat screen and the chat list against the replacement backend. Each test
 * builds a chat between two kakis through AppTest's request and accept helpers, syncs one of them
 * onto the phone, and sets ChatBoxActivity's static chat_id before opening the screen. The partner
 * is a Peer, a plain WebSocket client that records every JSON frame it receives and sends lines in
 * the same frame form. The tests compare what the screen shows, what the peer received and what
 * the server returns through the history and page helpers. ChatGroupsTest also uses Peer, opening
 * it on the group host.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatBoxActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.adapter.ChatBoxAdapter;
import com.brabevel.lunchkaki.adapter.ChatsAdapter;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ChatsTest extends AppTest {

    @Test
    public void messageReachesThePartnerAndTheReplyShows() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben");
        String chat = chat(ann, ben);
        // Ben's side is a socket on the chat with his user id; Ann is the one on the phone.
        Peer peer = Peer.member("chatbox.app.example", chat, id(ben));
        peer.say("Hi Ann");
        // The peer receives its own line back, and waiting for that echo keeps Ann's sync from
        // starting before the server has sent the line out.
        peer.waitFor("Hi Ann");
        syncAs(ann);
        ChatBoxActivity.chat_id = chat;
        ChatBoxActivity box = open(ChatBoxActivity.class);
        ChatBoxAdapter rows = (ChatBoxAdapter) AbstractActivity.adapter;
        // The history must hold Ben's one line and the status label must read "Online" before
        // anything is sent.
        waitUntil("the history and the socket", () -> rows.getCount() == 1 && ChatBoxActivity.last_online.getText().equals("Online"));
        EditText input = box.findViewById(R.id.textchat_txt);
        // A blank text is sent first; the peer later holds only the two real lines, so the blank
        // send delivers no chat line.
        input.setText("   ");
        box.findViewById(R.id.send_button).performClick();
        input.setText("Hello Ben");
        box.findViewById(R.id.send_button).performClick();
        peer.waitFor("Hello Ben");
        assertEquals(List.of("Hi Ann", "Hello Ben"), peer.messages());
        peer.say("Lunch?");
        waitUntil("the reply", () -> rows.getCount() == 3);
        assertEquals("Lunch?", text(rows.getView(2, null, null).findViewById(R.id.chat_text)));
        // The server's history is newest first, the reverse of the order the lines were said.
        assertEquals(List.of("Lunch?", "Hello Ben", "Hi Ann"), history(ben, chat));
    }

    @Test
    public void chatListOpensAChatAndDeletesChats() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben");
        String chat = chat(ann, ben), group = group(ann, "Noodles");
        syncAs(ann);
        ChatsActivity list = open(ChatsActivity.class);
        ChatsAdapter rows = (ChatsAdapter) AbstractActivity.adapter;
        assertEquals(2, rows.getCount());
        // Kind "0" picks the one-to-one chat row, which shows the partner's name.
        View row = row(rows, "0");
        assertEquals("Ben", text(row.findViewById(R.id.user_name)));
        row.findViewById(R.id.row_chat).performClick();
        started(list, ChatBoxActivity.class);
        assertEquals(chat, ChatBoxActivity.chat_id);
        // Deleting the chat row leaves one row, and deleting the group row then leaves none, so
        // the expected count depends on kind.
        for (String kind : new String[] {"0", "1"}) {
            row = row(rows, kind);
            row.findViewById(R.id.row_chat).performLongClick();
            row.findViewById(R.id.button_delete).performClick();
            waitUntil("the row to go", () -> rows.getCount() == (kind.equals("0") ? 1 : 0));
        }
        assertEquals(0, new Chats(context()).getAllChats().length());
        // Ann's deletion takes the chat box out of her sync only; Ben's sync still lists it.
        assertEquals(0, get(ann, "synce/synce_chat_boxs").getJSONArray("chat_boxs").length());
        assertEquals(1, get(ben, "synce/synce_chat_boxs").getJSONArray("chat_boxs").length());
        assertEquals("435", get(ann, "chat_groups/get_chat_group_info", "group_id", group).getString("error_code"));

        syncAs(ben);   // Ben still has the chat: his next message tells him Ann deleted it
        ChatBoxActivity.chat_id = chat;
        ChatBoxActivity box = open(ChatBoxActivity.class);
        // Sending waits until the status label has left "Connecting...", whatever it reads
        // afterwards.
        waitUntil("the socket", () -> !ChatBoxActivity.last_online.getText().equals("Connecting..."));
        type(box, R.id.textchat_txt, "Still there?");
        box.findViewById(R.id.send_button).performClick();
        waitUntil("the notice", () -> popup().equals(box.getString(R.string.chat_partner_deleted)));
    }

    @Test
    public void deleteAMessageThenClearTheChat() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben");
        String chat = chat(ann, ben);
        Peer peer = Peer.member("chatbox.app.example", chat, id(ben));
        peer.say("One");
        peer.say("Two");
        peer.waitFor("Two");
        syncAs(ann);
        ChatBoxActivity.chat_id = chat;
        ChatBoxActivity box = open(ChatBoxActivity.class);
        ChatBoxAdapter rows = (ChatBoxAdapter) AbstractActivity.adapter;
        waitUntil("the history", () -> rows.getCount() == 2);
        box.findViewById(R.id.edit_chat).performClick();
        // Row 0 holds the older line: once it is deleted, the server keeps only "Two" for Ann.
        rows.getView(0, null, null).findViewById(R.id.right_delete_box).performClick();
        assertEquals(1, rows.getCount());
        waitUntil("the deletion", () -> history(ann, chat).equals(List.of("Two")));
        // clear_all empties only Ann's copy; the check below shows Ben still gets both lines,
        // newest first.
        box.findViewById(R.id.clear_all).performClick();
        assertEquals(0, rows.getCount());
        assertEquals(0, ((SuperListview) box.findViewById(R.id.list)).getList().getCount());   // the list is told
        waitUntil("the clearing", () -> history(ann, chat).isEmpty());
        assertEquals(List.of("Two", "One"), history(ben, chat));
        peer.say("Three");   // then the only line left is deleted
        waitUntil("the new line", () -> rows.getCount() == 1);
        rows.getView(0, null, null).findViewById(R.id.right_delete_box).performClick();
        assertEquals(0, ((SuperListview) box.findViewById(R.id.list)).getList().getCount());
    }

    @Test
    public void pullingAnOlderPageKeepsTheNewestLine() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben");
        String chat = chat(ann, ben);
        Peer peer = Peer.member("chatbox.app.example", chat, id(ben));
        // Twenty-one lines with a first page of 20 leave exactly one older line, so the pull takes
        // the count from 20 to 21.
        for (int i = 1; i <= 21; i++)
            peer.say("Line " + i);
        peer.waitFor("Line 21");
        syncAs(ann);
        ChatBoxActivity.chat_id = chat;
        ChatBoxActivity box = open(ChatBoxActivity.class);
        ChatBoxAdapter rows = (ChatBoxAdapter) AbstractActivity.adapter;
        waitUntil("the first page", () -> rows.getCount() == 20);
        box.onRefresh();
        waitUntil("the older page", () -> rows.getCount() == 21);
        assertEquals("Line 21", new Chats(box).getChatById(chat).getString("conversation"));
    }

    @Test
    public void reportAKaki() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben");
        ChatBoxActivity.chat_id = chat(ann, ben);
        syncAs(ann);
        ChatBoxActivity box = open(ChatBoxActivity.class);
        box.findViewById(R.id.report).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Rude words");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer comes as a new dialog, so the wait ends once the newest dialog is no longer
        // the report dialog.
        waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("Report Kaki successfully", popup());
    }

    // ---- helpers ----

    /** The first chat list row of the kind (is_group "0" or "1"), bound as the list binds it. */
    private static View row(ChatsAdapter rows, String kind) throws Exception {
        // Each data entry is a JSON string; the first row whose is_group matches wins, and a kind
        // with no row fails the test.
        for (int i = 0; i < rows.getCount(); i++)
            if (new JSONObject(rows.data.get(i)).getString("is_group").equals(kind))
                return rows.getView(i, null, null);
        throw new AssertionError("no row of kind " + kind);
    }

    /** A page of the chat's messages (get_message_chat_box or its _new form) as the kaki asks for it. */
    private static JSONObject page(String path, JSONObject kaki, String chat, String from, String limit) throws Exception {
        // from and limit are sent as message_id and limit, the paging parameters the server reads.
        return get(kaki, "messages/" + path, "chat_id", chat, "message_id", from, "limit", limit);
    }

    private static List<String> texts(JSONObject page) throws Exception {
        JSONArray kept = page.getJSONArray("messages");
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < kept.length(); i++)
            texts.add(kept.getJSONObject(i).getString("conversation"));
        return texts;
    }

    /** The chat's texts the server gives the kaki, newest first. */
    private static List<String> history(JSONObject kaki, String chat) throws Exception {
        // The first page of up to 20 messages, always asked for from the same fixed message_id.
        return texts(page("get_message_chat_box", kaki, chat, "999999999", "20"));
    }

    /** The other kaki's phone: a plain socket on the chat, keeping the frames it gets. */
    static final class Peer extends WebSocketClient {
        /**
         * onMessage adds frames from the socket's own thread while the test thread reads them, so
         * a copy-on-write list lets both run without locking.
         */
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        final String chat, user;

        /** Opens the socket and says it has the chat open. */
        Peer(String host, String chat, String user) throws Exception {
            // The path carries the chat id and the user id joined by dashes and ends in -receive.
            super(new URI("ws://" + host + "/chats/" + chat + "-" + user + "-receive"));
            this.chat = chat;
            this.user = user;
            // Waits up to ten seconds for the handshake; chat and user are assigned before this
            // because say reads them.
            connectBlocking(10, TimeUnit.SECONDS);
            // Group hosts begin with "chatgroup" and get the group opening text, and every other
            // host gets the chat box opening text.
            say(host.startsWith("chatgroup") ? "check_chat_group_information" : "check_chat_box_information");
        }

        /** A member's socket, once the server has echoed its opening. */
        static Peer member(String host, String chat, String user) throws Exception {
            Peer peer = new Peer(host, chat, user);
            // The constructor only sends the opening, so member also waits for it to come back
            // before the caller says anything.
            peer.waitFor(host.startsWith("chatgroup") ? "check_chat_group_information" : "check_chat_box_information");
            return peer;
        }

        void say(String text) throws Exception {
            // Each frame carries the line with the chat and user ids, typing 0, chat_version 1,
            // and a fixed temp id and key.
            send(new JSONObject().put("chat_message", text).put("chat_id", chat).put("user_id", user).put("typing", 0)
                    .put("chat_version", 1).put("message_temp_id", "123456789").put("key", "WEBSOCKET_KEY_PLACEHOLDER").toString());
        }

        JSONObject waitFor(String text) throws Exception {
            return frame("chat_message", text);
        }

        /** The first frame received whose key has the value, once there is one. */
        JSONObject frame(String key, String value) throws Exception {
            // waitUntil also runs the main looper, so the app keeps working while the peer waits;
            // frames only grow, so the match found by the wait is still there for findFirst.
            waitUntil(key + " " + value, () -> frames.stream().anyMatch(f -> f.optString(key).equals(value)));
            return frames.stream().filter(f -> f.optString(key).equals(value)).findFirst().get();
        }

        /** Chat lines received (box frames with a real message_id). */
        List<String> messages() {
            // optString gives "" for a frame without message_id, so only frames whose message_id
            // is exactly "0" are dropped.
            return frames.stream().filter(f -> !f.optString("message_id").equals("0")).map(f -> f.optString("chat_message"))
                    .collect(Collectors.toList());
        }

        @Override
        public void onMessage(String text) {
            try {
                frames.add(new JSONObject(text));
            } catch (Exception e) {
                // A frame that is not JSON throws on the socket's thread instead of being kept.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Nothing happens on open, close or error: the constructor blocks for the connection, and
         * the waits read the frames.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
