/*
 * Runs DownloadSpeed, UploadSpeed and UploadSpeedOne end to end against the stub server at 32
 * MiB/s, which is 256 Mbps. Each run goes on a worker thread while the main looper is pumped, so
 * the live speed broadcasts arrive and can be counted; the final maps are checked for speed,
 * histogram and success flag. Upload tests also watch both byte counters for a while after the end
 * to show that nothing keeps sending. Limited runs check that the last byte sample hits the limit
 * exactly.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Device;

/** DownloadSpeed, UploadSpeed and UploadSpeedOne against the stub server at a set rate. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {
    @Rule
    public ServerRule server = new ServerRule(32 * 1024 * 1024);

    Context context = RuntimeEnvironment.getApplication();

    /** Runs the test on a background thread, as MainActivity does, and keeps the speeds broadcast while it runs. */
    private HashMap<String, Object> run(Callable<HashMap<String, Object>> speedTest, final String key, final List<Object> live) throws Exception {
        // A one-element array carries the result out of the lambda. It stays null if the run
        // throws, since the RuntimeException only ends the worker thread.
        final HashMap<String, Object>[] result = new HashMap[1];
        final Thread thread = new Thread(() -> {
            try {
                result[0] = speedTest.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The receiver is registered before the thread starts so that early broadcasts are not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object speed = ((HashMap<String, Object>) intent.getSerializableExtra("Data")).get(key);
                // Broadcasts that arrive after the thread ends, or that lack this key, are not
                // counted.
                if (thread.isAlive() && speed != null) {
                    live.add(speed);
                }
            }
        }, new IntentFilter("SpeedSpotSpeedTestUpdate"));
        thread.start();
        // Pumping the main looper is what delivers the local broadcasts; the wait stops when the
        // worker ends or at a limit of 60.
        Device.runMainThreadUntil(() -> !thread.isAlive(), 60);
        return result[0];
    }

    private void assertNearRate(Object speed) {
        // The measured speed must be within 40% of the set rate either way, about 154 to 358 Mbps
        // here.
        double ratio = ((Number) speed).doubleValue() / server.rateMbps();
        assertTrue("speed " + speed + " against " + server.rateMbps(), ratio > 0.6 && ratio < 1.4);
    }

    @Test
    public void downloadMeasuresTheRate() throws Exception {
        List<Object> live = new ArrayList<>();
        HashMap<String, Object> result = run(() -> new DownloadSpeed(context, "http://download.example/speedtest/", "download.bin", true)
                .startDownloadTest(new HashMap<String, Object>()), "Download", live);

        assertNearRate(result.get("Download"));
        assertEquals(20, ((List<?>) result.get("DownloadHistogram")).size());
        assertEquals(true, result.get("DownloadSuccessful"));
        // At least six live speeds show the readout was updated during the download, not only at
        // its end.
        assertTrue(live.size() > 5);
    }

    @Test
    public void downloadOfAMissingFileOrServerFails() {
        HashMap<String, Object> missingFile = new DownloadSpeed(context, "http://download.example/speedtest/", "missing.bin", false)
                .startDownloadTest(new HashMap<String, Object>());
        // Port 1 on loopback has no listener, so the connection fails; in neither case is
        // DownloadSuccessful set.
        HashMap<String, Object> noServer = new DownloadSpeed(context, "http://127.0.0.1:1/", "download.bin", false)
                .startDownloadTest(new HashMap<String, Object>());

        assertNull(missingFile.get("DownloadSuccessful"));
        assertNull(noServer.get("DownloadSuccessful"));
        // A failed download leaves the progress marker at Download-Running.
        assertEquals("Download-Running", noServer.get("SpeedTestProgress"));
    }

    private HashMap<String, Object> fieldWritten() {
        HashMap<String, Object> map = new HashMap<>();
        // Every upload run here asks for the FieldWritten readout method.
        map.put("UploadReadoutMethod", "FieldWritten");
        return map;
    }

    /** After the test ends, neither the app nor the server sees more upload bytes. */
    private void assertUploadsStopped(SpeedTestBackground background) throws InterruptedException {
        // The first 2 s let the run wind down; the following 1.5 s window must then show no change
        // on either side.
        Thread.sleep(2000);
        long sent = background.getUploadedBytes();
        long received = server.server.uploadedBytes();
        Thread.sleep(1500);
        assertEquals(sent, (long) background.getUploadedBytes());
        assertEquals(received, server.server.uploadedBytes());
    }

    private void assertUploadMeasuresTheRateAndStops(Callable<HashMap<String, Object>> upload, SpeedTestBackground background) throws Exception {
        List<Object> live = new ArrayList<>();
        HashMap<String, Object> result = run(upload, "Upload", live);

        assertNearRate(result.get("Upload"));
        assertEquals(20, ((List<?>) result.get("UploadHistogram")).size());
        assertEquals(true, result.get("UploadSuccessful"));
        assertTrue(live.size() > 5);
        assertUploadsStopped(background);
    }

    @Test
    public void uploadMeasuresTheRateAndStops() throws Exception {
        final UploadSpeed upload = new UploadSpeed(context, "http://upload.example/cdn/upload_cf.php", true);
        // The background uploader is passed in separately so its byte counter can be watched after
        // the run ends.
        assertUploadMeasuresTheRateAndStops(() -> upload.startUploadTest(fieldWritten()), upload.backgroundTest);
    }

    @Test
    public void uploadSpeedOneMeasuresTheRateAndStops() throws Exception {
        final UploadSpeedOne upload = new UploadSpeedOne(context, "http://upload.example/cdn/upload_cf.php", true);
        assertUploadMeasuresTheRateAndStops(() -> upload.startUploadTest(fieldWritten()), upload.background);
    }

    private HashMap<String, Object> limited(int megabytes) {
        HashMap<String, Object> map = fieldWritten();
        // 40 MB is 41943040 bytes, which still fits in an int.
        map.put("UploadLimit", megabytes * 1024 * 1024);
        return map;
    }

    /** A run with a limit samples its data to the end, sends no more than the limit and, given time, measures the rate. */
    private void assertLimitedUploadMeasured(int megabytes, Callable<HashMap<String, Object>> upload, List<Long> byteSamples) throws Exception {
        // Server bytes are read before the run so that only this run's upload is compared with the
        // limit.
        long sent = server.server.uploadedBytes();
        HashMap<String, Object> result = run(upload, "Upload", new ArrayList<>());
        // The pause lets any uploads still in flight reach the server before its count is read.
        Thread.sleep(2000);

        assertEquals(true, result.get("UploadSuccessful"));
        // The last sample must equal the limit exactly, which shows the samples run to the end of
        // the data.
        assertEquals(megabytes * 1024 * 1024, (long) byteSamples.get(byteSamples.size() - 1));
        assertTrue(server.server.uploadedBytes() - sent <= megabytes * 1024 * 1024);
        // 2 MB go into this machine's loopback buffers at once, 40 MB are measured
        if (megabytes == 40) {
            // At 32 MiB/s, 40 MB takes about 1.25 s to send, long enough to time, while 2 MB would
            // take only about 0.06 s.
            assertNearRate(result.get("Upload"));
        }
    }

    /** 2 MB take the small-limit try in tenths, 40 MB the limited run. */
    @Test
    public void uploadWithALimitMeasuresTheRateWithinIt() throws Exception {
        // A fresh uploader is made for each size, so samples from the 2 MB run do not mix into the
        // 40 MB one.
        for (int megabytes : new int[]{2, 40}) {
            UploadSpeed upload = new UploadSpeed(context, "http://upload.example/cdn/upload_cf.php", true);
            assertLimitedUploadMeasured(megabytes, () -> upload.startUploadTest(limited(megabytes)), upload.uploadedBytesSamples);
        }
    }

    @Test
    public void uploadSpeedOneWithALimitMeasuresTheRateWithinIt() throws Exception {
        for (int megabytes : new int[]{2, 40}) {
            UploadSpeedOne upload = new UploadSpeedOne(context, "http://upload.example/cdn/upload_cf.php", true);
            assertLimitedUploadMeasured(megabytes, () -> upload.startUploadTest(limited(megabytes)), upload.byteSamples);
        }
    }
}
