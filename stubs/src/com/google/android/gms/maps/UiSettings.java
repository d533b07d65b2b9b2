// Stand-in for Google Play services' map UiSettings: keeps which map controls and gestures are enabled.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These are write-only here; the real UiSettings also has is...Enabled getters to read them
     * back.
     */
    private boolean zoomGestures = true, tiltGestures = true, scrollGestures = true;
    private boolean myLocationButton = true, mapToolbar = true, indoorLevelPicker = true;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }
}
