package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.brabevel.lunchkaki.ChatsTest.Peer;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatGroupDetailActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.adapter.ChatGroupAdapter;

import org.json.JSONObject;
import org.junit.Test;

public class ChatGroupsTest extends AppTest {

    @Test
    public void groupMessageReachesEveryMember() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben"), cat = kaki("Cat");
        String group = group(ann, "Noodles", ben, cat);
        Peer benPhone = Peer.member("chatgroup.example", group, id(ben)), catPhone = Peer.member("chatgroup.example", group, id(cat));
        syncAs(ann);
        ChatGroupActivity.group_id = group;
        ChatGroupActivity chat = open(ChatGroupActivity.class);
        ChatGroupAdapter rows = (ChatGroupAdapter) AbstractActivity.adapter;
        waitUntil("the history and the socket", () -> rows.getCount() == 2 && ChatGroupActivity.last_online.getText().equals("Connected"));
        type(chat, R.id.textchat_txt, "Lunch at noon?");
        chat.findViewById(R.id.send_button).performClick();
        benPhone.waitFor("Lunch at noon?");
        catPhone.waitFor("Lunch at noon?");
        benPhone.say("Yes please");
        catPhone.waitFor("Yes please");
        waitUntil("the reply", () -> rows.getCount() == 4);
        assertEquals("Yes please", text(rows.getView(3, null, null).findViewById(R.id.chat_text)));
        assertEquals("Lunch at noon?", get(cat, "messages/get_message_chat_group", "group_id", group, "message_id", "999999999",
                "limit", "20").getJSONArray("messages").getJSONObject(1).getString("conversation"));
    }

    @Test
    public void groupDetailsThenOwnerRemovesAMemberAndAMemberLeaves() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben"), cat = kaki("Cat");
        String group = group(ann, "Noodles", ben, cat);
        syncAs(ann);
        ChatGroupActivity.group_id = group;
        ChatGroupActivity chat = open(ChatGroupActivity.class);
        chat.findViewById(R.id.btn_detail).performClick();
        ChatGroupDetailActivity detail = follow(chat, ChatGroupDetailActivity.class);
        assertEquals("MEMBERS (3)", text(detail.findViewById(R.id.members)));
        assertEquals("Near the office", text(detail.findViewById(R.id.description)));
        assertEquals("Coffee", text(detail.findViewById(R.id.activity)));
        ViewGroup strip = (ViewGroup) ((HorizontalScrollView) detail.findViewById(R.id.list_member)).getChildAt(0);
        strip.getChildAt(2).findViewById(R.id.img_delete_remove).performClick();
        assertEquals(2, strip.getChildCount());
        assertEquals("Kaki removed successfully", text(detail.findViewById(R.id.alert_message)));
        waitUntil("the removal", () -> !members(ann, group).contains(id(cat)));

        syncAs(ben);
        ChatGroupDetailActivity mine = open(ChatGroupDetailActivity.class);
        strip = (ViewGroup) ((HorizontalScrollView) mine.findViewById(R.id.list_member)).getChildAt(0);
        strip.getChildAt(1).findViewById(R.id.img_delete).performClick();
        started(mine, ChatsActivity.class);
        waitUntil("the leaving", () -> !members(ann, group).contains(id(ben)));
        waitUntil("the banner", () -> text(mine.findViewById(R.id.alert_message)).equals(mine.getString(R.string.leave_group_successful)));
        assertTrue(members(ann, group).contains(id(ann)));
    }

    @Test
    public void onlyMembersTakePartAndTheOwnerLeavingEndsTheGroup() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben"), cat = kaki("Cat");
        String group = group(ann, "Noodles", ben);
        Peer benPhone = Peer.member("chatgroup.example", group, id(ben)), catPhone = new Peer("chatgroup.example", group, id(cat));
        catPhone.say("Hi all");
        assertEquals("1", catPhone.waitFor("Hi all").getString("group_deleted"));
        assertEquals("435", get(cat, "messages/get_message_chat_group", "group_id", group, "message_id", "999999999", "limit", "20")
                .getString("error_code"));
        assertFalse(get(ben, "messages/get_message_chat_group", "group_id", group, "message_id", "999999999", "limit", "20")
                .getJSONArray("messages").toString().contains("Hi all"));
        assertEquals("437", get(ben, "chat_groups/join_group", "group_id", group).getString("error_code"));
        assertEquals("435", get(ben, "chat_groups/remove_user_group", "member_id", id(ann)).getString("error_code"));
        assertEquals("1", get(ann, "chat_groups/delete_chat_group", "group_id", group).getString("is_owner"));
        benPhone.frame("group_deleted", "1");
        assertEquals("435", get(ben, "chat_groups/get_chat_group_info", "group_id", group).getString("error_code"));
        assertEquals("435", get(cat, "chat_groups/join_group", "group_id", group).getString("error_code"));
    }

    /** The group's members as the server gives them. */
    private static String members(JSONObject asker, String group) throws Exception {
        return get(asker, "chat_groups/get_chat_group_info", "group_id", group).getJSONObject("chat_group").getString("group_ids");
    }
}
