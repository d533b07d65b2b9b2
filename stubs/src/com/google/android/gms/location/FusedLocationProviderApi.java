// Stand-in for Google Play services' fused location provider: it works on the device's own location,
// registering with android.location.LocationManager (GPS provider, the request's interval, main looper)
// and handing each fix to the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();
    private final Map<LocationListener, GoogleApiClient> clients = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener platform = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only the GPS provider and the request's interval are used; priority and fastest interval
        // are ignored, and fixes always arrive on the main looper, whereas the fused provider
        // mixes sources by priority and delivers on the calling thread's looper.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, platform, Looper.getMainLooper());
        registered.put(listener, platform);
        clients.put(listener, client);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform = registered.remove(listener);
        clients.remove(listener);
        if (platform != null) {
            manager(client).removeUpdates(platform);
        }
    }

    /** Ends every update requested through client; called when the client disconnects. */
    public synchronized void removeAll(GoogleApiClient client) {
        for (Iterator<Map.Entry<LocationListener, GoogleApiClient>> it = clients.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<LocationListener, GoogleApiClient> e = it.next();
            if (e.getValue() == client) {
                it.remove();
                manager(client).removeUpdates(registered.remove(e.getKey()));
            }
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
