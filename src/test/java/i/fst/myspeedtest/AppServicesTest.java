/*
 * Each test drives one app helper through its public calls and checks an effect that can be
 * observed. The checks cover broadcasts counted by a receiver, an intent captured from an
 * activity, colours resolved from a theme, alpha values seen by a view, a handler message, or a
 * returned map. ServerRule supplies a local server for each test. Asynchronous work is waited for
 * by running the main looper.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import i.fst.myspeedtest.utils.LocationAddress;
import stubserver.Device;

/** CustomLogs, themes, ViewBlinking, LocationAddress and ExternalIP. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    @Rule
    public ServerRule server = new ServerRule(1024 * 1024);

    /**
     * The application context, shared by tests that need no activity.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logKeepsItsEntriesAndSendsThemByEmail() {
        // A one-element array lets the anonymous receiver count into a captured variable.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("LogUpdate"));
        CustomLogs logs = new CustomLogs();
        logs.addLogEntry(context, "Download 8.0 Mbps");
        logs.addLogEntry(context, "Upload 2.0 Mbps");
        // Local broadcasts are delivered through the main looper, so the looper is idled before
        // counting; each entry added must send one broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, updates[0]);
        assertEquals(2, logs.getLog(context).size());
        // Entries come back oldest first, each as a map with its message under Log.
        assertEquals("Upload 2.0 Mbps", logs.getLog(context).get(1).get("Log"));

        // NoConnectivity only provides a real activity from which the email intent can be started.
        Activity activity = Robolectric.buildActivity(NoConnectivity.class).setup().get();
        logs.sendLogEmail(activity);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body has one line per entry, a timestamp and then the message, and every line ends
        // with a newline.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Download 8.0 Mbps\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Upload 2.0 Mbps\n"));

        logs.clearLog(context);
        assertEquals(0, logs.getLog(context).size());
    }

    @Test
    public void mainActivityAppliesTheStoredTheme() {
        GetAttributes attributes = new GetAttributes();
        MainActivity light = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFF2196F3, attributes.getColorByAttributeId(light, R.attr.speedSpotMain));

        // changeTheme saves the choice under the key Theme in the Theme preferences.
        attributes.changeTheme(light, "Dark");
        assertEquals("Dark", light.getSharedPreferences("Theme", Context.MODE_PRIVATE).getString("Theme", ""));
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFF64B5F6, attributes.getColorByAttributeId(dark, R.attr.speedSpotMain));

        attributes.changeTheme(dark, "Black");
        MainActivity black = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFF42A5F5, attributes.getColorByAttributeId(black, R.attr.speedSpotMain));
        assertEquals(0x00000000, attributes.getColorByAttributeId(black, R.attr.speedSpotFullyTransparent));
        // the gauge's value is drawn in the theme's text colour, not black on black
        final int[] valueColor = {0};
        // The canvas subclass records the paint of the last drawText, and Speedometer calls
        // drawText only for its value label.
        black.speedometer.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                valueColor[0] = paint.getColor();
            }
        });
        assertEquals(Color.WHITE, valueColor[0]);
    }

    @Test
    public void viewBlinksAfterItsDelay() throws Exception {
        // Starts at 1 and keeps the lowest alpha set, so it shows the dip even after the view has
        // returned to full opacity.
        final float[] lowest = {1};
        final View view = new View(context) {
            @Override
            public void setAlpha(float alpha) {
                lowest[0] = Math.min(lowest[0], alpha);
                super.setAlpha(alpha);
            }
        };
        new ViewBlinking().viewBlinkOccupacityWithDelay(view, 100);
        // Passes once the view has dipped to 0.5 and come back to 1.
        Device.runMainThreadUntil(() -> lowest[0] == 0.5f && view.getAlpha() == 1f, 5);

        assertEquals(0.5f, lowest[0], 0);
        assertEquals(1f, view.getAlpha(), 0);
    }

    @Test
    public void addressLookupAnswersTheHandler() throws Exception {
        final Message[] answer = new Message[1];
        // A handler on the main looper receives the answer on the thread that the wait below runs.
        LocationAddress.getAddressFromLocation(52.52, 13.405, context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handleMessage returns.
                answer[0] = Message.obtain(message);
            }
        });
        Device.runMainThreadUntil(() -> answer[0] != null, 5);

        assertEquals(1, answer[0].what);
        assertTrue(answer[0].getData().containsKey("address"));
    }

    @Test
    public void externalIpAsksTheAppsEndpoint() {
        // The answer is the loopback address, because the request is answered locally.
        HashMap<String, Object> ip = new ExternalIP(context).startExternalIP();
        assertEquals("127.0.0.1", ip.get("ExternalIP"));

        // Cancelling before the start makes startExternalIP return null, the case MainActivity
        // skips with its null check.
        ExternalIP cancelled = new ExternalIP(context);
        cancelled.cancel();
        assertNull(cancelled.startExternalIP());
    }
}
