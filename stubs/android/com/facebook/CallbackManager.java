// Stand-in for the Facebook SDK callback manager; sign-in results reach the callback through LoginButton instead.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> { };
        }
    }
}
