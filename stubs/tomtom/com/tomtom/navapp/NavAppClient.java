// Stand-in for the TomTom NavApp client library (com.tomtom.navapp), which talks to a navigation
// app on the device and is served by no registry reachable here. Only the members the app calls.
// The client answers in-process on the caller's thread: locations come from the platform's
// LocationManager and Geocoder, and it keeps the one active trip itself.
package com.tomtom.navapp;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

/**
 * One Client object serves as the trip manager, location manager and geocoder, and each getter
 * returns that same object. Factory.make ignores the errorCallback argument. Planning a trip
 * replaces the active trip, notifies a copy of the registered trip listeners and then reports
 * PLAN_OK. A missing location permission or a geocoder exception gives a null location or an empty
 * list.
 */
public interface NavAppClient {
    void close();

    TripManager getTripManager();

    LocationManager getLocationManager();

    GeoCoder getGeoCoder();

    Routeable makeRouteable(double latitude, double longitude);

    final class Factory {
        private Factory() {
        }

        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            return new Client(context.getApplicationContext());
        }
    }

    final class Client implements NavAppClient, TripManager, LocationManager, GeoCoder {
        private final Context context;
        private final List<Trip.Listener> tripListeners = new ArrayList<>();
        private Trip activeTrip;

        private Client(Context context) {
            this.context = context;
        }

        public void close() {
            tripListeners.clear();
        }

        public TripManager getTripManager() { return this; }

        public LocationManager getLocationManager() { return this; }

        public GeoCoder getGeoCoder() { return this; }

        public Routeable makeRouteable(final double latitude, final double longitude) {
            return new Routeable() {
                public double getLatitude() { return latitude; }

                public double getLongitude() { return longitude; }
            };
        }

        public void getActiveTrip(Trip.Listener listener) {
            listener.onTripActive(activeTrip);
        }

        public void cancelTrip(Trip trip, Trip.PlanListener listener) {
            if (trip != null && trip == activeTrip) {
                activeTrip = null;
            }
            listener.onTripPlanResult(trip, Trip.PlanResult.PLAN_OK);
        }

        public void planTrip(Routeable destination, Trip.PlanListener listener) {
            activeTrip = new Trip() {
            };
            for (Trip.Listener tripListener : new ArrayList<>(tripListeners)) {
                tripListener.onTripActive(activeTrip);
            }
            listener.onTripPlanResult(activeTrip, Trip.PlanResult.PLAN_OK);
        }

        public void registerTripListener(Trip.Listener listener) {
            tripListeners.add(listener);
        }

        public void getCurrentLocation(Routeable.Listener listener) {
            android.location.Location location = null;
            try {
                android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) {
                location = null;
            }
            listener.onRoutable(location == null ? null : makeRouteable(location.getLatitude(), location.getLongitude()));
        }

        public void getRouteableFromLocationName(String locationName, int maxResults, Routeable.ListListener listener) {
            List<Routeable> result = new ArrayList<>();
            try {
                for (Address address : new Geocoder(context).getFromLocationName(locationName, maxResults)) {
                    result.add(makeRouteable(address.getLatitude(), address.getLongitude()));
                }
            } catch (Exception ex) {
                result.clear();
            }
            listener.onRoutable(result);
        }
    }
}
