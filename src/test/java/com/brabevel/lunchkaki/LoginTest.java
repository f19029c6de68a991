/*
 * Drives the login screen as a user would, filling the email and password fields and pressing
 * sign-in. A registered kaki's login is checked through the user saved in PrefUtils and the
 * MigrationActivity that follows. Refusals are read from the screen's popup or banner.
 */
package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;

import com.brabevel.lunchkaki.activities.LoginActivity;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void registeredKakiLogsInAndLandsHome() throws Exception {
        JSONObject kaki = kaki("Alice");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, kaki.getString("email"));
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The login completes only after the server answers, which waitUntil covers; the stored
        // user's user_id must match the registered kaki's.
        waitUntil("the login", () -> PrefUtils.getCurrentUser(login) != null);
        assertEquals(id(kaki), new JSONObject(PrefUtils.getCurrentUser(login).myself).getString("user_id"));
        follow(login, com.brabevel.lunchkaki.activities.MigrationActivity.class);
    }

    @Test
    public void blankEmailIsRefused() {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A blank email is refused on the screen itself with email_not_blank, as the popup shows.
        assertEquals(login.getString(R.string.email_not_blank), popup());
    }

    /** Server rules of check_login, as the login screen shows them: its own words, and the localized text for deactivation. */
    @Test
    public void refusedLoginsShowWhy() throws Exception {
        JSONObject kaki = kaki("Dora");
        String email = kaki.getString("email");
        assertEquals("Invalid email or password", loginError(email, "wrong1"));
        // Deactivating the account makes even the right password fail, with the localized
        // account_was_deactivated text rather than the server's own words.
        RequestTask.DeactivateAccount(context(), kaki.getJSONObject("user"));
        assertEquals(context().getString(R.string.account_was_deactivated), loginError(email, "secret1"));
    }

    /**
     * Each call opens a new login screen and returns its banner text after the sign-in press.
     */
    private String loginError(String email, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return banner(login);
    }
}
