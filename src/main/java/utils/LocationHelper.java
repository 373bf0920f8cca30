/*
 * Wraps LocationManager and Geocoder for one Context. getLocation takes an already cached fix
 * without starting updates, and getAddress reverse-geocodes a fix to one line of text. Both can
 * return null. Callers must check getLocation's result before passing it on, because getAddress
 * reads the coordinates straight away.
 */
package utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

import logging.Logger;

/**
 * Reads the last known location and looks up its address. The caller holds the location
 * permission.
 */
public class LocationHelper {
    private final Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * The last known location from GPS, else from the network, else null.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // The missing-permission lint check is silenced because the caller holds the permission.
        // Without that permission the lookups below throw SecurityException.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is asked first because its fix is usually more precise. The network fix serves only
        // when GPS has nothing cached.
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The first address line found for the location, or null when none is found or the lookup fails.
     */
    public String getAddress(Location location) {
        try {
            // getFromLocation does network I/O and blocks the calling thread. It asks for at most
            // one result.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            // IOException covers an unavailable geocoding service, and IllegalArgumentException
            // covers out-of-range coordinates. Both are only logged and end in null.
            Logger.tag("LocationHelper").log("address lookup failed: " + e);
        }
        return null;
    }
}
