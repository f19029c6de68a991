/*
 * Drives the sign-up screens end to end against the server: registering, activation, resending the
 * activation mail, a mailed password, and the profile-completion (migration) screen. The helpers
 * fill and submit screens, and each test then checks the popup the app shows, the mail read back
 * through lastMail, and the account as login() returns it. Static settings are shared by every
 * test in the run, so the no-network proxy properties are always cleared in a finally block, and
 * Constants.start is reset before the migration screen opens.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.Spinner;

import com.brabevel.lunchkaki.activities.ForgetPasswordActivity;
import com.brabevel.lunchkaki.activities.LoginActivity;
import com.brabevel.lunchkaki.activities.MigrationActivity;
import com.brabevel.lunchkaki.activities.RegisterActivity;
import com.brabevel.lunchkaki.activities.RetrieveActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.helpers.SuperGridview;
import com.brabevel.lunchkaki.models.Requests;
import com.brabevel.lunchkaki.models.User;
import com.brabevel.lunchkaki.models.Users;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;

/** New accounts: registering, activation (and its resending), a forgotten password, and completing the profile (migration). */
public class RegisterTest extends AppTest {

    /**
     * Fills a valid form whose password and confirmation match, picks Singapore by its index in
     * the country list, and submits; callers check the outcome themselves.
     */
    private static RegisterActivity registerScreen(String email) {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.email, email);
        type(register, R.id.password, "secret1");
        type(register, R.id.password_confirmation, "secret1");
        ((Spinner) register.findViewById(R.id.spinner_country)).setSelection(Constants.register_country_data.indexOf("Singapore"));
        register.findViewById(R.id.submit_button).performClick();
        return register;
    }

    /** Sends the e-mail from the Forget-password or Retrieve screen. */
    private static Activity send(Class<? extends Activity> screen, String email) {
        Activity activity = open(screen);
        type(activity, R.id.email, email);
        activity.findViewById(R.id.btn_send).performClick();
        return activity;
    }

    private static List<String> lastMail(String email) throws Exception {
        return Files.readAllLines(mail(email).toPath());
    }

    @Test
    public void registeringAsksForActivationAndTheSameEmailTwiceIsRefused() throws Exception {
        String email = email("Rita");
        // A successful registration moves to the login screen; follow is handed the register
        // screen so the next started activity can be taken from it.
        LoginActivity login = follow(registerScreen(email), LoginActivity.class);
        assertEquals(login.getString(R.string.activate_the_account), popup());
        assertEquals("Subject: Activate your account", lastMail(email).get(1));
        // Registering the same address again is answered by the server, so the test waits for the
        // error instead of reading it at once.
        registerScreen(email);
        waitUntil("the server's error", () -> popup().equals("This email is already registered"));
    }

    /** Server rule: an account logs in once the mailed link is opened; the Retrieve screen mails the link again. */
    /** The app's requests fail as with no network: they go to a proxy that does not answer. */
    private static void offline(boolean on) {
        // Both keys are set, or both are cleared, so a later test never sees one without the
        // other.
        for (String key : new String[] {"https.proxyHost", "https.proxyPort"})
            if (on) System.setProperty(key, key.endsWith("Host") ? "127.0.0.1" : "9"); else System.clearProperty(key);
    }

    @Test
    public void aRegistrationThatFailsIsNotShownAsDone() throws Exception {
        offline(true);
        try {
            RegisterActivity register = registerScreen(email("Noa"));
            // The failure comes from a network call, so the test waits for the popup; an unchanged
            // register screen with this popup is what shows the account was not reported as
            // created.
            waitUntil("the failure", () -> popup().equals(register.getString(R.string.cannot_save_new_user)));
        } finally {
            offline(false);
        }
    }

    @Test
    public void accountsLogInOnlyOnceActivated() throws Exception {
        String email = email("Otto");
        follow(registerScreen(email), LoginActivity.class);
        // Before activation the login answer carries error_code "407" instead of a user.
        assertEquals("407", login(email, "secret1").getString("error_code"));
        // Retrieve resends the activation link, and the app then returns to login with a
        // check-your-email popup.
        LoginActivity login = follow(send(RetrieveActivity.class, email), LoginActivity.class);
        assertEquals(login.getString(R.string.check_your_email), popup());
        assertEquals(200, activate(email));
        // After activation login works, and the country chosen on the register screen is stored on
        // the account.
        assertEquals("Singapore", login(email, "secret1").getJSONObject("user").getString("country"));
        assertEquals("This account is already activated", banner(send(RetrieveActivity.class, email)));
    }

    @Test
    public void forgottenPasswordIsMailed() throws Exception {
        String email = email("Fay");
        register(email, "secret1");
        // An address with a prefix that no account uses gets the server's refusal in the banner;
        // no mail is involved.
        assertEquals("No account uses this email", banner(send(ForgetPasswordActivity.class, "nobody." + email)));
        LoginActivity login = follow(send(ForgetPasswordActivity.class, email), LoginActivity.class);
        assertEquals(login.getString(R.string.check_your_email), popup());
        List<String> mail = lastMail(email);
        // The last line of the mail is the new password: logging in with it returns this same
        // address.
        assertEquals(email, login(email, mail.get(mail.size() - 1)).getJSONObject("user").getString("email"));
    }

    /** Stores check_login's answer as LoginActivity does before it opens MigrationActivity. */
    private static MigrationActivity migration(JSONObject login) throws Exception {
        User user = new User(login.getJSONObject("user"));
        // have_my_group and food_number sit at the top level of the login answer, outside "user",
        // so they are copied onto the user by hand.
        user.have_my_group = login.getString("have_my_group");
        user.food_number = login.getString("food_number");
        PrefUtils.setCurrentUser(user, context());
        // Constants.start is static and outlives a test, so it is reset before the screen opens.
        Constants.start = 0;
        return open(MigrationActivity.class);
    }

    /** Industry, Next, up-for 1, Next, the first five interests, Done. */
    private static void finishProfile(MigrationActivity screen) {
        ((Spinner) screen.findViewById(R.id.spinner_industry)).setSelection(Constants.register_industry_data.indexOf("Design"));
        // Industry is the first step; Next leads to the up-for list.
        screen.findViewById(R.id.next_button_upfors).performClick();
        ((SuperGridview) screen.findViewById(R.id.list_upfors)).getList().performItemClick(null, 1, 1);
        screen.findViewById(R.id.next_button).performClick();
        // Interests at positions 0 to 4 are stored as ",0,1,2,3,4,".
        AbsListView interests = ((SuperGridview) screen.findViewById(R.id.list)).getList();
        for (int i = 0; i < 5; i++)
            interests.performItemClick(null, i, i);
        screen.findViewById(R.id.sign_up_button).performClick();
    }

    /**
     * Joins the fields with single spaces, so an empty field still leaves its space, as the
     * "Design ,1, " check below relies on.
     */
    private static String profile(JSONObject user) throws Exception {
        return user.getString("display_name") + " " + user.getString("date_of_birth") + " " + user.getString("gender") + " "
                + user.getString("industry") + " " + user.getString("upfors") + " " + user.getString("interests");
    }

    @Test
    public void newAccountCompletesItsProfileAndGoesHome() throws Exception {
        String email = email("Mia");
        register(email, "secret1");
        MigrationActivity screen = migration(login(email, "secret1"));
        type(screen, R.id.display_name, "Mia");
        // 170 characters are typed, but the counter stops at 160, so the field keeps at most 160.
        type(screen, R.id.about_me, "x".repeat(170));
        assertEquals("160 / 160", text(screen.findViewById(R.id.about_me_counter)));
        screen.findViewById(R.id.birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May and the server stores 1992-05-17.
        picker.updateDate(1992, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.radio_female_text).performClick();
        finishProfile(screen);
        follow(screen, SearchKakiActivity.class);
        // Name, picked date, gender, industry, up-for 1 and interests 0 to 4, all read back from
        // the server.
        assertEquals("Mia 1992-05-17 female Design ,1, ,0,1,2,3,4,", profile(login(email, "secret1").getJSONObject("user")));
        // migration is 1 on the stored user once the profile is finished.
        assertEquals(1, PrefUtils.getCurrentUser(screen).migration);
    }

    /** A named account without industry, up-fors and interests (e.g. from Facebook) picks them (update_fields) and gets its data back. */
    @Test
    public void namedAccountPicksTheRestAndRebuildsItsLocalData() throws Exception {
        String email = email("Ivy");
        register(email, "secret1");
        JSONObject ivy = login(email, "secret1").getJSONObject("user");
        // Gives the account a name, birth date and gender but no industry, so the migration screen
        // asks for the rest; "17 May 1990" is read back later as 1990-05-17.
        RequestTask.CheckRegistrationStepMigration(context(), new JSONObject().put("user_id", ivy.getString("user_id"))
                .put("display_name", "Ivy").put("date_of_birth", "17 May 1990").put("gender", "female").put("api_key", "YOUR_API_KEY"));
        JSONObject bob = kaki("Bob");
        get(bob, "requests/send_request", "request_from", "user_food", "receiver_id", ivy.getString("user_id"));
        MigrationActivity screen = migration(login(email, "secret1"));
        finishProfile(screen);
        follow(screen, SearchKakiActivity.class);
        assertEquals("Ivy 1990-05-17 female Design ,1, ,0,1,2,3,4,", profile(login(email, "secret1").getJSONObject("user")));
        // Bob's request and Bob's user row are stored on the phone after the profile is done.
        assertEquals(id(bob), new Requests(screen).getAllRequests().getJSONObject(0).getString("user_id"));
        assertEquals("Bob", new Users(screen).getUserById(id(bob)).getString("display_name"));
    }

    /** A named account with an industry but no interests or up-fors gets the up-for step only and keeps its industry. */
    @Test
    public void accountWithAnIndustryPicksUpForsAndKeepsItsIndustry() throws Exception {
        String email = email("Uma");
        register(email, "secret1");
        RequestTask.CheckRegistrationStepMigration(context(), new JSONObject().put("user_id", login(email, "secret1").getJSONObject("user").getString("user_id"))
                .put("display_name", "Uma").put("date_of_birth", "17 May 1990").put("gender", "female").put("industry", "Design").put("api_key", "YOUR_API_KEY"));
        MigrationActivity screen = migration(login(email, "secret1"));
        ((SuperGridview) screen.findViewById(R.id.list_upfors)).getList().performItemClick(null, 1, 1);
        screen.findViewById(R.id.sign_up_button).performClick();
        follow(screen, SearchKakiActivity.class);
        // Industry stays Design and interests stay empty, so the profile ends in "Design ,1, ".
        assertEquals("Uma 1990-05-17 female Design ,1, ", profile(login(email, "secret1").getJSONObject("user")));
    }

    @Test
    public void aMigrationThatFailsSaysSoAndCanBeLeft() throws Exception {
        JSONObject ann = kaki("Ann");
        offline(true);
        try {
            MigrationActivity screen = migration(ann);
            // The migration request cannot reach the server; the screen shows the please-try-again
            // alert instead of moving on.
            waitUntil("the failure", () -> text(screen.findViewById(R.id.alert_message)).equals(screen.getString(R.string.please_try_again)));
            // Back must still close the screen after the failure.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        } finally {
            offline(false);
        }
    }
}
