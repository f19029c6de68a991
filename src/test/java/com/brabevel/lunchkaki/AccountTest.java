/*
 * Drives AccountActivity through its buttons and dialogs, then checks both the banner text and
 * what the server and the locally stored user record hold. Most tests start from account(), which
 * creates a fresh user with kaki, signs it in and opens the screen. Server state is checked by
 * logging in again through AppTest's login or get helpers. Each kaki user starts with the password
 * "secret1".
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.brabevel.lunchkaki.activities.AccountActivity;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;

/** The Account screen (More → Account): details, password, alerts, deactivation, and signing out. */
public class AccountTest extends AppTest {
    /**
     * me is the kaki result with the server user under "user"; account is the open screen that
     * answer and the tests share.
     */
    private JSONObject me;
    private AccountActivity account;

    /**
     * Sets both fields, so answer and the assertions can use them afterwards.
     */
    private AccountActivity account() throws Exception {
        me = kaki("Ann");
        signIn(me);
        return account = open(AccountActivity.class);
    }

    /** Clicks the button and returns the message the top banner then shows. */
    private String answer(int button) throws Exception {
        ((TextView) account.findViewById(R.id.alert_message)).setText("");
        account.findViewById(button).performClick();
        return banner(account);
    }

    /**
     * Returns the user as the server now stores it, so the assertions check saved data, not what
     * the screen shows.
     */
    private JSONObject saved(String email, String password) throws Exception {
        return login(email, password).getJSONObject("user");
    }

    @Test
    public void updatedDetailsAreSavedOnTheServer() throws Exception {
        account();
        String mail = email("Ann.new");
        type(account, R.id.email, mail);
        ((Spinner) account.findViewById(R.id.spinner_gender)).setSelection(Constants.gender_data.indexOf("Male"));
        ((Spinner) account.findViewById(R.id.spinner_country)).setSelection(Constants.country_data.indexOf("Japan"));
        account.findViewById(R.id.birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 0 is January, stored as month 01.
        picker.updateDate(1988, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(account.getString(R.string.account_updated_successful), answer(R.id.btn_update_account));
        JSONObject user = saved(mail, "secret1");
        // The gender label "Male" is saved in lower case.
        assertEquals("male Japan 1988-01-02", user.getString("gender") + " " + user.getString("country") + " " + user.getString("date_of_birth"));
        // Besides the server, the user record cached on the device must also hold the new birth
        // date.
        assertEquals("1988-01-02", new JSONObject(PrefUtils.getCurrentUser(account).myself).getString("date_of_birth"));
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        account();
        type(account, R.id.current_password, "wrong1");
        type(account, R.id.password, "newpass1");
        type(account, R.id.password_confirmation, "newpass1");
        assertEquals("The current password is not correct", answer(R.id.btn_update_password));
        type(account, R.id.current_password, "secret1");
        assertEquals("Password update successfully", answer(R.id.btn_update_password));
        // Logging in with the new password proves the server changed it.
        assertEquals(id(me), saved(me.getString("email"), "newpass1").getString("user_id"));
        // Saving alerts rewrites the cached user, after which the new password must not appear in
        // it.
        answer(R.id.btn_save_alerts);
        assertFalse(PrefUtils.getCurrentUser(account).myself.contains("newpass1"));
    }

    @Test
    public void accountWithoutABirthDateStillChangesThePassword() throws Exception {
        me = kaki("Ann");
        // Cleared before sign-in, so the screen opens with an empty birth date; clicking that
        // field must not block the password change.
        me.getJSONObject("user").put("date_of_birth", "");
        signIn(me);
        account = open(AccountActivity.class);
        account.findViewById(R.id.birth_date).performClick();
        type(account, R.id.current_password, "secret1");
        type(account, R.id.password, "newpass1");
        type(account, R.id.password_confirmation, "newpass1");
        assertEquals("Password update successfully", answer(R.id.btn_update_password));
    }

    @Test
    public void passwordIsMailedFromTheAccount() throws Exception {
        account();
        assertEquals(account.getString(R.string.check_your_email), answer(R.id.btn_get_password));
        List<String> mail = Files.readAllLines(mail(me.getString("email")).toPath());
        // The last line of the sent mail is used as the password, and it must log in as the same
        // user.
        assertEquals(id(me), saved(me.getString("email"), mail.get(mail.size() - 1)).getString("user_id"));
    }

    @Test
    public void alertSettingsAreSavedOnTheServer() throws Exception {
        account();
        account.findViewById(R.id.switch_in_app_sound).performClick();
        account.findViewById(R.id.switch_in_app_preview).performClick();
        assertEquals(account.getString(R.string.alerts_updated_successful), answer(R.id.btn_save_alerts));
        JSONObject user = saved(me.getString("email"), "secret1");
        // The two clicks turn sound and preview from yes to no; the other two settings stay yes.
        assertEquals("yes yes no no", user.getString("ios_apn") + " " + user.getString("ios_apn_admin") + " "
                + user.getString("ios_apn_sound") + " " + user.getString("ios_apn_preview"));
        assertEquals("no", new JSONObject(PrefUtils.getCurrentUser(account).myself).getString("ios_apn_sound"));
    }

    @Test
    public void deactivatedAccountIsSignedOutAndRefusedLater() throws Exception {
        account();
        account.findViewById(R.id.btn_deactivate).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // popup returns the confirmation dialog's message text.
        assertEquals(account.getString(R.string.deactivate_message), popup());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(account, WelcomeActivity.class);
        assertNull(PrefUtils.getCurrentUser(account));
        assertEquals("Account was deactivated", login(me.getString("email"), "secret1").getString("error"));
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        account();
        account.findViewById(R.id.btn_logout).performClick();
        started(account, WelcomeActivity.class);
        assertNull(PrefUtils.getCurrentUser(account));
        // The server ends the session asynchronously, so the test polls until check_udid reports
        // false.
        waitUntil("the server to end the session", () -> get(me, "users/check_udid", "udid", "").getString("result").equals("false"));
    }

    /** Server rule: the device of the newest login holds the session; the older one is signed out by check_udid. */
    @Test
    public void aLoginOnAnotherDeviceSignsThisOneOut() throws Exception {
        me = kaki("Ann");
        signIn(me);
        get(null, "users/check_login", "email", me.getString("email"), "password", "secret1", "udid", "other-phone");
        account = open(AccountActivity.class);
        // Opening a signed-in screen runs the udid check, which sends the app back to
        // WelcomeActivity.
        started(account, WelcomeActivity.class);
        assertNull(PrefUtils.getCurrentUser(account));
        assertEquals("true", get(me, "users/check_udid", "udid", "other-phone").getString("result"));
    }
}
