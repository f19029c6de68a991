package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.ChatsActivity;
import com.brabevel.lunchkaki.activities.PremiumKakiActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyHttp;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.models.Chats;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubhost.MediaProvider;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the app's tests: each test class runs in its own JVM (surefire reuseForks=false) against the replacement
 * backend, which StubServerListener starts. Users are made on that server through the app's own RequestTask.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static int count;

    /** The app's sounds play as on a phone (each class may set its own media), and the phone's media provider answers (stubs/host). */
    @Before
    public void phone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds; background tasks post their results there. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(context(), screen));
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the activity to start another screen and returns that intent. */
    protected static Intent started(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitUntil("a screen to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to start another screen, checks that it is the expected one and returns that intent. */
    protected static Intent started(Activity from, Class<?> screen) throws Exception {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen the activity started, checking that it is the expected one. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        return open(screen, started(from, screen));
    }

    /** A new address for this run. */
    protected static String email(String name) {
        return name.toLowerCase() + "." + System.nanoTime() + "." + (++count) + "@example.com";
    }

    /** Registers an account on the server and follows the activation link the server mails. */
    protected static void register(String email, String password) throws Exception {
        JSONObject params = new JSONObject();
        params.put("email", email);
        params.put("password", password);
        params.put("password_confirmation", password);
        params.put("country", "Singapore");
        params.put("agreetoterms", "1");
        params.put("api_key", "YOUR_API_KEY");
        RequestTask.CheckRegister(context(), params);
        activate(email);
    }

    /** Opens the activation link of the newest mail to the address; returns the HTTP status. */
    protected static int activate(String email) throws Exception {
        Matcher link = Pattern.compile("https://\\S+activate\\S+").matcher(Files.readString(mail(email).toPath()));
        link.find();
        return status(link.group());
    }

    /** The HTTP status of a plain GET of the address. */
    protected static int status(String url) throws Exception {
        MyHttp http = new MyHttp(url);
        http.connectForMultipartGet();
        return http.getArrayResponse().getInt("statusCode");
    }

    /** The newest mail the server sent to this address. */
    protected static File mail(String email) throws Exception {
        File[] found = new File[1];
        waitUntil("mail to " + email, () -> {
            File[] files = new File("target/stub-outbox").listFiles((d, n) -> n.endsWith("-" + email + ".txt"));
            if (files == null || files.length == 0) {
                return false;
            }
            java.util.Arrays.sort(files);
            found[0] = files[files.length - 1];
            return true;
        });
        return found[0];
    }

    /** check_login's answer for a registered account. */
    protected static JSONObject login(String email, String password) throws Exception {
        JSONObject result = RequestTask.checkLogin(context(), email, password, 8);
        assertNotNull(result);
        return result;
    }

    /** An activated user with a finished profile; returns check_login's answer (user, have_my_group, food_number). */
    protected static JSONObject kaki(String name) throws Exception {
        String email = email(name);
        register(email, "secret1");
        JSONObject user = login(email, "secret1").getJSONObject("user");
        JSONObject profile = new JSONObject();
        profile.put("user_id", user.getString("user_id"));
        profile.put("display_name", name);
        profile.put("description", "About " + name);
        profile.put("date_of_birth", "17 May 1990");
        profile.put("gender", "female");
        profile.put("industry", "Design");
        profile.put("interests", ",0,1,2,3,4,");
        profile.put("upfors", ",0,");
        profile.put("api_key", "YOUR_API_KEY");
        RequestTask.CheckRegistrationStepMigration(context(), profile);
        JSONObject result = login(email, "secret1");
        result.put("email", email);
        return result;
    }

    /** Stores the user as the app does after a login whose migration has run, so screens open signed in. */
    protected static User signIn(JSONObject login) throws Exception {
        User user = new User(login.getJSONObject("user"));
        user.have_my_group = login.getString("have_my_group");
        user.food_number = login.getString("food_number");
        user.migration = 1;
        PrefUtils.setCurrentUser(user, context());
        Constants.start = 1;
        return user;
    }

    protected static String id(JSONObject login) throws Exception {
        return login.getJSONObject("user").getString("user_id");
    }

    protected static AbstractActivity current() {
        return AbstractActivity.gif_self;
    }

    /** Signs the user in on a screen with the footer and the More menu. */
    protected static AbstractActivity screen(JSONObject login) throws Exception {
        signIn(login);
        AbstractActivity.arr_messages.clear();
        return open(PremiumKakiActivity.class);
    }

    /** Signs the kaki in on a phone without chats and brings them and their users to it, as the app's sync does. */
    protected static void syncAs(JSONObject kaki) throws Exception {
        signIn(kaki);
        open(ChatsActivity.class);
        new Chats(context()).deleteAllChats();
        new User().startSynce();
        JSONArray boxes = get(kaki, "synce/synce_chat_boxs").getJSONArray("chat_boxs");
        int groups = get(kaki, "synce/synce_chat_groups").getJSONArray("chat_groups").length();
        waitUntil("the sync", () -> new Chats(context()).getAllChats().length() == boxes.length() + groups
                && (boxes.length() == 0 || new Users(context()).getUserById(boxes.getJSONObject(0).getString("user_id")) != null));
    }

    /** A chat between two kakis: one sends a request, the other accepts it. */
    protected static String chat(JSONObject from, JSONObject to) throws Exception {
        String request = get(from, "requests/send_request", "request_from", "user_food", "receiver_id", id(to)).getJSONObject("request").getString("request_id");
        return get(to, "requests/accept_request", "request_id", request).getJSONObject("chat").getString("chat_id");
    }

    /** The kaki's group, made as GroupLunchCreateActivity sends it; the others join it. */
    protected static String group(JSONObject owner, String title, JSONObject... members) throws Exception {
        String group = post(owner, "chat_groups/create_group", "title", title, "activity", "1", "description", "Near the office", "members", "5",
                "expired_date", "2099-05-17 12:00:00 UTC").getString("group_id");
        for (JSONObject member : members)
            get(member, "chat_groups/join_group", "group_id", group);
        return group;
    }

    /** A GET on the API as HttpHelpers makes it (api_key, user_id – none for null –, then the parameters): the body and statusCode. */
    protected static JSONObject get(JSONObject as, String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder("https://api.mealmates.example/api/v3/" + path + "?api_key=YOUR_API_KEY&user_id=" + (as == null ? "" : id(as)));
        for (int i = 0; i < params.length; i += 2)
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        MyHttp http = new MyHttp(url.toString());
        http.connectForMultipartGet();
        return answer(http);
    }

    /** A multipart POST on the API as RequestTask makes it (user_id, api_key, then the parts): the body and statusCode. */
    protected static JSONObject post(JSONObject as, String path, String... parts) throws Exception {
        return post(as, path, null, parts);
    }

    /** The same with a picture as the file part "picture". */
    protected static JSONObject post(JSONObject as, String path, byte[] picture, String... parts) throws Exception {
        MyHttp http = new MyHttp("https://api.service.example/api/v3/" + path);
        http.connectForMultipart();
        http.addFormPart("user_id", id(as));
        http.addFormPart("api_key", "YOUR_API_KEY");
        for (int i = 0; i < parts.length; i += 2)
            http.addFormPart(parts[i], parts[i + 1]);
        if (picture != null)
            http.addFilePart("picture", "picture.jpg", picture);
        http.finishMultipart();
        return answer(http);
    }

    /** The answer's body (a list as "list") with its statusCode. */
    private static JSONObject answer(MyHttp http) throws Exception {
        JSONObject response = http.getArrayResponse();
        String body = response.getString("stringValue");
        JSONObject answer = body.startsWith("[") ? new JSONObject().put("list", new JSONArray(body)) : new JSONObject(body);
        return answer.put("statusCode", response.getInt("statusCode"));
    }

    /** The message of the newest alert dialog ("" when none was shown). */
    protected static String popup() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the screen's top banner to show a message and returns it. */
    protected static String banner(Activity screen) throws Exception {
        TextView alert = screen.findViewById(R.id.alert_message);
        waitUntil("the answer", () -> alert.getText().length() > 0);
        return alert.getText().toString();
    }

    /** Types into the screen's field as a user does: the field takes the focus, then the text. */
    protected static void type(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        edit.requestFocus();
        shadowOf(screen).setCurrentFocus(edit);
        edit.setText(text);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
