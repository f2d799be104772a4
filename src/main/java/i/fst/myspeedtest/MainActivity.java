/*
 * Hosts the speed-test and records tabs, and runs a full speed test when Start is pressed. The
 * test runs on a new thread. It first collects network details into a map. The download test takes
 * that map, and the upload test takes the download result. The final map is then passed to the UI
 * thread, which shows the speeds, stores them, logs them and re-enables Start. Maps that arrive on
 * the local broadcast action go through the same showResults, so the gauge, texts and histograms
 * can update before the test ends.
 */
package i.fst.myspeedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import i.fst.myspeedtest.speedmeter.Speedometer;
import i.fst.myspeedtest.utils.SharedPreferenceManager;

public class MainActivity extends AppCompatActivity {

    Speedometer speedometer;
    TextView tabSpeedTest, tabRecords, downloadText, uploadText;
    FrameLayout downloadHistogram, uploadHistogram;
    View speedTestPage, recordsPage;
    Button start;

    /**
     * Each broadcast carries a serialised HashMap under the Data extra, shown like a final result.
     */
    private BroadcastReceiver speedTestUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResults((HashMap<String, Object>) intent.getSerializableExtra("Data"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views resolve its
        // attributes.
        new GetAttributes().setTheme(this, "Light");
        setContentView(R.layout.activity_main);

        tabSpeedTest = (TextView) findViewById(R.id.tab_speed_test);
        tabRecords = (TextView) findViewById(R.id.tab_records);
        speedTestPage = findViewById(R.id.speed_test_page);
        recordsPage = findViewById(R.id.records_page);
        speedometer = (Speedometer) findViewById(R.id.speedometer);
        downloadText = (TextView) findViewById(R.id.download);
        uploadText = (TextView) findViewById(R.id.upload);
        downloadHistogram = (FrameLayout) findViewById(R.id.download_histogram);
        uploadHistogram = (FrameLayout) findViewById(R.id.upload_histogram);
        start = (Button) findViewById(R.id.start);

        tabSpeedTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage("1");
            }
        });
        tabRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage("2");
            }
        });
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling Start before the thread begins blocks a second concurrent test; only
                // finishSpeedTest enables it again.
                start.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runSpeedTest();
                    }
                }).start();
            }
        });

        // Pairs with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(speedTestUpdateReceiver, new IntentFilter("SpeedSpotSpeedTestUpdate"));
        getValue("1");
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(speedTestUpdateReceiver);
        super.onDestroy();
    }

    // Called by a page when it is on screen: "1" the speed test, "2" the records
    public void getValue(String page) {
        // Any key other than "1" or "2" leaves both tabs unselected.
        tabSpeedTest.setSelected(page.equals("1"));
        tabRecords.setSelected(page.equals("2"));
    }

    /**
     * Shows only the chosen page. The records page gets a new SpeedTestRecords fragment on every
     * visit, and for it this method does not call getValue; only the speed-test case updates the
     * tabs here.
     */
    private void showPage(String page) {
        speedTestPage.setVisibility(page.equals("1") ? View.VISIBLE : View.GONE);
        recordsPage.setVisibility(page.equals("2") ? View.VISIBLE : View.GONE);
        if (page.equals("2")) {
            getFragmentManager().beginTransaction().replace(R.id.records_page, new SpeedTestRecords()).commit();
        } else {
            getValue(page);
        }
    }

    /**
     * Runs on the thread started by Start, and each step blocks. The method touches no views
     * itself; its last step posts the result to the UI thread.
     */
    private void runSpeedTest() {
        NetworkInformation networkInformation = new NetworkInformation(this);
        HashMap<String, Object> map = new HashMap<>();
        if (networkInformation.connectionIsCellular()) {
            map.putAll(networkInformation.getCellularDataLimitsInByte(this));
        }
        // The uid stored by WelcomeActivity, or 0 if none was stored.
        int uid = getSharedPreferences("SpeedSpotApplicationInfos", Context.MODE_PRIVATE).getInt("UID", 0);
        if (TrafficStats.getUidTxBytes(uid) == TrafficStats.UNSUPPORTED) {
            // no traffic counters here: read the bytes written by the upload streams instead
            map.put("UploadReadoutMethod", "FieldWritten");
        }
        // A null answer adds nothing, and the tests still run.
        HashMap<String, Object> externalIP = new ExternalIP(this).startExternalIP();
        if (externalIP != null) {
            map.putAll(externalIP);
        }

        // The upload test receives the download result, not the original map.
        HashMap<String, Object> results = new DownloadSpeed(this, getString(R.string.download_url), getString(R.string.download_file), true).startDownloadTest(map);
        try {
            HashMap<String, Object> uploadResults = new UploadSpeed(this, getString(R.string.upload_url), true).startUploadTest(results);
            // If the upload test returns null or its URL is malformed, only the download result is
            // shown and stored, and the upload speed becomes an empty string.
            if (uploadResults != null) {
                results = uploadResults;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        final HashMap<String, Object> finalResults = results;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishSpeedTest(finalResults);
            }
        });
    }

    private void finishSpeedTest(HashMap<String, Object> results) {
        showResults(results);
        // Stored as text with two decimals, e.g. 8.456 becomes "8.46"; a missing speed becomes "".
        String download = speedText(results.get("Download"));
        String upload = speedText(results.get("Upload"));
        SharedPreferenceManager.setDownloadSpeed(download, this);
        SharedPreferenceManager.setUploadSpeed(upload, this);

        NetworkInformation networkInformation = new NetworkInformation(this);
        networkInformation.addNetworkTestResults(networkInformation.getCurrentSSID(), false);
        new CustomLogs().addLogEntry(this, "Speed test finished: download " + download + " Mbps, upload " + upload + " Mbps");
        start.setEnabled(true);
    }

    /**
     * Each part updates only when its key is present, so a partial map leaves the other values on
     * screen. The gauge shows the upload speed once there is one, and the download speed until
     * then; e.g. a map holding only Download 20 moves the needle to 20.
     */
    private void showResults(HashMap<String, Object> results) {
        Object download = results.get("Download");
        Object upload = results.get("Upload");
        if (download != null) {
            downloadText.setText("Download: " + speedText(download) + " Mbps");
        }
        if (upload != null) {
            uploadText.setText("Upload: " + speedText(upload) + " Mbps");
        }
        if (upload != null || download != null) {
            speedometer.speedTo(((Number) (upload != null ? upload : download)).floatValue());
        }
        showHistogram(downloadHistogram, results.get("DownloadHistogram"), "Download");
        showHistogram(uploadHistogram, results.get("UploadHistogram"), "Upload");
    }

    /**
     * A missing histogram leaves the previous chart in place; otherwise the old chart is removed
     * first, so each slot holds one chart.
     */
    private void showHistogram(FrameLayout place, Object histogram, String colorScheme) {
        if (histogram != null) {
            place.removeAllViews();
            place.addView(new DrawHistogram(this, (ArrayList<Double>) histogram, null, null, null, false, colorScheme, 255));
        }
    }

    private String speedText(Object speed) {
        // Accepts any Number from the result maps, and the US locale keeps a dot as the decimal
        // separator on every device locale.
        return speed == null ? "" : String.format(Locale.US, "%.2f", ((Number) speed).doubleValue());
    }
}
