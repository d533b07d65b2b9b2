package com.dorravio.mobile.location;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dorravio.mobile.R;

/**
 * Service that reads the device location from the GPS provider (falling back
 * to the network provider) and registers listeners for further location
 * updates. If GPS is disabled, the user is asked to enable it in the settings.
 */
public class GPSTracker extends Service implements LocationListener {

    //flag for whether the GPS provider is enabled
    boolean isGPSenabled = false;
    //flag for network provider status
    boolean isNetworkEnabled = false;
    //latitude
    double latitude;
    //longitude
    double longitude;
    //passed as the minimum distance (meters) between updates
    private static final long DISTANCE_TIME_INTERVAL = 1000 * 1;
    //passed as the minimum time (ms) between updates
    private static final long DISTANCE_CHANGES = 1;
    LocationManager locationManager;
    //Location variable that is return finally that contains info such as coordinates
    Location location;
    //Location listener used for non-gps location listeners
    LocationListener listenerCoarse;
    //Location listener for gps-based location updators
    LocationListener listenerFine;
    /**
     * The service is built with new, not started by the system, so every system call goes through
     * this context.
     */
    private final Context appContext;

    //creates constructor for setting up the context
    //the context provides the location manager
    public GPSTracker(Context context) {
        this.appContext = context;
        // Building the tracker already requests updates and may show the dialog, so the context
        // must be able to host a dialog.
        getLocation();
    }

    //Creats function to return Location object
    public Location getLocation() {
        //checks permission for inter net
        ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.INTERNET);
        //checks permission of fine location
        ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        //checks for coarse location
        ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        //Creates instance for location manager for this service 
        locationManager = (LocationManager) this.appContext
                .getSystemService(LOCATION_SERVICE);

        // getting GPS status
        isGPSenabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        //criteria for the high accuracy (GPS) provider
        Criteria fineCriteria = new Criteria();
        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        fineCriteria.setAltitudeRequired(false);
        fineCriteria.setBearingRequired(false);
        fineCriteria.setSpeedRequired(true);
        fineCriteria.setCostAllowed(true);
        //criteria for the lower accuracy provider
        //for non-gps sources
        Criteria coarseCriteria = new Criteria();
        coarseCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        //sets allowed power consumed by the location manager
        fineCriteria.setPowerRequirement(Criteria.POWER_HIGH);
        coarseCriteria.setPowerRequirement(Criteria.POWER_LOW);
        // if GPS Not enabled
        if (!isGPSenabled) {

            System.out.println("gps is disabled");
            //show alert for informing the user that the GPS is disabled and 
            //guide to settings for enabling
            showAlertDialog();

            //no location is returned
            return null;

        }
        // if GPS Enabled get lat/long using GPS Services
        else if (isGPSenabled) {

            System.out.println("getting cordinates from GPS");
            if (isGPSenabled) {
                // Cleared so that a fix from an earlier call is never returned.
                location = null;
                // Arguments are minimum time then minimum distance, so this asks for updates every
                // 1 ms at most but only after 1000 m of movement. The first update sent to this
                // ends its requests.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, DISTANCE_CHANGES,
                        DISTANCE_TIME_INTERVAL, this);
                //sets location object to the last known location of the
                //best provider for the coarse criteria
                location = locationManager
                        .getLastKnownLocation(locationManager.getBestProvider(
                                coarseCriteria, true));
                // Only the calls inside this block are guarded. A null best provider or a refused
                // request here is printed and skipped, and the last known fix above is still
                // returned.
                try {
                    //checks if either of the listeners have not be created and
                    //calls an local function to create both the listeners
                    if (listenerFine == null || listenerCoarse == null) {
                        // The listeners are created once and reused by later calls.
                        createLocationListeners();
                    }
                    //requests for updated Coarse Location Update
                    if (listenerCoarse != null) {
                        locationManager.requestLocationUpdates(
                                locationManager
                                        .getBestProvider(coarseCriteria, true),
                                1000, 1, listenerCoarse);
                    }
                    //requests for updated Fine Location Update(Using GPS)
                    if (listenerFine != null) {
                        locationManager.requestLocationUpdates(
                                locationManager
                                        .getBestProvider(fineCriteria, true),
                                1000, 1, listenerFine);
                    }
                } catch (Exception e) {
                    e.printStackTrace();//executes if any error encountered
                }
                //if location is found
                if (location != null) {
                    System.out.println(" from gps long "
                            + location.getLongitude());
                    System.out.println("from gps lat " + location.getLatitude());
                } else {
                    //location not found by using GPS Service 
                    //searchs using network information
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            DISTANCE_CHANGES, DISTANCE_TIME_INTERVAL,
                            this);
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        System.out.println(" from network long "
                                + location.getLongitude());
                        System.out.println("from network lat "
                                + location.getLatitude());
                    }

                }
            }

        }
        // This is a last known fix read at call time, not a fresh one. The latitude and longitude
        // fields are never filled.
        return location;

    }

    /**
     * Called from getLocation when GPS is off, so it can run during construction.
     */
    public void showAlertDialog() {
        //asks for settings using dailog interface by 
        //creating an dialog object
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.appContext);

        alertDialog.setTitle("Warning!!");
        alertDialog.setIcon(ContextCompat
                .getDrawable(appContext, R.drawable.ic_danger));
        alertDialog.setCancelable(true);

        alertDialog.setMessage("GPS Is Disabled. Go To Location Settings To Enable GPS.");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The settings screen opens from the caller's context. Nothing here rechecks GPS
                // afterwards.
                GPSTracker.this.appContext.startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * locationManager is set by getLocation, which the constructor runs first.
     */
    public boolean gpsChecker() {
        ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.INTERNET);
        ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // If the setting cannot be read, the mode stays LOCATION_MODE_OFF, so the result is
                // false.
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure
                            .getInt(appContext.getContentResolver(),
                                    Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();

                }
                // Only high accuracy mode counts. Battery saving and sensors-only modes give false
                // even though GPS is enabled.
                return (locationMode != Settings.Secure.LOCATION_MODE_OFF)
                        && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            } else {
                String locationProviders = Settings.Secure.getString(
                        appContext.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Before KitKat, any allowed provider counts, not only GPS.
                return !TextUtils.isEmpty(locationProviders);
            }

        } else {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the tracker is used as a plain object.
        return null;
    }

    /**
     * Fixes from the GPS and network requests made with this are dropped here; the first one ends
     * both requests, which only keep the last known fix fresh.
     */
    @Override
    public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Neither listener stores the fixes it receives. They only decide when to stop listening.
     */
    private void createLocationListeners() {
        // Each listener unregisters itself once its accuracy condition is met.
        listenerFine = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fine listener stops at the first fix whose reported accuracy radius is under
                // 500 m. Fixes without accuracy never stop it.
                if (location.getAccuracy() < 500 && location.hasAccuracy()) {
                    // Without either location permission, the listener stays registered.
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    locationManager.removeUpdates(listenerFine);
                }
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }
        };
        listenerCoarse = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The coarse listener stops at the first fix with accuracy under 500 m, the
                // same test as the fine listener.
                if (location.getAccuracy() < 500 && location.hasAccuracy()) {
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    locationManager.removeUpdates(listenerCoarse);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }

        };
    }

}
