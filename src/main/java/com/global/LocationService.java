/*
 * Runs as a started service that listens for location updates and posts each reported position to
 * the backend through PaptapApi.setLocation on a new thread. onStartCommand promotes the service
 * to the foreground on Android O and later. It then calls requestUpdates, guarded by the
 * requesting flag, which registers this object as listener for the GPS and network providers. The
 * service stops itself when it has no permission or no usable provider. onDestroy unregisters the
 * listener and clears the flag, so a later start registers again.
 */
package com.global;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.paptap.pt429723.R;

import devTools.PaptapApi;

/**
 * Sends the signed-up customer's position to the backend (PaptapApi.setLocation) while the
 * business tracks locations. BizBaseActivity.toggleLocationService starts it and stops it.
 */
public class LocationService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "location";
    /**
     * Together with MIN_DISTANCE_M, this is the minimum time and distance passed to
     * requestLocationUpdates: 5 * 60 * 1000 = 300000 ms, and 100 metres.
     */
    private static final long MIN_TIME_MS = 5 * 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private LocationManager locationManager;
    /**
     * True once at least one provider is registered; keeps repeated start commands from
     * registering the listener a second time.
     */
    private boolean requesting = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(1, buildNotification());
        if (!requesting)
            requestUpdates();
        return START_STICKY;
    }

    private void requestUpdates() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null || (!fine && !coarse)) {
            stopSelf();
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // GPS is used only with fine permission, while the network provider is enough with
                // coarse alone. With only coarse granted, the GPS entry is skipped and just the
                // network provider is registered.
                if (locationManager.getAllProviders().contains(provider) && (fine || provider.equals(LocationManager.NETWORK_PROVIDER))) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                    requesting = true;
                    // The last known fix is sent at once, so the backend gets a position before
                    // the first update arrives.
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null)
                        onLocationChanged(last);
                }
            }
        } catch (SecurityException e) {
            Log.e("location", "no location permission", e);
        }
        if (!requesting)
            stopSelf();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The network call runs off the thread that delivers updates. A failure is only logged,
        // and that position is not sent again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PaptapApi.setLocation(location.getLatitude(), location.getLongitude(), LocationService.this);
                } catch (Exception e) {
                    Log.e("location", "sending the position failed", e);
                }
            }
        }).start();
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

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before the foreground notification is shown on Android O and
        // later; it is created again on every start.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .build();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        requesting = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
