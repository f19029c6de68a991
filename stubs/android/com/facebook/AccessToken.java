// Stand-in for a Facebook access token: it carries the signed-in profile (Graph /me JSON).
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }
}
