package com.brabevel.lunchkaki;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void startWithoutUserShowsTheSignInButtonsAfterTheClip() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.layout_welcome).getVisibility());
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.layout_welcome).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_login_facebook).getVisibility());
    }
}
