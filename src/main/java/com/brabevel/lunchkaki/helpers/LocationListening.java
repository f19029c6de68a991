/*
 * Receives location fixes and provider on/off events. Each fix is published to
 * AbstractActivity.location and counts toward stopping AbstractActivity.current_location. stop is
 * called on the sixth fix and also ten seconds after every fix. Provider events set the gps and
 * network flags at once and recompute location_mode through check_location_mode one second later.
 */
package com.brabevel.lunchkaki.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brabevel.lunchkaki.activities.AbstractActivity;

import java.util.Objects;

public class LocationListening implements LocationListener {
    public Location lat_long;
    /**
     * Starts at 1 and rises by one per fix. Fixes one to five lift it to 6, and the sixth fix sees
     * 6 > 5 and calls stop instead.
     */
    public Integer location_count = 1;
    public Integer location_mode = 1;
    public boolean location_mode_network = true;
    public boolean location_mode_gps = true;
    public int count = 0;
    public LocationListening() {

    }
    @Override
    public void onLocationChanged(Location location) {
        // Cleared first, so a null location leaves lat_long null rather than the previous fix.
        lat_long = null;
        if (location != null) {
            lat_long = location;
            AbstractActivity.location = location;
            if(location_count > 5)
                AbstractActivity.current_location.stop();
            else
                location_count++;
            // new Handler() binds to the looper of the calling thread, so the delayed stop runs
            // there ten seconds after each fix.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AbstractActivity.current_location.stop();
                }
            }, 10000);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.e("===","Enable: " + s);
        // Only the names "gps" and "network" change a flag. Any other provider still schedules a
        // recompute.
        if(Objects.equals(s, "gps"))
            location_mode_gps = true;
        else if(Objects.equals(s, "network"))
            location_mode_network = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                check_location_mode();
            }
        }, 1000);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.e("===","Disable: " + s);
        if(Objects.equals(s, "gps"))
            location_mode_gps = false;
        else if(Objects.equals(s, "network"))
            location_mode_network = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                check_location_mode();
            }
        }, 1000);
    }

    public void check_location_mode(){
        // Mode 1 means both providers are on, 2 means only network, and 3 means network is off
        // whatever gps is.
        if(location_mode_gps && location_mode_network)
            location_mode = 1;
        else if(!location_mode_gps && location_mode_network)
            location_mode = 2;
        else if(!location_mode_network)
            location_mode = 3;
    }
}
