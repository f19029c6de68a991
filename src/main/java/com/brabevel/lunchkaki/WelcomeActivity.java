/*
 * Runs the launch screen: it plays a bundled intro clip, then either sends an already signed-in
 * user on after a short delay or shows the welcome buttons to a signed-out user. For a signed-out
 * user it also asks for runtime permissions once, prompts once for network access, and starts an
 * app-version check whose result can raise an optional or forced update alert. Facebook sign-in
 * runs as a chain: the button click starts the Facebook login, the login callback fetches the
 * profile with a Graph request, and the profile is turned into jsonUser. CheckRegisterFacebook
 * then sends jsonUser to the server and routes the user onward.
 */
package com.brabevel.lunchkaki;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.MigrationActivity;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.Constants;
import com.brabevel.lunchkaki.helpers.CurrentLocation;
import com.brabevel.lunchkaki.helpers.GifAnimationDrawable;
import com.brabevel.lunchkaki.helpers.MyCustomProgressDialog;
import com.brabevel.lunchkaki.helpers.PrefUtils;
import com.brabevel.lunchkaki.helpers.RequestTask;
import com.brabevel.lunchkaki.models.User;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class WelcomeActivity extends AbstractActivity {
    /**
     * Created in onClickLoginFacebook, and onActivityResult forwards every result to it, so the
     * Facebook login result only reaches mCallBack after the button has been tapped.
     */
    private CallbackManager callbackManager;
    private View overlay;
    /**
     * Filled by the Graph request callback and read by CheckRegisterFacebook on its background
     * thread; it is rebuilt from scratch on each login attempt.
     */
    private JSONObject jsonUser = null;
    private LoginButton loginButton;
    private ProgressDialog dialog;
    private ProgressDialog progressDialog;
    /**
     * Static, so the permission request in onCreate happens at most once per process, even when
     * this activity is created again.
     */
    static boolean check_permissions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes every tracked activity before registering this one, so the launch screen starts a
        // fresh history stack.
        ActivityHistoryManager.shutdownAllActivity();

        ActivityHistoryManager.addNewActivity(this);
        setContentView(R.layout.layout_main_no_bottom);
        self.handleBody(R.layout.layout_login_facebook);
        overlay = findViewById(R.id.overlay);
        //get keyhash
        try {
            // Reads the signing certificates of the named package and logs the Base64 SHA digest
            // of each; a missing package throws and is only logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.facebook.samples.hellofacebook",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("Tester KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e("Tester", e.toString());
        }

        findViewById(R.id.layout_welcome).setVisibility(View.GONE);
        findViewById(R.id.layout_360_bg_wrapper_new).setVisibility(View.GONE);
        final ScrollView scroller = (ScrollView)findViewById(R.id.video_scroller);
        // Returning true consumes every touch, so the user cannot scroll the video scroller by
        // hand.
        scroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });

        findViewById(R.id.video_wrapper).getLayoutParams().width = gif_self.getWidthScreen();
        // Height is scaled from the screen width plus a fixed 500 px; for a width of 608 px this
        // gives 608 * 1080 / 608 + 500 = 1580 px.
        findViewById(R.id.video_wrapper).getLayoutParams().height = gif_self.getWidthScreen() * 1080 / 608 + 500;

        overlay.setVisibility(View.GONE);
        final VideoView videoView = (VideoView)findViewById(R.id.video);
        Uri uri = Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.lunchkaki_clip_low);
        videoView.setVideoURI(uri);
        videoView.setMediaController(null);
        videoView.requestFocus();
        videoView.start();

        findViewById(R.id.logo_360_bg_new).getLayoutParams().width = gif_self.getWidthScreen();
        // For a width of 640 px this gives 640 * 1249 / 640 = 1249 px.
        findViewById(R.id.logo_360_bg_new).getLayoutParams().height = gif_self.getWidthScreen() * 1249 / 640;

        View btnLogin = findViewById(R.id.btn_login);
        Button btnRegister = (Button)findViewById(R.id.btn_register);
        View btnLoginFacebook = findViewById(R.id.btn_login_facebook);


        try {
            // The animated GIF is built from the raw resource stream; if reading fails, the image
            // simply keeps no drawable.
            GifAnimationDrawable gifItem = new GifAnimationDrawable(self.getResources().openRawResource(R.drawable.fblogin));
            gifItem.start();
            ((ImageView) findViewById(R.id.fblogin)).setImageDrawable(gifItem);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // get current location
        if (location == null && current_location == null) {
            current_location = new CurrentLocation(self);
            current_location.start();
        }

        // The GIF view starts collapsed to zero height and is only expanded while a Facebook login
        // is in progress.
        findViewById(R.id.fblogin).getLayoutParams().height = 0;

        // Check whether a user is already signed in
        if (PrefUtils.getCurrentUser(self) == null || PrefUtils.getCurrentUser(self).myself.equals("")) {
            PrefUtils.clearCurrentUser(gif_self);
            LoginManager.getInstance().logOut();

            // ask runtime permissions
            if (!check_permissions) {
                check_permissions = true;
                if (!hasAllPermissionsGranted()) {
                    requestCameraPermissions();
                }
            }

            // After 4.5 seconds the intro clip is replaced by the welcome layout; the buttons get
            // their listeners right away, before they become visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroller.setVisibility(View.GONE);
                    findViewById(R.id.layout_360_bg_wrapper_new).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_welcome).setVisibility(View.VISIBLE);
                    findViewById(R.id.overlay).setVisibility(View.GONE);
                    findViewById(R.id.layout_welcome).setVisibility(View.VISIBLE);

                    // Prompt to enable the network when offline
                    if (AbstractActivity.isNetworkAvailable(gif_self) == false && !Constants.check_internet) {
                        Constants.check_internet = true;
                        new AlertDialog.Builder(AbstractActivity.gif_self)
                                .setMessage("Please enable your internet connection!")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                        AbstractActivity.gif_self.startActivity(intent);
                                    }
                                })
                                .show();
                    }
                }
            }, 4500);

            //click btnLogin
            btnLogin.setOnClickListener(onClick);

            //click btnRegister
            btnRegister.setOnClickListener(onClick);

            btnLoginFacebook.setOnClickListener(onClickLoginFacebook);

            // for small screen
            if (getHeightScreen() - getStatusBarHeight() < convertDpToPx(560)) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) self.getResources().getDimension(R.dimen.welcome_width_button), (int) self.getResources().getDimension(R.dimen.welcome_height_button));
                layoutParams.setMargins(0, convertDpToPx(370) - (convertDpToPx(560) - (getHeightScreen() - getStatusBarHeight())) , 0, 0);
                btnRegister.setLayoutParams(layoutParams);
            }

            // Only signed-out users get the version check, because it is started in this branch
            // alone.
            new CheckAppUpdate().execute();
        } else {
            // Signed-in users wait 3.1 seconds for the intro, then go home only when
            // checkMigration passes and the stored user's migration is 1, otherwise to
            // MigrationActivity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(self.checkMigration() && PrefUtils.getCurrentUser(self).migration == 1) {
                        self.onBackHome();
                    } else {
                        self.openActivity(self, MigrationActivity.class);
                    }
                }
            }, 3000 + 100);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result to the Facebook SDK so that the login flow started by loginButton can
        // complete and call mCallBack.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back leaves for the home screen, closes all tracked activities and then kills this process,
     * so the app restarts from scratch next time.
     */
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        ActivityHistoryManager.shutdownAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Task
     */
    public class CheckRegisterFacebook extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets the shared dialog field that onPostExecute checks before doing any work.
            dialog = new MyCustomProgressDialog(self, R.style.MyCustomProgressDialog);
            dialog.dismiss();
        }

        @Override
        protected JSONObject doInBackground(Void... param) {
            try {
                return RequestTask.CheckRegisterFacebook(self, jsonUser);
            } catch (Exception e) {
                // Any request failure yields null; calling getInt on null in onPostExecute then
                // throws into its catch, so nothing changes on screen.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                if(dialog!=null)
                {
                    dialog.dismiss();
                    if (result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201) {
                        JSONObject userObject = result.getJSONObject("user");
                        User user = new User(userObject);
                        // These two values come from the top level of the reply rather than from
                        // the user object, so they are set after the User is built.
                        user.have_my_group = result.getString("have_my_group");
                        user.food_number = result.getString("food_number");

                        // set current user information to shared pref
                        PrefUtils.setCurrentUser(user, self);
                        // The Facebook session is dropped once the server user is stored, since
                        // the app keeps its own signed-in state in PrefUtils.
                        LoginManager.getInstance().logOut();

                        //redirect to migration activity here
                        if(self.checkMigration() && PrefUtils.getCurrentUser(self).migration == 1) {
                            self.onBackHome();
                        } else {
                            self.openActivity(self, MigrationActivity.class);
                        }
                        Log.e("Json: ", "" + result.getInt("statusCode"));
                    } else {
                        // A failed reply only shows a message and clears state when it carries a
                        // non-empty error string; other failures leave the screen as is.
                        if ((result.has("error")) && result.getString("error").length() > 0) {
                            AbstractActivity.arr_messages.add(result.getString("error"));
                            showAlert();
                            // clear current user information from shared pref
                            PrefUtils.clearCurrentUser(self);
                            LoginManager.getInstance().logOut();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the Facebook login outcome; success starts a Graph "me" request whose callback
     * builds jsonUser and starts CheckRegisterFacebook, while cancel and error only collapse the
     * login GIF.
     */
    private FacebookCallback<LoginResult> mCallBack = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            progressDialog.dismiss();

            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                jsonUser = new JSONObject();
                                // A profile without a picture URL throws here, and the outer catch
                                // stops the sign-up for this attempt.
                                String imageURL = object.getJSONObject("picture").getJSONObject("data").getString("url");

                                //default
                                jsonUser.put("country", "Singapore");

                                try {
                                    Geocoder geocoder = new Geocoder(self, Locale.ENGLISH);
                                    if (location != null) {
                                        // Takes the last of up to ten geocoder results; an empty
                                        // list or geocoder failure throws into the inner catch,
                                        // leaving the default country.
                                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                                        String countryCode = addresses.get(addresses.size()-1).getCountryName();

                                        if (Constants.register_country_data.indexOf(countryCode) > 0) {
                                            jsonUser.put("country", countryCode); // user's country
                                        }
                                    } else {
                                        // Without a location fix the English display name of the
                                        // device locale's country is used instead.
                                        String countryCode = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
                                        if (Constants.register_country_data.indexOf(countryCode) > 0) {
                                            jsonUser.put("country", countryCode); // user's country
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Random randomGenerator = new Random();
                                // nextInt(899999999) returns 0 to 899999998, so the result is
                                // always a nine-digit number from 100000000 to 999999998, used as
                                // an id only when Facebook sent none.
                                int randomInt = randomGenerator.nextInt(899999999) + 100000000;

                                String strId = "";
                                if (object.has("id")) {
                                    strId = object.getString("id");
                                } else {
                                    strId = "" + randomInt;
                                }
                                // Each profile field starts from a fixed fallback and is replaced
                                // only when the Graph response contains it; the fallback email is
                                // derived from the id.
                                String strEmail = "facebook_" + strId + "@example.com";
                                String strName = "Facebook name";
                                String strBirthday = "01/01/1987";
                                String strGender = "male";
                                String strTimeZone = "8";

                                if (object.has("email")) {
                                    strEmail = object.getString("email");
                                }
                                if (object.has("name")) {
                                    strName = object.getString("name");
                                }
                                if (object.has("birthday")) {
                                    strBirthday = object.getString("birthday");
                                }
                                if (object.has("gender")) {
                                    strGender = object.getString("gender");
                                }
                                if (object.has("timezone")) {
                                    strTimeZone = "" + object.getString("timezone");
                                }

                                jsonUser.put("email", strEmail);
                                jsonUser.put("password", 123456);
                                jsonUser.put("password_confirmation", 123456);
                                jsonUser.put("display_name", strName);
                                jsonUser.put("description", "");
                                jsonUser.put("date_of_birth", strBirthday);
                                jsonUser.put("gender", strGender);
                                jsonUser.put("agreetoterms", 1);
                                jsonUser.put("avatar", imageURL);
                                // deviceToken is sent as the device identifier.
                                jsonUser.put("udid", deviceToken);
                                jsonUser.put("time_zone", strTimeZone);
                                jsonUser.put("api_key", "YOUR_API_KEY");
                                jsonUser.put("platform_name", Constants.platform_name);
                                jsonUser.put("platform_version", Constants.platform_version);
                                jsonUser.put("platform_update", Constants.platform_update);

                                // check logged to fb at server
                                new CheckRegisterFacebook().execute();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // The requested fields must include picture, because the callback reads
            // picture.data.url.
            parameters.putString("fields", "id,name,email,gender, birthday,location,locale,first_name,last_name,timezone,updated_time,verified,hometown,picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            progressDialog.dismiss();
            // Collapses the login GIF again, undoing the 70 dp expansion made when the button was
            // tapped.
            findViewById(R.id.fblogin).getLayoutParams().height = self.convertDpToPx(0);
            findViewById(R.id.fblogin).requestLayout();
        }

        @Override
        public void onError(FacebookException e) {
            progressDialog.dismiss();
            findViewById(R.id.fblogin).getLayoutParams().height = self.convertDpToPx(0);
            findViewById(R.id.fblogin).requestLayout();
        }
    };

    /**
     * Logs out any earlier Facebook session, creates a new CallbackManager, requests read
     * permissions, shows the login GIF and then starts the Facebook flow through the hidden
     * LoginButton.
     */
    public View.OnClickListener onClickLoginFacebook = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LoginManager.getInstance().logOut();
            callbackManager = CallbackManager.Factory.create();
            loginButton = (LoginButton) findViewById(R.id.login_button);
            // The permissions must be set on loginButton before performClick starts the login.
            loginButton.setReadPermissions(Arrays.asList(new String[]{"public_profile", "email", "user_birthday", "user_gender"}));

            progressDialog = new MyCustomProgressDialog(self, R.style.MyCustomProgressDialog);
            progressDialog.dismiss();

            // Expands the GIF view to 70 dp and restarts its image so it shows while Facebook
            // login is in progress.
            findViewById(R.id.fblogin).getLayoutParams().height = self.convertDpToPx(70);
            ((GifImageView)findViewById(R.id.fblogin)).setImageResource(R.drawable.fblogin);
            findViewById(R.id.fblogin).requestLayout();

            // Starts the Facebook flow; its result comes back later through onActivityResult, and
            // mCallBack is registered below, before that can happen.
            loginButton.performClick();

            loginButton.setPressed(true);

            loginButton.invalidate();

            // Binds mCallBack to the new callbackManager; onActivityResult forwards the login
            // result through this same manager.
            loginButton.registerCallback(callbackManager, mCallBack);

            loginButton.setPressed(false);

            loginButton.invalidate();
        }
    };

    /**
     * Asks the server whether this build is current and, when it is not, queues an update message
     * and shows either the forced or the optional update alert.
     */
    public class CheckAppUpdate extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... param) {
            try {
                return RequestTask.CheckAppUpdate(self);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                if (result.getInt("statusCode") == 200 || result.getInt("statusCode") == 201) {

                    // A result of "false" means the installed version is not current; update is
                    // set to 1 before either alert is shown.
                    if (result.getString("result").equals("false")) {
                        update = 1;

                        //Force update
                        if (!result.getString("force_update").equals("false")) {
                            arr_alerts.add(self.getResources().getString(R.string.update_new_version_force));
                            self.showUpdateVersionForce();

                            //Option update
                        } else {
                            arr_alerts.add(self.getResources().getString(R.string.update_new_version));
                            self.showUpdateVersion();
                        }
                    }
                } else {
                    // A non-success reply only shows an alert when it carries a non-empty error; a
                    // null result from a failed request throws above and is only printed.
                    if ((result.has("error")) && result.getString("error").length() > 0) {
                        AbstractActivity.arr_messages.add(result.getString("error"));
                        showAlert();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
