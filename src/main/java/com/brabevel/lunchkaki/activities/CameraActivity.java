/*
 * Hosts Camera2RawFragment in the container view; the fragment is added only on first creation,
 * since after a recreation the fragment manager restores it from saved state.
 */
package com.brabevel.lunchkaki.activities;

import android.app.Activity;
import android.os.Bundle;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.Camera2RawFragment;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, Camera2RawFragment.newInstance())
                    .commit();
        }
    }
}
