/*
 * Starts the smaller screens and widgets and checks what they show or launch: the demo
 * speedometer, the no-connection screen and its retry button, a Firebase push message turned into
 * a notification, and the SpeedMeter needle angle and drawn text. Robolectric shadows record
 * started activities and posted notifications so the tests can read them back.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import i.fst.myspeedtest.utils.SpeedMeter;

/** Demo, NoConnectivity, the push notification and SpeedMeter. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void demoMovesItsSpeedometerTo52point6() {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();

        // Setup alone, with no clicks, leaves the speedometer at 52.6.
        assertEquals(52.6f, demo.speed.getSpeed(), 0.001);
    }

    @Test
    public void noConnectivityShowsItsMessageAndRetryOpensWelcome() {
        NoConnectivity screen = Robolectric.buildActivity(NoConnectivity.class).setup().get();
        assertEquals("No Internet Connection", ((TextView) screen.findViewById(R.id.no)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.message)).getText().length() > 0);

        screen.findViewById(R.id.retry).performClick();

        // Retry both starts WelcomeActivity and finishes this screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushMessagePostsANotificationThatOpensWelcome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The action and the notification-body extra match the intent Firebase delivers for a
        // message, so startCommand runs the service's message handling.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.body", "Your weekly speed report is ready");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Speed Test Plus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your weekly speed report is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

        // Sending the content intent must open WelcomeActivity, read from the application's record
        // of started activities.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void speedMeterSetsItsNeedleByRangeAndDrawsValueAndUnit() throws Exception {
        SpeedMeter meter = new SpeedMeter(RuntimeEnvironment.getApplication());
        // The angle is private, so reflection reads it after each call.
        Field angle = SpeedMeter.class.getDeclaredField("angle_of_deviation");
        angle.setAccessible(true);

        // The needle moves in bands: 512 with "0.5" gives 30°, 2048 gives 75°, 7680 gives 135° and
        // 15360 gives 165°.
        meter.calculateAngleOfDeviation(512, "0.5");
        assertEquals(30f, angle.getFloat(meter), 0.001);
        meter.calculateAngleOfDeviation(2048, "2");
        assertEquals(75f, angle.getFloat(meter), 0.001);
        meter.calculateAngleOfDeviation(7680, "7.5");
        assertEquals(135f, angle.getFloat(meter), 0.001);
        // 30000 is past the last band and pins the needle at 180°.
        meter.calculateAngleOfDeviation(30000, "30");
        assertEquals(180f, angle.getFloat(meter), 0.001);
        meter.calculateAngleOfDeviation(15360, "15.00");
        assertEquals(165f, angle.getFloat(meter), 0.001);

        final List<String> texts = new ArrayList<>();
        // This Canvas subclass collects every drawText string instead of drawing it, so only the
        // text and its order are checked.
        meter.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // The last value, "15.00", is drawn as " 15" and the unit as "  MBPS", each with its
        // leading spaces.
        assertEquals("[ 15,   MBPS]", texts.toString());
    }
}
