// Stand-in for the TomTom NavApp client library (com.tomtom.navapp), which talks to a navigation
// app on the device and is served by no registry reachable here. Only the members the app calls.
package com.tomtom.navapp;

public interface TripManager {
    void getActiveTrip(Trip.Listener listener);

    void cancelTrip(Trip trip, Trip.PlanListener listener);

    void planTrip(Routeable destination, Trip.PlanListener listener);

    void registerTripListener(Trip.Listener listener);
}
