// Stand-in for the TomTom NavApp client library (com.tomtom.navapp), which talks to a navigation
// app on the device and is served by no registry reachable here. Only the members the app calls.
package com.tomtom.navapp;

public interface Trip {
    interface Listener {
        void onTripActive(Trip trip);
    }

    interface PlanListener {
        void onTripPlanResult(Trip trip, PlanResult result);
    }

    enum PlanResult { PLAN_OK }
}
