/*
 * Stores and restores the current User and the search filter JSON in the "user_prefs" preferences
 * file through ComplexPreferences. Each setter writes the value, assigns it to a static field on
 * an activity class so in-memory code sees it at once, then commits. Loading search params parses
 * the saved string into SearchKakiActivity.json_params, and when the saved version differs from
 * Constants.platform_version it overwrites the industry filter and saves again.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;

import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.brabevel.lunchkaki.activities.SearchKakiActivity;
import com.brabevel.lunchkaki.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefUtils {

    /* Current user model methods */

    public static void setCurrentUser(User user, Context context) {
        ComplexPreferences complexpreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
        complexpreferences.putObject("current_user_value", user);
        // Keeps the in-memory copy in step with what is stored.
        AbstractActivity.user = user;
        complexpreferences.commit();
    }

    public static User getCurrentUser(Context context) {
        ComplexPreferences complexpreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
        return complexpreferences.getObject("current_user_value", User.class);
    }

    public static void clearCurrentUser(Context context) {
        ComplexPreferences complexpreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
        complexpreferences.clearObject();
        complexpreferences.commit();
    }

    /* search filters methods */

    public static void setSearchParams(JSONObject json_params, Context context) {
        try {
            // Stamps the params with the current platform version so getSearchParams can detect
            // filters saved under another version; this changes the caller's object in place.
            json_params.put("version", Constants.platform_version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ComplexPreferences complexpreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
        complexpreferences.putObject("json_params_search", json_params.toString());
        SearchKakiActivity.json_params = json_params;
        complexpreferences.commit();
    }

    /**
     * Returns nothing: the result lands in SearchKakiActivity.json_params, which is set to null
     * when nothing was saved, and a JSONException is thrown if the stored string is not valid
     * JSON.
     */
    public static void getSearchParams(Context context) throws JSONException {
        ComplexPreferences complexpreferences = ComplexPreferences.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
        String search_prefs_as_string = complexpreferences.getObject("json_params_search", String.class);
        if (search_prefs_as_string == null) {
            SearchKakiActivity.json_params = null;
        } else {
            SearchKakiActivity.json_params = new JSONObject(search_prefs_as_string);
            // Reset the industry filter for params saved without or under another platform version
            if (!SearchKakiActivity.json_params.has("version")
                    || !SearchKakiActivity.json_params.getString("version").equals(Constants.platform_version)) {
                SearchKakiActivity.json_params.put("industry", ",1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,0,33,34,35,37,36,38,39,41,40,");
                // Re-saving adds the current version, so the industry reset happens only once per
                // version change.
                setSearchParams(SearchKakiActivity.json_params, context);
            }
        }
    }

}
