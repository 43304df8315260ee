/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages are only logged: sender, data
 * payload and notification body. A new device token is sent to the server through the
 * DatabaseHelper singleton.
 */
package com.fendavel.obviouschoice.Classes;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("FCM Service", "From: " + remoteMessage.getFrom());

        Log.d("FCM Service", String.format("Message Payload: %s", remoteMessage.getData()));

        if (remoteMessage.getNotification() != null) {
            Log.d("FCM Service", String.format("Notification Message Body: %s", remoteMessage.getNotification().getBody()));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Depends on the singleton created in the application's onCreate. When no one is logged
        // in, the current authToken is "" and is sent anyway.
        DatabaseHelper.getInstance().registerDeviceToken(token, DatabaseHelper.getInstance().authToken);
    }
}
