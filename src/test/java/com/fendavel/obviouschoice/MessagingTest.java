/*
 * Checks the Firebase messaging service in two ways: an incoming message must leave three lines
 * under the FCM Service log tag, and a new device token must reach the server for the registered
 * user. Each test starts the service through Robolectric and calls its callback directly.
 */
package com.fendavel.obviouschoice;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.fendavel.obviouschoice.Classes.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class MessagingTest extends AppTestBase {

    @Test
    public void receivedMessageIsLogged() {
        Bundle message = new Bundle();
        message.putString("from", "sender-1");
        message.putString("series", "Hand hygiene");
        // gcm.n.e set to 1 makes RemoteMessage treat this as a notification with gcm.n.body as its
        // body, and from and the gcm keys stay out of the data map, which is why the payload line
        // lists only series.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "A new question is waiting");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FCM Service");
        assertEquals("From: sender-1", logs.get(0).msg);
        assertEquals("Message Payload: {series=Hand hygiene}", logs.get(1).msg);
        assertEquals("Notification Message Body: A new question is waiting", logs.get(2).msg);
    }

    @Test
    public void newTokenIsStoredForTheRegisteredUser() {
        register("HARBOUR-2026");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("some-token");
        // The upload finishes asynchronously, hence the wait; the server keys device tokens by
        // org_user_id.
        waitFor(() -> "some-token".equals(server.deviceTokens.get(11)));
    }
}
