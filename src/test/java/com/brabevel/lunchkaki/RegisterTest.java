package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabevel.lunchkaki.activities.ForgetPasswordActivity;
import com.brabevel.lunchkaki.activities.LoginActivity;
import com.brabevel.lunchkaki.activities.RegisterActivity;
import com.brabevel.lunchkaki.activities.RetrieveActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.MyHttp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** New accounts: registering, activation (and its resending), and a forgotten password. */
public class RegisterTest extends AppTest {

    private static void type(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        shadowOf(screen).setCurrentFocus(edit);
        edit.setText(text);
    }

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

    private static String banner(Activity screen) throws Exception {
        TextView alert = screen.findViewById(R.id.alert_message);
        waitUntil("the answer", () -> alert.getText().length() > 0);
        return alert.getText().toString();
    }

    private static String popup() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> lastMail(String email) throws Exception {
        return Files.readAllLines(mail(email).toPath());
    }

    @Test
    public void registeringAsksForActivationAndTheSameEmailTwiceIsRefused() throws Exception {
        String email = email("Rita");
        LoginActivity login = follow(registerScreen(email), LoginActivity.class);
        assertEquals(login.getString(R.string.activate_the_account), popup());
        assertEquals("Subject: Activate your account", lastMail(email).get(1));
        registerScreen(email);
        waitUntil("the server's error", () -> popup().equals("This email is already registered"));
    }

    /** Server rule: an account logs in once the mailed link is opened; the Retrieve screen mails the link again. */
    @Test
    public void accountsLogInOnlyOnceActivated() throws Exception {
        String email = email("Otto");
        follow(registerScreen(email), LoginActivity.class);
        assertEquals("407", login(email, "secret1").getString("error_code"));
        LoginActivity login = follow(send(RetrieveActivity.class, email), LoginActivity.class);
        assertEquals(login.getString(R.string.check_your_email), popup());
        Matcher link = Pattern.compile("https://\\S+activate\\S+").matcher(String.join("\n", lastMail(email)));
        link.find();
        MyHttp http = new MyHttp(link.group());
        http.connectForMultipartGet();
        assertEquals(200, http.getTrueResponse().getInt("statusCode"));
        assertEquals("Singapore", login(email, "secret1").getJSONObject("user").getString("country"));
        assertEquals("This account is already activated", banner(send(RetrieveActivity.class, email)));
    }

    @Test
    public void forgottenPasswordIsMailed() throws Exception {
        String email = email("Fay");
        register(email, "secret1");
        assertEquals("No account uses this email", banner(send(ForgetPasswordActivity.class, "nobody." + email)));
        LoginActivity login = follow(send(ForgetPasswordActivity.class, email), LoginActivity.class);
        assertEquals(login.getString(R.string.check_your_email), popup());
        List<String> mail = lastMail(email);
        assertEquals(email, login(email, mail.get(mail.size() - 1)).getJSONObject("user").getString("email"));
    }
}
