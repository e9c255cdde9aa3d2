/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by any registry
 * here): the service base class that the push SDK calls with a new token or a message. Here the
 * caller (a test, playing the SDK's part) calls onNewToken and onMessageReceived itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
