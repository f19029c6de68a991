/*
 * Exercises the profile screen against the test server and checks each change from three sides:
 * the app's kept user (me), a fresh login (server), and what another kaki's requests return
 * (seenBy, listed). After typing, the tests move focus to another field, and they change spinners
 * one by one; they then poll with waitUntil until the server agrees, because saving is not
 * immediate. The photo and animated-avatar tests answer the screen's gallery, camera-app and
 * front-camera requests through Robolectric shadows, then wait for the stored file name to change.
 * The remaining tests check the interest and up-for pickers' limits, the public preview, and the
 * invisible-mode countdown that hides a user from search.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.CameraActivity;
import com.brabevel.lunchkaki.activities.MyProfileActivity;
import com.brabevel.lunchkaki.activities.PerkiesUserDetailsActivity;
import com.brabevel.lunchkaki.helpers.FormatDateTime;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperGridview;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import stubhost.CameraApp;

/** My profile (jobs 28-32): MyProfileActivity against the replacement server, and what other users then see. */
public class ProfileTest extends AppTest {

    @Test
    public void editedDetailsReachOthersAndABlankNameIsRefused() throws Exception {
        // Alice edits her own profile; Bob is the other user whose view of her is checked.
        JSONObject alice = kaki("Alice"), bob = kaki("Bob");
        signIn(alice);
        MyProfileActivity screen = open(MyProfileActivity.class);
        EditText name = screen.findViewById(R.id.display_name), about = screen.findViewById(R.id.about_me);
        type(screen, R.id.display_name, "Alicia");
        // 170 characters against a 160 limit: the field keeps 160, and the counter reads "160 /
        // 160".
        type(screen, R.id.about_me, "x".repeat(170));
        assertEquals("160|160 / 160", about.length() + "|" + text(screen.findViewById(R.id.about_me_counter)));
        type(screen, R.id.about_me, "Noodles at noon");
        // Focus leaves about_me before the spinners change, which ends the text edit.
        name.requestFocus();
        ((Spinner) screen.findViewById(R.id.spinner_interested_in)).setSelection(5);   // Arts
        ((Spinner) screen.findViewById(R.id.spinner_status)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner_interested)).setSelection(1);
        waitUntil("Bob to see the new status and use", () -> seenBy(bob, alice).getString("status_message").equals("I miss the bed")
                && seenBy(bob, alice).getString("use_app_for").equals("2"));   // each spinner saves on its own
        JSONObject seen = seenBy(bob, alice);
        assertEquals("Alicia|Noodles at noon|Arts|2", seen.getString("display_name") + "|" + seen.getString("description") + "|"
                + seen.getString("industry") + "|" + seen.getString("use_app_for"));
        // Bob's search under the new name now finds her.
        assertTrue(listed(bob, "Alicia"));

        type(screen, R.id.display_name, "");
        about.requestFocus();
        // An empty name, ended by moving focus to about_me, is refused with a popup; the app's
        // copy and the server both keep "Alicia".
        waitUntil("the refusal", () -> popup().equals(screen.getString(R.string.display_name_not_blank)));
        assertEquals("Alicia", me().getString("display_name"));
        assertEquals("Alicia", seenBy(bob, alice).getString("display_name"));

        screen.findViewById(R.id.my_profile_preview_btn).performClick();
        PerkiesUserDetailsActivity preview = follow(screen, PerkiesUserDetailsActivity.class);
        // use_app_for "2" reads "Friends Only" on the preview.
        assertEquals("Friends Only", text(preview.findViewById(R.id.app_for)));
        // The coffee image is checked by the drawable resource it was created from.
        assertEquals(R.drawable.p_coffee_h, shadowOf(((ImageView) preview.findViewById(R.id.coffee_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newPhotoIsCroppedUploadedAndShown() throws Exception {
        JSONObject pia = kaki("Pia");
        signIn(pia);
        // Permissions are granted before the screen opens, so picking from the library and taking
        // a photo can both go ahead.
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyProfileActivity screen = open(MyProfileActivity.class);
        screen.findViewById(R.id.img_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Choose from Library
        // The gallery answers with the picture's Uri (this host's MediaStore reads any Uri as a blank 100 x 100 picture).
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // No orientation is known for it (the host's provider has none), so it is not rotated: as wide as the screen.
        assertEquals(screen.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.cropImageView)).getDrawable()).getBitmap().getWidth());
        // Confirming the crop starts the upload; afterwards the stored file name points under
        // /uploads/avatar-.
        screen.findViewById(R.id.crop_image_done).performClick();
        waitUntil("the upload", () -> me().getString("avatar_file_name").contains("/uploads/avatar-"));
        // The app's kept name and the server's name must match.
        assertEquals(me().getString("avatar_file_name"), server(pia).getString("avatar_file_name"));

        ImageView avatar = open(MyProfileActivity.class).findViewById(R.id.img_avatar);
        // The photo loads into a freshly opened screen only after a download, so the test polls
        // until the bitmap is 500 pixels wide.
        waitUntil("the new photo", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 500);

        // The library photo's name is kept, so the camera upload can be detected as a change of
        // name.
        String picked = me().getString("avatar_file_name");
        screen.findViewById(R.id.img_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Take Photo: the camera app writes its output
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        // CameraApp is started with a copy of the capture intent; its result code and result
        // intent are then handed back to the profile screen as the camera's answer.
        CameraApp camera = Robolectric.buildActivity(CameraApp.class, new Intent(capture)).setup().get();
        shadowOf(screen).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        screen.findViewById(R.id.crop_image_done).performClick();
        waitUntil("the photo's upload", () -> !me().getString("avatar_file_name").equals(picked));
        assertEquals(me().getString("avatar_file_name"), server(pia).getString("avatar_file_name"));
    }

    @Test
    public void animatedAvatarIsRecordedUploadedAndRemoved() throws Exception {
        JSONObject ana = kaki("Ana");
        signIn(ana);
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One front-facing camera with a single 640 x 480 output size is registered under id "1",
        // so CameraActivity has a camera to open.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("1", front);
        // Built through a controller, so the screen can be paused and resumed later, as on
        // returning from the camera.
        ActivityController<MyProfileActivity> profile = Robolectric.buildActivity(MyProfileActivity.class).setup();
        MyProfileActivity screen = profile.get();
        screen.findViewById(R.id.img_animation).performClick();
        // CameraActivity is built from the intent the animation button started.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started(screen)).setup();
        View record = camera.get().findViewById(R.id.record);
        // The record button stays disabled until the camera has opened.
        waitUntil("the camera to open", record::isEnabled);
        record.performClick();
        // The camera screen finishes on its own once recording is done, leaving five frames in
        // list_images.
        waitUntil("the five frames", () -> camera.get().isFinishing());
        assertEquals(5, MyProfileActivity.list_images.size());
        camera.pause().stop().destroy();
        // Pausing and resuming the profile imitates returning to it from the camera, after which
        // the animation is expected to appear.
        profile.pause().resume();
        ImageView animation = screen.findViewById(R.id.img_animation);
        waitUntil("the animation", () -> animation.getDrawable() instanceof AnimationDrawable);
        assertEquals(5, ((AnimationDrawable) animation.getDrawable()).getNumberOfFrames());
        // The five frames are uploaded as a gif, and the server keeps the same name.
        assertTrue(me().getString("animation_file_name").endsWith(".gif"));
        assertEquals(me().getString("animation_file_name"), server(ana).getString("animation_file_name"));

        screen.findViewById(R.id.remove_animation).performClick();
        // Once removed, the field reads as "null" through getString, both in the app and on the
        // server.
        waitUntil("the removal", () -> me().getString("animation_file_name").equals("null"));
        assertEquals("null", server(ana).getString("animation_file_name"));
    }

    @Test
    public void interestsNeedFiveAndUpForsOne() throws Exception {
        JSONObject ida = kaki("Ida");   // interests 0-4, up for 0
        signIn(ida);
        MyProfileActivity screen = open(MyProfileActivity.class);
        screen.findViewById(R.id.interest_btn).performClick();
        AbsListView interests = ((SuperGridview) screen.findViewById(R.id.list)).getList();
        // Ida starts with interests 0 to 4; tapping 2 deselects it, which leaves four, hides Save
        // and asks for one more.
        shadowOf(interests).performItemClick(2);
        assertEquals(View.GONE, screen.findViewById(R.id.select_interest_btn).getVisibility());
        assertEquals("Pick 1", text(screen.findViewById(R.id.picker_txt)));
        shadowOf(interests).performItemClick(8);
        // Adding 8 and then 6 makes six interests, so five is a minimum, not a cap.
        shadowOf(interests).performItemClick(6);
        screen.findViewById(R.id.select_interest_btn).performClick();

        screen.findViewById(R.id.upfors_btn).performClick();
        AbsListView upfors = ((SuperGridview) screen.findViewById(R.id.list_upfors)).getList();
        // Tapping 0, the only up-for, leaves none, which hides Save.
        shadowOf(upfors).performItemClick(0);
        assertEquals(View.GONE, screen.findViewById(R.id.select_upfors_btn).getVisibility());
        shadowOf(upfors).performItemClick(3);
        // Picking 3 and then 1 is saved sorted, as ",1,3,".
        shadowOf(upfors).performItemClick(1);
        // The picker shows both Saves; a touch where the interests' Save stands reaches the up-fors' one.
        shadowOf(Looper.getMainLooper()).idle();
        View header = screen.findViewById(R.id.linearlayout_header), save = screen.findViewById(R.id.select_interest_btn);
        int[] at = new int[2], origin = new int[2];
        save.getLocationInWindow(at);
        header.getLocationInWindow(origin);
        // Coordinates are made relative to the header, because the touch events are dispatched to
        // the header, aimed at the centre of the interests' Save.
        float x = at[0] - origin[0] + save.getWidth() / 2f, y = at[1] - origin[1] + save.getHeight() / 2f;
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil("the up-fors on the server", () -> server(ida).getString("upfors").equals(",1,3,"));
        // Interests are stored sorted and wrapped in commas: 0, 1, 3, 4 plus 6 and 8.
        assertEquals(",0,1,3,4,6,8,", server(ida).getString("interests"));
    }

    @Test
    public void aProfileWithAnEmptyInterestListPicksAfresh() throws Exception {
        JSONObject eva = kaki("Eva");
        // ",," holds no interest ids, so the picker asks for all five.
        eva.getJSONObject("user").put("interests", ",,");
        signIn(eva);
        MyProfileActivity screen = open(MyProfileActivity.class);
        screen.findViewById(R.id.interest_btn).performClick();
        assertEquals("Pick 5", text(screen.findViewById(R.id.picker_txt)));
    }

    @Test
    public void previewShowsMyPublicProfile() throws Exception {
        signIn(kaki("Zoe"));
        MyProfileActivity screen = open(MyProfileActivity.class);
        screen.findViewById(R.id.my_profile_preview_btn).performClick();
        PerkiesUserDetailsActivity preview = follow(screen, PerkiesUserDetailsActivity.class);
        // The preview shows name, industry, description, interests joined by commas, and up-fors.
        assertEquals("Zoe|Design|About Zoe|Food, Travel, Music, Movies, Sports|Lunch", text(preview.findViewById(R.id.display_name)) + "|"
                + text(preview.findViewById(R.id.industry)) + "|" + text(preview.findViewById(R.id.user_description)) + "|"
                + text(preview.findViewById(R.id.same_interests_body_1_only)) + "|" + text(preview.findViewById(R.id.upfors)));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.img_female).getVisibility());
        // On the user's own preview, the send and block buttons are hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.send_button).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.block_btn).getVisibility());
    }

    /** Invisible mode: refused while last-minute lunch is on; otherwise hides me from others until the four hours run out. */
    @Test
    public void invisibleModeHidesMeUntilFourHoursRunOut() throws Exception {
        JSONObject ivy = kaki("Ivy"), ben = kaki("Ben");
        signIn(ivy);
        MyProfileActivity screen = open(MyProfileActivity.class);
        Spinner invisible = screen.findViewById(R.id.spinner_invisible);
        AbstractActivity.user.updateUser("lastmin_status", "1");   // last-minute lunch on
        invisible.setSelection(1);   // Four hours
        waitUntil("the refusal", () -> popup().equals(screen.getString(R.string.invisible_lml)));
        // After the refusal, the spinner is put back to its first item.
        assertEquals(0, invisible.getSelectedItemPosition());

        AbstractActivity.user.updateUser("lastmin_status", "0");
        invisible.setSelection(1);
        TextView until = screen.findViewById(R.id.unavailable_time);
        // "03:5" matches a countdown just under four hours, such as 03:59.
        waitUntil("the countdown", () -> until.getText().toString().startsWith(screen.getString(R.string.you_are_invisible_until) + " 03:5"));
        waitUntil("Ivy to leave Ben's list", () -> !listed(ben, "Ivy"));
        // While invisible, Ivy is missing from Ben's search, and the server records four_hours.
        assertEquals("four_hours", server(ivy).getString("unavailable"));

        AbstractActivity.user.updateUser("unavailable_time", FormatDateTime.getTimeUTCWithMinutes(0));   // four hours on
        // The countdown hides itself, and Ivy shows up in Ben's search again.
        waitUntil("the countdown to end", () -> until.getVisibility() == View.GONE && listed(ben, "Ivy"));
        assertEquals("none", server(ivy).getString("unavailable"));
    }

    /** The signed-in user as the app keeps it. */
    private static JSONObject me() throws Exception {
        return new JSONObject(AbstractActivity.user.myself);
    }

    /** The user as the server keeps it. */
    private static JSONObject server(JSONObject kaki) throws Exception {
        // A fresh login with the test password returns the server's current record for the kaki.
        return login(kaki.getString("email"), "secret1").getJSONObject("user");
    }

    /** users/get_user_info, as the viewer's app asks it. */
    private static JSONObject seenBy(JSONObject viewer, JSONObject kaki) throws Exception {
        return get(viewer, "users/get_user_info", "kaki_id", id(kaki)).getJSONObject("user");
    }

    /** Whether the viewer's search for the name lists someone of that name. */
    private static boolean listed(JSONObject viewer, String name) throws Exception {
        // Both genders and all four age bands are on, so the keyword is the only filter.
        JSONObject params = new JSONObject().put("user_id", id(viewer)).put("keyword", name).put("male", "1").put("female", "1")
                .put("age_1", "1").put("age_2", "1").put("age_3", "1").put("age_4", "1");
        // The reply's JSON sits in stringValue; matching the quoted display_name exactly means a
        // longer name that merely starts with the same letters does not count.
        String users = new JSONObject(RequestTask.GetSearchKaki(context(), params).getString("stringValue")).getJSONArray("users").toString();
        return users.contains("\"display_name\":\"" + name + "\"");
    }
}
