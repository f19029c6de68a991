/*
 * Lets the user pick a search location on a map and hands it to SearchKakiActivity through that
 * class's static location_search field. The map loads asynchronously, and onMapReady calls
 * enableMyLocation, which requests fine-location permission if needed, or else turns on the
 * my-location layer, zooms to lat_long and adds a draggable marker whose final drag position
 * replaces lat_long. The set-location button sends lat_long at once. The current-location button
 * resets lat_long to the device location, moves the camera and starts the search three seconds
 * later. Both buttons end in setMapAndCallBack. A denied permission is stored in a flag and shown
 * as a dialog once fragments resume.
 */
package com.brabevel.lunchkaki.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;
import com.brabevel.lunchkaki.helpers.PermissionUtils;

public class MyLocationActivity extends AppCompatActivity
        implements GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Null until onMapReady runs, so camera calls made before then throw.
     */
    private GoogleMap mMap;
    private Marker myMarker;
    private Class<?> classIntent;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Set by a denied permission result and cleared in onResumeFragments once the error dialog has
     * been shown.
     */
    private boolean mPermissionDenied = false;
    private Context context;
    /**
     * Static, so a pick made by dragging the marker survives later instances of this screen. It
     * stays null until some location is known.
     */
    public static Location lat_long;
    /**
     * Built on the thread that creates the activity, so the delayed start runs on the main thread.
     */
    private final Handler delay_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_location);
        ActivityHistoryManager.addNewActivity(this);
        context = this;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is not usable until onMapReady is called back with it.
        mapFragment.getMapAsync(this);

        findViewById(R.id.set_location_button).setOnClickListener(
                onClickSetLocation);

        findViewById(R.id.current_location_button).setOnClickListener(
                onClickCurrentLocation);

        // Falls back to the device location only when no earlier pick exists.
        if (lat_long == null) lat_long = AbstractActivity.location;
    }

    public View.OnClickListener onClickSetLocation = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sends whatever lat_long holds, which is null if no location has been known yet.
            SearchKakiActivity.location_search = lat_long;
            setMapAndCallBack(SearchKakiActivity.class);
        }
    };

    public View.OnClickListener onClickCurrentLocation = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any position chosen by dragging is discarded here.
            lat_long = AbstractActivity.location;
            SearchKakiActivity.location_search = AbstractActivity.location;
            try {
                // The catch covers a map that is not ready yet or a device location that is still
                // null. The delayed start below is scheduled either way.
                mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(AbstractActivity.location.getLatitude(), AbstractActivity.location.getLongitude())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Waits 3 seconds without blocking so the camera move can play, then starts the next
            // screen. A later tap replaces a pending start, and closing this screen cancels it.
            delay_handler.removeCallbacksAndMessages(null);
            delay_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMapAndCallBack(SearchKakiActivity.class);
                }
            }, 3000);
        }
    };

    @Override
    protected void onDestroy() {
        delay_handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Clicks on the built-in my-location button come to onMyLocationButtonClick.
        mMap.setOnMyLocationButtonClickListener(this);
        enableMyLocation();
    }

    private void enableMyLocation() {
        // If permission is missing, the result comes back in onRequestPermissionsResult, which
        // calls this method again on a grant.
        if (ContextCompat.checkSelfPermission(this,
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);

            // The device location may have come since onCreate; an earlier pick is kept.
            if (lat_long == null) lat_long = AbstractActivity.location;
            if (lat_long != null) {
                // Zoom level 15 is used for the first view of the chosen point.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(lat_long.getLatitude(), lat_long.getLongitude()), 15));

                // Each run of this branch adds a new marker.
                myMarker = mMap
                        .addMarker(new MarkerOptions().position(new LatLng(
                                lat_long.getLatitude(),
                                lat_long.getLongitude())));
                myMarker.setIcon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                myMarker.setDraggable(true);

                mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // The provider string only labels this Location; only latitude and
                        // longitude are set from the marker.
                        Location network = new Location("network");
                        network.setLatitude(marker.getPosition().latitude);
                        network.setLongitude(marker.getPosition().longitude);
                        lat_long = network;
                        mMap.animateCamera(CameraUpdateFactory
                                .newLatLng(marker.getPosition()));
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                        // Keeps the camera centred on the marker while it is dragged.
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                });
            }
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map run its default centring on the device location.
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        }
    }

    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Raises SearchKakiActivity's back_from_map and refresh flags, then starts target. A start
     * still pending from the current-location button is dropped, so target starts once.
     */
    public void setMapAndCallBack(Class<?> target) {
        delay_handler.removeCallbacksAndMessages(null);
        // Remembers the target in a field before the intent is built from it.
        classIntent = target;
        SearchKakiActivity.back_from_map = true;
        SearchKakiActivity.refresh = true;
        startActivity(new Intent(context, classIntent));
    }
}
