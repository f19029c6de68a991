// Stand-in for a Play services map camera move (the stand-in map does not move its camera).
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
