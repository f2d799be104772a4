// Stand-in for a phone's running clock: under Robolectric, SystemClock stands still until it is
// advanced; this advances it with real time, so that the app's timed loops end as on a device.
package stubserver;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class DeviceClock {
    private final Thread ticker;
    private volatile boolean running = true;

    public DeviceClock() {
        ticker = new Thread(() -> {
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
        ticker.setDaemon(true);
        ticker.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        ticker.join();
    }
}
