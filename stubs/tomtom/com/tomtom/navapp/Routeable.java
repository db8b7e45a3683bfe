// Stand-in for the TomTom NavApp client library (com.tomtom.navapp), which talks to a navigation
// app on the device and is served by no registry reachable here. Only the members the app calls.
package com.tomtom.navapp;

import java.util.List;

public interface Routeable {
    double getLatitude();

    double getLongitude();

    interface Listener {
        void onRoutable(Routeable routeable);
    }

    interface ListListener {
        void onRoutable(List<Routeable> routeables);
    }
}
