package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevel.lunchkaki.activities.ChatGroupActivity;
import com.brabevel.lunchkaki.activities.GroupLunchActivity;
import com.brabevel.lunchkaki.activities.GroupLunchCreateActivity;
import com.brabevel.lunchkaki.activities.GroupLunchDetailActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.adapter.GroupLunchAdapter;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperListview;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

public class GroupLunchTest extends AppTest {

    /** Job 25: the list shows a group; an empty seat joins it and opens its chat; a second join is refused; the row opens the detail. */
    @Test
    public void browseJoinAGroupAndOpenItsDetail() throws Exception {
        JSONObject host = kaki("Hana");
        String group = group(host, "Noodle Bar", "3", 120);
        signIn(kaki("Joe"));
        GroupLunchActivity list = open(GroupLunchActivity.class);
        View row = row(list, group);
        assertEquals("Noodle Bar", text(row.findViewById(R.id.group_name)));
        row.findViewById(R.id.avatar_2).performClick();
        ChatGroupActivity chat = follow(list, ChatGroupActivity.class);
        assertEquals("Noodle Bar", text(chat.findViewById(R.id.page_title)));

        GroupLunchActivity again = open(GroupLunchActivity.class);
        row = row(again, group);
        row.findViewById(R.id.avatar_3).performClick();
        waitUntil("the refusal", () -> popup().equals(again.getString(R.string.cannot_join_same_group)));
        row.findViewById(R.id.group_detail).performClick();
        GroupLunchDetailActivity detail = follow(again, GroupLunchDetailActivity.class);
        assertEquals("MEMBERS (2)", text(detail.findViewById(R.id.members)));
    }

    /** Job 25: a list the server refuses (an account it no longer knows) leaves refresh on for another try. */
    @Test
    public void failedListLeavesRefreshOn() throws Exception {
        JSONObject me = kaki("Rae");
        me.getJSONObject("user").put("user_id", "0");
        signIn(me);
        GroupLunchActivity list = open(GroupLunchActivity.class);
        assertEquals("User not found", banner(list));
        waitUntil("refresh on again", () -> list.findViewById(R.id.refresh_group_lunch).isClickable());
    }

    /** Job 26: too soon a time is refused; then the group is made with a picture, which the server serves back. */
    @Test
    public void createAGroupLunchWithAPicture() throws Exception {
        JSONObject me = kaki("Cleo");
        signIn(me);
        GroupLunchCreateActivity create = open(GroupLunchCreateActivity.class);
        ((TextView) create.findViewById(R.id.info_text)).setText("Dim Sum");
        when(create, 10);
        create.findViewById(R.id.save_button).performClick();
        assertEquals(create.getString(R.string.minimum_30_minutes), popup());

        when(create, 90);
        pick(create, R.id.group_img_1);
        assertFalse(shadowOf(GroupLunchCreateActivity.img_base64[0]).getDescription().contains("rotate")); // no orientation known: the picture is not turned
        create.findViewById(R.id.save_button).performClick();
        follow(create, GroupLunchActivity.class);
        JSONObject info = get(me, "chat_groups/get_group_info");
        assertEquals("true", info.getString("have_group"));
        JSONObject g = info.getJSONObject("group");
        assertEquals("Dim Sum", g.getString("group_title"));
        assertEquals(200, status(g.getString("group_picture_1")));
    }

    /** Job 27: my group opens filled in, its picture shown; a blank venue is refused; a guest, the picture and the title are changed; then it is deleted. */
    @Test
    public void editMyGroupLunchThenDeleteIt() throws Exception {
        JSONObject me = kaki("Dana");
        String group = group(me, "Tapas", "3", 120);
        upload(me, group);
        get(kaki("Eli"), "chat_groups/join_group", "group_id", group);
        signIn(login(me.getString("email"), "secret1"));
        int downloads = Picasso.with(context()).getSnapshot().downloadCount;
        GroupLunchCreateActivity edit = editScreen();
        TextView venue = edit.findViewById(R.id.info_text);
        assertEquals("Tapas", venue.getText().toString());
        ImageView picture = edit.findViewById(R.id.group_img_1);
        waitUntil("the picture", () -> Picasso.with(edit).getSnapshot().downloadCount > downloads
                && picture.getDrawable() instanceof BitmapDrawable && edit.findViewById(R.id.group_delete_img_1).isShown());
        assertFalse(edit.findViewById(R.id.group_delete_img_2).isShown());
        venue.setText("");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(edit.getString(R.string.venue_not_blank), popup());

        venue.setText("Tapas Night");
        edit.findViewById(R.id.img_delete).performClick();
        edit.findViewById(R.id.group_delete_img_1).performClick();
        edit.findViewById(R.id.save_button).performClick();
        started(edit, GroupLunchActivity.class);
        waitUntil("the picture's removal", () -> mine(me).getString("group_picture_1").equals("default_avatar.jpg"));
        assertEquals("Tapas Night", mine(me).getString("group_title"));
        assertEquals(0, mine(me).getJSONArray("group_ids").length());

        GroupLunchCreateActivity again = editScreen();
        again.findViewById(R.id.delete_button).performClick();
        follow(again, GroupLunchActivity.class);
        assertEquals("false", get(me, "chat_groups/get_group_info").getString("have_group"));
    }

    /** Expiry: a group whose time has passed is not listed nor joined, and its host's search screen deletes it. */
    @Test
    public void anExpiredGroupGoesWhenItsHostSearches() throws Exception {
        JSONObject host = kaki("Ned"), guest = kaki("Oli");
        String group = group(host, "Late Lunch", "3", -5);
        assertEquals("435", join(guest, group));
        assertEquals(null, listed(guest, group));
        signIn(login(host.getString("email"), "secret1"));
        open(SearchKakiActivity.class);
        waitUntil("the group's deletion", () -> get(host, "chat_groups/get_group_info").getString("have_group").equals("false"));
    }

    // ---- helpers ----

    /** A group the kaki hosts, made on the server, that starts in the given minutes. */
    private static String group(JSONObject owner, String title, String members, int minutes) throws Exception {
        return create(owner, title, members, minutes).getString("group_id");
    }

    private static JSONObject create(JSONObject owner, String title, String members, int minutes) throws Exception {
        return post(owner, "chat_groups/create_group", "title", title, "activity", "0", "description", "", "members", members,
                "expired_date", FormatDateTime.getTimeUTCWithMinutes(minutes));
    }

    /** A red picture as the group's first. */
    private static void upload(JSONObject owner, String group) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 40, 40);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        post(owner, "chat_groups/upload_picture", png.toByteArray(), "group_id", group, "picture_number", "0");
    }

    private static String join(JSONObject user, String group) throws Exception {
        JSONObject answer = get(user, "chat_groups/join_group", "group_id", group);
        return answer.getString("result").equals("true") ? "true" : answer.getString("error_code");
    }

    /** The host's own group as get_group_info gives it. */
    private static JSONObject mine(JSONObject host) throws Exception {
        return get(host, "chat_groups/get_group_info").getJSONObject("group");
    }

    /** The group's row in the list the user is shown, or null. */
    private static JSONObject listed(JSONObject user, String group) throws Exception {
        JSONObject me = new JSONObject().put("user_id", id(user));
        JSONArray rows = new JSONArray(RequestTask.GetListGroup(context(), me, "0").getString("stringValue"));
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("group_id").equals(group))
                return rows.getJSONObject(i);
        return null;
    }

    /** The list's Edit, which fetches my group and opens it in the create screen. */
    private static GroupLunchCreateActivity editScreen() throws Exception {
        GroupLunchActivity list = open(GroupLunchActivity.class);
        list.findViewById(R.id.create_group_lunch).performClick();
        return follow(list, GroupLunchCreateActivity.class);
    }

    /** The list's row of the group, scrolled into view. */
    private static View row(GroupLunchActivity screen, String group) throws Exception {
        ListView list = (ListView) ((SuperListview) screen.findViewById(R.id.list)).getList();
        int[] at = {-1};
        waitUntil("the group's row", () -> {
            GroupLunchAdapter adapter = (GroupLunchAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getCount() && at[0] < 0; i++)
                if (new JSONObject(adapter.data.get(i)).getString("group_id").equals(group))
                    list.setSelection(at[0] = i);
            return at[0] >= 0 && list.getChildAt(at[0] - list.getFirstVisiblePosition()) != null;
        });
        return list.getChildAt(at[0] - list.getFirstVisiblePosition());
    }

    /** Sets the lunch date and time fields as the pickers write them, the given minutes from now. */
    private static void when(Activity screen, int minutes) {
        Date at = new Date(System.currentTimeMillis() + minutes * 60000L);
        ((TextView) screen.findViewById(R.id.lunch_date)).setText(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(at));
        ((TextView) screen.findViewById(R.id.lunch_time)).setText(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(at));
    }

    /** Taps the picture slot and answers the gallery with a small PNG from the app's files. */
    private static void pick(Activity screen, int slot) throws Exception {
        File png = new File(screen.getFilesDir(), "lunch.png");
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xFF0000);
        ImageIO.write(image, "png", png);
        screen.findViewById(slot).performClick();
        Intent gallery = started(screen);
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }
}
