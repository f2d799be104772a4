/*
 * Runs a full download and upload from MainActivity's start button against the stub server at 8
 * MiB/s, which is 64 Mbps in the app's units. It then checks the live and final readouts, the
 * histograms, the stored speeds and the network record.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import i.fst.myspeedtest.utils.SharedPreferenceManager;
import stubserver.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ServerRule server = new ServerRule(8 * 1024 * 1024);

    private double speedOf(String text) {
        // Drops every character except digits and dots, so "Download: 63.5 Mbps" reads as 63.5.
        return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
    }

    @Test
    public void startRunsTheSpeedTestAndKeepsItsResults() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.start.performClick();
        final Set<String> live = new HashSet<>();
        // Each main-thread turn records the pair of readouts. The loop ends once the button is
        // enabled again, which marks the end of the run, or at a limit of 60.
        Device.runMainThreadUntil(() -> {
            live.add(main.downloadText.getText() + " " + main.uploadText.getText());
            return main.start.isEnabled();
        }, 60);

        // the screen followed the test, and now shows both speeds and both histograms
        assertTrue(live.toString(), live.size() > 5);
        String download = main.downloadText.getText().toString(), upload = main.uploadText.getText().toString();
        // A quarter of the rate, 16 Mbps, is allowed either way.
        assertEquals(server.rateMbps(), speedOf(download), server.rateMbps() / 4);
        assertEquals(server.rateMbps(), speedOf(upload), server.rateMbps() / 4);
        // The speedometer is left showing the upload speed, the last phase to run.
        assertEquals(speedOf(upload), main.speedometer.getSpeed(), 0.01);
        assertEquals(20, ((DrawHistogram) main.downloadHistogram.getChildAt(0)).histValues.size());
        assertEquals(20, ((DrawHistogram) main.uploadHistogram.getChildAt(0)).histValues.size());

        // the preferences and the network record keep them
        assertEquals(download, "Download: " + SharedPreferenceManager.getDownloadSpeed(main) + " Mbps");
        assertEquals(upload, "Upload: " + SharedPreferenceManager.getUploadSpeed(main) + " Mbps");
        // The network name from ServerRule is recorded with exactly one completed test.
        NetworkInformation networkInformation = new NetworkInformation(main);
        assertTrue(networkInformation.getTestedNetworks().contains(ServerRule.SSID));
        assertEquals(1, networkInformation.numberOfTests(ServerRule.SSID));
        // The upload speed also appears in the log kept under "SpeedSpotLogs".
        assertTrue(main.getSharedPreferences("SpeedSpotLogs", Context.MODE_PRIVATE).getString("Log", "").contains(SharedPreferenceManager.getUploadSpeed(main)));
    }
}
