// Stand-in for Google Play services' LocationRequest: a plain value holding the interval and priority asked for.
package com.google.android.gms.location;

import android.text.format.DateUtils;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = DateUtils.HOUR_IN_MILLIS;
    private long fastestInterval = interval;
    /**
     * Defaults to high accuracy here; the real LocationRequest defaults to balanced power
     * accuracy.
     */
    private int priority = PRIORITY_HIGH_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
