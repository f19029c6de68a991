package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brabevel.lunchkaki.models.User;

/**
 * Feeds the device's fixes (the newest last known one first) to a LocationListening, which
 * publishes them to AbstractActivity.location and calls stop; each fix then becomes the user's own
 * point (User.updateLatLong: user.latitude/longitude, sent by the last-minute list).
 */
public class CurrentLocation {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager manager;
    private final LocationListening listener = new LocationListening() {
        @Override
        public void onLocationChanged(Location location) {
            super.onLocationChanged(location);
            try {
                new User().updateLatLong();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public CurrentLocation(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Does nothing while the location permission is not granted. */
    public void start() {
        Location last = null;
        try {
            for (String provider : PROVIDERS) {
                if (!manager.isProviderEnabled(provider))
                    continue;
                manager.requestLocationUpdates(provider, 0, 0, listener);
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime()))
                    last = known;
            }
        } catch (SecurityException e) {
            return;
        }
        if (last != null)
            listener.onLocationChanged(last);
    }

    public void stop() {
        manager.removeUpdates(listener);
    }

    /** True when GPS or network location is on; every caller passes false, which is not used. */
    public boolean check_location_service_status(boolean unused) {
        for (String provider : PROVIDERS)
            if (manager.isProviderEnabled(provider))
                return true;
        return false;
    }
}
