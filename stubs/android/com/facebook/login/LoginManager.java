// Stand-in for the Facebook login manager: a sign-in returns the profile set by setNextProfile once, else it is cancelled.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject nextProfile;

    public static LoginManager getInstance() {
        return instance;
    }

    public static void setNextProfile(JSONObject profile) {
        nextProfile = profile;
    }

    public void logIn(FacebookCallback<LoginResult> callback) {
        JSONObject profile = nextProfile;
        nextProfile = null;
        if (profile == null) {
            callback.onCancel();
            return;
        }
        callback.onSuccess(new LoginResult(new AccessToken(profile)));
    }

    public void logOut() {
    }
}
