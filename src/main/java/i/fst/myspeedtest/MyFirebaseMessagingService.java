/*
 * Turns each incoming cloud message into a system notification that opens WelcomeActivity when
 * tapped. onMessageReceived builds a pending intent for that activity and puts the message's
 * notification body under a fixed title with the default sound. It then posts the notification
 * through NotificationManager.
 */
package i.fst.myspeedtest;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    ActivityManager activityManager;
    Intent newIntent = null;
    public static String PACKAGE_NAME = null;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP removes activities above an existing WelcomeActivity, so a tap returns to it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //create notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Speed Test Plus")
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());


    }
}
