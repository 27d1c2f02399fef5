// Stand-in for Play services' fused location, which needs the Play services app and a device:
// the client hands on to the platform LocationManager (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
