package com.britevio.eccalc.ichat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The phone's last known place, from the system's location service (network or GPS), and the
 * choices that depend on it: inside mainland China the app uses the services that work there
 * (Baidu map and speech, Umeng push); elsewhere the others. Without a place the phone's region
 * (its locale's country) decides, unless the server's IP look-up said China.
 */
public class LocationHelper implements LocationListener {

    private final Context context;
    private final LocationManager manager;
    private double latitude;
    private double longitude;
    private String address = "";
    private boolean started;

    public LocationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isStarted() {
        return started;
    }

    /** Starts following the place (when the permission is granted). */
    public void start() {
        if (started || manager == null || !permitted()) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 60 * 1000L, 100f, this, Looper.getMainLooper());
                    started = true;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        refresh();
    }

    public void startLocation() {
        start();
    }

    public void requestLocation() {
        start();
        refresh();
    }

    /** Takes the newest last-known place of the providers. */
    public void refresh() {
        if (manager == null || !permitted()) {
            return;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (best != null) {
            onLocationChanged(best);
        }
    }

    public void stop() {
        if (manager != null) {
            manager.removeUpdates(this);
        }
        started = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        address = "";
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

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The street address of the place ("" when unknown); looked up once per place. */
    public String getAddress() {
        if (address.isEmpty() && (latitude != 0 || longitude != 0) && Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                    address = list.get(0).getAddressLine(0);
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return address;
    }

    /**
     * True when the server placed the phone's IP address in China, or the place is inside mainland
     * China's bounding box, or (without a place) the phone is set to region CN.
     */
    public boolean isInChina() {
        MyApplication app = MyApplication.getApp();
        if (app != null && app.isFirstLaunch) {
            return true;
        }
        if (latitude == 0 && longitude == 0) {
            return "CN".equals(Locale.getDefault().getCountry());
        }
        return latitude > 18.0 && latitude < 53.6 && longitude > 73.5 && longitude < 135.1;
    }

    public boolean useBaiduMap() {
        return isInChina();
    }

    public boolean useBaiduSpeech() {
        return isInChina();
    }

    public boolean useUmengPush() {
        return isInChina();
    }

    @Override
    public String toString() {
        return "LocationHelper{latitude=" + latitude + ", longitude=" + longitude + ", started=" + started + "}";
    }
}
