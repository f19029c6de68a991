/*
 * Drives the group chat screens end to end against the replacement backend. Each test makes new
 * kakis and a group through AppTest's HTTP helpers, syncs one kaki onto the phone, and opens
 * ChatGroupActivity after setting its static group_id. Other members speak through ChatsTest.Peer
 * sockets, so lines flow both ways between the app and plain clients, and the server's own answers
 * are fetched with get to check what it kept. The screen's static adapter and last_online fields
 * are read once it opens, and every check on background work polls the main looper until the
 * result has been posted there.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.brabevel.lunchkaki.ChatsTest.Peer;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatGroupDetailActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.adapter.ChatGroupAdapter;
import com.brabevel.lunchkaki.adapter.ChatsAdapter;
import com.brabevel.lunchkaki.helpers.SuperListview;
import com.brabevel.lunchkaki.models.Chats;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class ChatGroupsTest extends AppTest {

    @Test
    public void groupMessageReachesEveryMemberUntilTheHostDeletesTheGroup() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben"), cat = kaki("Cat");
        // Ann owns the group and Ben and Cat join it; Ann and Cat take part only through their
        // sockets, while Ben is the one signed in on the phone.
        String group = group(ann, "Noodles", ben, cat);
        Peer annPhone = Peer.member("chatgroup.example", group, id(ann)), catPhone = Peer.member("chatgroup.example", group, id(cat));
        syncAs(ben);
        ChatGroupActivity.group_id = group;
        ChatGroupActivity chat = open(ChatGroupActivity.class);
        ChatGroupAdapter rows = (ChatGroupAdapter) AbstractActivity.adapter;
        // Two history rows must load and the status label must read "Connected" before Ben sends
        // anything.
        waitUntil("the history and the socket", () -> rows.getCount() == 2 && ChatGroupActivity.last_online.getText().equals("Connected"));
        type(chat, R.id.textchat_txt, "Lunch at noon?");
        chat.findViewById(R.id.send_button).performClick();
        // Both other members must receive Ben's line, and Cat must also receive Ann's reply.
        annPhone.waitFor("Lunch at noon?");
        catPhone.waitFor("Lunch at noon?");
        annPhone.say("Yes please");
        catPhone.waitFor("Yes please");
        waitUntil("the reply", () -> rows.getCount() == 4);
        // The reply is the fourth row, index 3, after the two history rows and Ben's own line.
        assertEquals("Yes please", text(rows.getView(3, null, null).findViewById(R.id.chat_text)));
        // The server lists messages newest first, so index 1 is Ben's line and index 0 is Ann's
        // reply.
        assertEquals("Lunch at noon?", get(cat, "messages/get_message_chat_group", "group_id", group, "message_id", "999999999",
                "limit", "20").getJSONArray("messages").getJSONObject(1).getString("conversation"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);   // the reply shows once
        assertEquals(4, rows.getCount());
        get(ann, "chat_groups/delete_group");
        waitUntil("the notice", () -> popup().equals(chat.getString(R.string.chat_group_was_deleted)));
    }

    @Test
    public void groupDetailsThenOwnerRemovesTwoMembersAndAMemberLeavesAndDeletesTheRow() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben"), cat = kaki("Cat"), dan = kaki("Dan");
        String group = group(ann, "Noodles", ben, cat, dan);
        syncAs(ann);
        ChatGroupActivity.group_id = group;
        ChatGroupActivity chat = open(ChatGroupActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);   // the screen marks the group read after a second
        chat.findViewById(R.id.btn_detail).performClick();
        ChatGroupDetailActivity detail = follow(chat, ChatGroupDetailActivity.class);
        assertEquals("MEMBERS (4)", text(detail.findViewById(R.id.members)));
        assertEquals("Near the office", text(detail.findViewById(R.id.description)));
        assertEquals("Coffee", text(detail.findViewById(R.id.activity)));
        ViewGroup strip = (ViewGroup) ((HorizontalScrollView) detail.findViewById(R.id.list_member)).getChildAt(0);
        // Removing index 2 twice drops Cat and then Dan: once Cat goes, Dan slides from index 3 to
        // 2, leaving two entries with Ben at index 1.
        strip.getChildAt(2).findViewById(R.id.img_delete_remove).performClick();
        assertEquals(3, strip.getChildCount());
        assertEquals("Kaki removed successfully", text(detail.findViewById(R.id.alert_message)));
        strip.getChildAt(2).findViewById(R.id.img_delete_remove).performClick();
        assertEquals(2, strip.getChildCount());
        assertEquals("Ben", text(strip.getChildAt(1).findViewById(R.id.group_member_name)));
        // The strip changes at once, but the server's member list is polled because the removals
        // may reach it later.
        waitUntil("the removals", () -> !members(ann, group).contains(id(cat)) && !members(ann, group).contains(id(dan)));

        syncAs(ben);
        ChatGroupDetailActivity mine = open(ChatGroupDetailActivity.class);
        strip = (ViewGroup) ((HorizontalScrollView) mine.findViewById(R.id.list_member)).getChildAt(0);
        // Pressing img_delete on the second entry makes Ben leave the group, as the wait on the
        // server's member list shows, and the screen moves on to the chat list.
        strip.getChildAt(1).findViewById(R.id.img_delete).performClick();
        started(mine, ChatsActivity.class);
        waitUntil("the leaving", () -> !members(ann, group).contains(id(ben)));
        waitUntil("the banner", () -> text(mine.findViewById(R.id.alert_message)).equals(mine.getString(R.string.leave_group_successful)));
        assertTrue(members(ann, group).contains(id(ann)));
        open(ChatsActivity.class);
        ChatsAdapter rows = (ChatsAdapter) AbstractActivity.adapter;
        // The group Ben left keeps its row on his phone until he deletes it himself.
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, null);
        row.findViewById(R.id.row_chat).performLongClick();
        row.findViewById(R.id.button_delete).performClick();
        waitUntil("the left group's row to go", () -> rows.getCount() == 0 && new Chats(context()).getAllChats().length() == 0);
    }

    @Test
    public void pullingAnOlderPageKeepsTheNewestLineThenClearAndDeleteTellTheList() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben");
        String group = group(ann, "Noodles", ben);
        Peer annPhone = Peer.member("chatgroup.example", group, id(ann));
        // Twenty-one lines are more than the first page of 20, so one older line is left for the
        // pull.
        for (int i = 1; i <= 21; i++)
            annPhone.say("Line " + i);
        annPhone.waitFor("Line 21");
        syncAs(ben);
        ChatGroupActivity.group_id = group;
        ChatGroupActivity chat = open(ChatGroupActivity.class);
        ChatGroupAdapter rows = (ChatGroupAdapter) AbstractActivity.adapter;
        ListView list = ((SuperListview) chat.findViewById(R.id.list)).getList();
        waitUntil("the first page and the socket", () -> rows.getCount() == 20 && ChatGroupActivity.last_online.getText().equals("Connected"));
        annPhone.say("Line 22");
        waitUntil("the new line", () -> rows.getCount() == 21);
        // onRefresh asks for the older page; the count must then pass 21, which is the first page
        // plus the live line.
        chat.onRefresh();
        waitUntil("the older page", () -> rows.getCount() > 21);
        assertEquals("Line 22", new Chats(chat).getChatGroupById(group).getString("conversation"));
        chat.findViewById(R.id.edit_chat).performClick();
        chat.findViewById(R.id.clear_all).performClick();
        // The ListView itself is checked rather than the adapter, so a clear that never notifies
        // the list fails here.
        assertEquals(0, list.getCount());
        annPhone.say("One more");
        waitUntil("the new line", () -> rows.getCount() == 1);
        // Deleting the only line left must also empty the ListView.
        rows.getView(0, null, null).findViewById(R.id.right_delete_box).performClick();
        assertEquals(0, list.getCount());
    }

    /** The group's members as the server gives them. */
    private static String members(JSONObject asker, String group) throws Exception {
        return get(asker, "chat_groups/get_chat_group_info", "group_id", group).getJSONObject("chat_group").getString("group_ids");
    }
}
