// Stand-in for the phone around the app under Robolectric: a clock that runs with real time
// (Robolectric's SystemClock stands still until it is advanced, so the app's timed loops would
// never end), a Wi-Fi connection, and a main thread that keeps handling its messages.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Device {
    private final Thread clock;
    private volatile boolean running = true;

    /** Starts the running clock; stop() stops it. */
    public Device() {
        clock = new Thread(() -> {
            long last = System.nanoTime();
            while (running) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        clock.join();
    }

    public static void connectWifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("\"" + ssid + "\"");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** Lets the main thread handle its messages until the condition holds or the seconds have passed. */
    public static void runMainThreadUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
