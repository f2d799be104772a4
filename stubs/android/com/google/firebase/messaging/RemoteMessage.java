// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message whose notification body
// is carried under "gcm.notification.body".
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Notification getNotification() {
        // Never null here, unlike the library's, which is null without a notification payload.
        return new Notification(data.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
