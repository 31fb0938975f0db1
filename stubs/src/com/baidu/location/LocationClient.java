// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves. Its
// positioning service is not rebuilt: fixes come from the platform LocationManager (GPS, and the
// network provider), the address, province and city from android.location.Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager manager;
    private final Geocoder geocoder;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener platformListener = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            for (String provider : providers()) {
                // A scan span of 0 here asks the platform for continuous updates with no minimum
                // interval, unlike the Baidu SDK, where a span under 1000 ms gives a single fix.
                manager.requestLocationUpdates(provider, option.scanSpan, 0, platformListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            fail();
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(platformListener);
    }

    /**
     * Delivers the newest fix the providers already have, if any.
     */
    public void requestLocation() {
        if (!started) {
            return;
        }
        try {
            Location newest = null;
            for (String provider : providers()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                deliver(newest);
            }
        } catch (SecurityException e) {
            fail();
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private void deliver(Location location) {
        BDLocation result = new BDLocation();
        // Coordinates pass on as the platform gives them, without the conversion to the set
        // coordinate type that the Baidu SDK applies.
        result.latitude = location.getLatitude();
        result.longitude = location.getLongitude();
        result.radius = location.getAccuracy();
        result.satelliteNumber = location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
        result.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        if (option.needAddress) {
            try {
                List<Address> addresses = geocoder.getFromLocation(result.latitude, result.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    result.province = address.getAdminArea();
                    result.city = address.getLocality();
                    result.addrStr = address.getAddressLine(0);
                }
            } catch (IOException e) {
                // no geocoder: the fix comes without its address
            }
        }
        notifyListeners(result);
    }

    /**
     * Without the location permission no fix can be had.
     */
    private void fail() {
        BDLocation result = new BDLocation();
        result.locType = BDLocation.TypeCriteriaException;
        notifyListeners(result);
    }

    private void notifyListeners(BDLocation result) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(result);
        }
    }
}
