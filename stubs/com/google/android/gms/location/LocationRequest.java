// Stand-in for Play services' LocationRequest: the interval that FusedLocationProviderClient hands
// to the platform LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    // The platform LocationManager takes no fastest interval.
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    // Every request listens on the GPS provider, the platform's high-accuracy one.
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * Package-private here, unlike Play services, where getInterval is public.
     */
    long getInterval() {
        return interval;
    }
}
