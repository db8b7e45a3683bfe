// Stand-in for the TomTom NavApp client library (com.tomtom.navapp), which talks to a navigation
// app on the device and is served by no registry reachable here. Only the members the app calls.
package com.tomtom.navapp;

public interface GeoCoder {
    void getRouteableFromLocationName(String locationName, int maxResults, Routeable.ListListener listener);
}
