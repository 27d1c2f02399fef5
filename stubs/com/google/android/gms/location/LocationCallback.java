// Stand-in for Play services' LocationCallback: what FusedLocationProviderClient hands fixes to.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
