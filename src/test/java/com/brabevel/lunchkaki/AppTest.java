package com.brabevel.lunchkaki;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyHttp;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.models.User;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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

    /** Opens the screen the activity started, checking that it is the expected one. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        Intent intent = started(from);
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
        }
        return open(screen, intent);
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
        File mail = mail(email);
        Matcher link = Pattern.compile("https://\\S+activate\\S+").matcher(Files.readString(mail.toPath()));
        link.find();
        MyHttp http = new MyHttp(link.group());
        http.connectForMultipartGet();
        http.getTrueResponse();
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
}
