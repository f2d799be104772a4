/*
 * Runs the app end to end against a local stub server. The server is set as the HTTP proxy and a
 * Wi-Fi connection is faked. Then each screen is built from the intent the screen before it
 * started. Screens are captured by drawing the decor view into a bitmap, which needs native
 * graphics mode. Asynchronous work finishes by running the main thread until a condition holds.
 * The records file given to the server uses dates relative to now.
 */
package i.fst.myspeedtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import stubserver.Device;
import stubserver.StubServer;

/**
 * Starts the app as a user would: launches WelcomeActivity under Robolectric, with the stub server
 * standing in for the app's hosts, presses Start, then opens the records. Each screen reached is
 * saved as a PNG under target/screens and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0, 4 * 1024 * 1024, recordsFile());
        server.start();
        // The standard http proxy properties route the app's plain HTTP requests to the stub
        // without changing its URLs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Device device = new Device();
        // Set up before WelcomeActivity is built, because its onCreate checks for a connection.
        Device.connectWifi("SpeedSpot-WiFi");

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // the signed-in user whose records the records page asks for
        welcome.getSharedPreferences("speed", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
        // The next screen comes from the started intent, so the run still works when
        // WelcomeActivity opens NoConnectivity instead.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("WelcomeActivity opened " + next.getComponent().getShortClassName());
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(screen, next).setup().get();
        save(main, "1-start");

        if (main instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) main;
            // performClick runs the listener at once: Start is disabled and the test thread
            // starts. The main thread is then run until finishSpeedTest has enabled Start again.
            mainActivity.start.performClick();
            Device.runMainThreadUntil(() -> mainActivity.start.isEnabled(), 120);
            // let the histograms finish growing
            long shown = System.currentTimeMillis();
            // The condition turns true only after 2.5 seconds, so this keeps the main thread
            // running for that long.
            Device.runMainThreadUntil(() -> System.currentTimeMillis() - shown > 2500, 3);
            save(main, "2-speed-test-done");

            // Checking for null first covers the time before the fragment's layout is in place.
            // The wait ends when the progress view is GONE, which is taken as the records having
            // loaded.
            mainActivity.tabRecords.performClick();
            Device.runMainThreadUntil(() -> mainActivity.findViewById(R.id.google_progress) != null
                    && mainActivity.findViewById(R.id.google_progress).getVisibility() == View.GONE, 30);
            save(main, "3-records");
        }
        device.stop();
        server.stop();
    }

    /**
     * Four records for user 1, of different ages, one of them with an empty download. The dates
     * use the created_date pattern.
     */
    private static File recordsFile() throws IOException {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String records = "[" + record(now.minusMinutes(30).format(format), "24.5 Mbps", "6.1 Mbps", "Berlin")
                + "," + record(now.minusMinutes(5).format(format), "31.2 Mbps", "7.9 Mbps", "Berlin")
                + "," + record(now.minusMinutes(1).format(format), "", "8.0 Mbps", "Berlin")
                + "," + record(now.minusDays(2).format(format), "12.0 Mbps", "3.0 Mbps", "Hamburg") + "]";
        File file = File.createTempFile("records", ".json");
        Files.write(file.toPath(), records.getBytes("UTF-8"));
        return file;
    }

    /**
     * Builds the JSON by concatenation with unescaped values, so no value may contain a quote or a
     * backslash.
     */
    private static String record(String date, String download, String upload, String location) {
        return "{\"userid\":\"1\",\"download\":\"" + download + "\",\"upload\":\"" + upload + "\",\"ping\":\"18 ms\",\"location\":\""
                + location + "\",\"created_date\":\"" + date + "\"}";
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // setup has already laid out the decor view; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates the folder on first
        // use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(activity.getClass().getSimpleName() + " (" + file + "):" + texts);
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree, so texts on a hidden tab page are left out.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
