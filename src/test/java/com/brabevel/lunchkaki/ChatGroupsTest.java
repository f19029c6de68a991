package com.brabevel.lunchkaki;

import static com.brabevel.lunchkaki.ChatsTest.api;
import static com.brabevel.lunchkaki.ChatsTest.group;
import static com.brabevel.lunchkaki.ChatsTest.syncAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.brabevel.lunchkaki.ChatsTest.Peer;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.ChatGroupDetailActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.adapter.ChatGroupAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ChatGroupsTest extends AppTest {

    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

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
        ((EditText) chat.findViewById(R.id.textchat_txt)).setText("Lunch at noon?");
        chat.findViewById(R.id.send_button).performClick();
        benPhone.waitFor("Lunch at noon?");
        catPhone.waitFor("Lunch at noon?");
        benPhone.say("Yes please");
        catPhone.waitFor("Yes please");
        waitUntil("the reply", () -> rows.getCount() == 4);
        assertEquals("Yes please", ((TextView) rows.getView(3, null, null).findViewById(R.id.chat_text)).getText().toString());
        assertEquals("Lunch at noon?", api("messages/get_message_chat_group", "user_id", id(cat), "group_id", group, "message_id", "999999999",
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
        assertEquals("MEMBERS (3)", ((TextView) detail.findViewById(R.id.members)).getText().toString());
        assertEquals("Near the office", ((TextView) detail.findViewById(R.id.description)).getText().toString());
        assertEquals("Coffee", ((TextView) detail.findViewById(R.id.activity)).getText().toString());
        ViewGroup strip = (ViewGroup) ((HorizontalScrollView) detail.findViewById(R.id.list_member)).getChildAt(0);
        strip.getChildAt(2).findViewById(R.id.img_delete_remove).performClick();
        assertEquals(2, strip.getChildCount());
        assertEquals("Kaki removed successfully", ((TextView) detail.findViewById(R.id.alert_message)).getText().toString());
        waitUntil("the removal", () -> !members(ann, group).contains(id(cat)));

        syncAs(ben);
        ChatGroupDetailActivity mine = open(ChatGroupDetailActivity.class);
        strip = (ViewGroup) ((HorizontalScrollView) mine.findViewById(R.id.list_member)).getChildAt(0);
        strip.getChildAt(1).findViewById(R.id.img_delete).performClick();
        assertEquals(ChatsActivity.class.getName(), started(mine).getComponent().getClassName());
        waitUntil("the leaving", () -> !members(ann, group).contains(id(ben)));
        TextView banner = mine.findViewById(R.id.alert_message);
        waitUntil("the banner", () -> banner.getText().toString().equals(mine.getString(R.string.leave_group_successful)));
        assertTrue(members(ann, group).contains(id(ann)));
    }

    @Test
    public void onlyMembersTakePartAndTheOwnerLeavingEndsTheGroup() throws Exception {
        JSONObject ann = kaki("Ann"), ben = kaki("Ben"), cat = kaki("Cat");
        String group = group(ann, "Noodles", ben);
        Peer benPhone = Peer.member("chatgroup.example", group, id(ben)), catPhone = new Peer("chatgroup.example", group, id(cat));
        catPhone.say("Hi all");
        assertEquals("1", catPhone.waitFor("Hi all").getString("group_deleted"));
        assertEquals("435", api("messages/get_message_chat_group", "user_id", id(cat), "group_id", group, "message_id", "999999999", "limit", "20")
                .getString("error_code"));
        assertFalse(api("messages/get_message_chat_group", "user_id", id(ben), "group_id", group, "message_id", "999999999", "limit", "20")
                .getJSONArray("messages").toString().contains("Hi all"));
        assertEquals("437", api("chat_groups/join_group", "user_id", id(ben), "group_id", group).getString("error_code"));
        assertEquals("435", api("chat_groups/remove_user_group", "user_id", id(ben), "member_id", id(ann)).getString("error_code"));
        assertEquals("1", api("chat_groups/delete_chat_group", "user_id", id(ann), "group_id", group).getString("is_owner"));
        benPhone.frame("group_deleted", "1");
        assertEquals("435", api("chat_groups/get_chat_group_info", "user_id", id(ben), "group_id", group).getString("error_code"));
        assertEquals("435", api("chat_groups/join_group", "user_id", id(cat), "group_id", group).getString("error_code"));
    }

    /** The group's members as the server gives them. */
    private static String members(JSONObject asker, String group) throws Exception {
        return api("chat_groups/get_chat_group_info", "user_id", id(asker), "group_id", group).getJSONObject("chat_group").getString("group_ids");
    }
}
