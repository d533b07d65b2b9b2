// Stand-in for Google Play services' fused LocationListener: receives the fixes FusedLocationApi forwards.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
