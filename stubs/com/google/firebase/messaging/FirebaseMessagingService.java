/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging
 * client), for which no client usable with support-library code is served. A small replacement
 * written for the app's push service (com.global.MyFirebaseMessagingService overrides
 * onMessageReceived and onNewToken). No network: a push is handed to the service as an Intent
 * whose extras are the message (see RemoteMessage(Bundle)), or by calling onMessageReceived.
 * It is not the original library.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the device gets a new push token. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
