package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import stubserver.Device;

@RunWith(RobolectricTestRunner.class)
public class RecordsPageTest {
    @Rule
    public ServerRule server = new ServerRule(1024 * 1024);

    MainActivity main;

    /**
     * The values are pasted in unescaped, so they must hold no quotes. Dates use the "yyyy-MM-dd
     * HH:mm:ss" form the app reads.
     */
    private static String record(String userid, LocalDateTime date, String download, String upload, String location) {
        return "{\"userid\":\"" + userid + "\",\"download\":\"" + download + "\",\"upload\":\"" + upload + "\",\"ping\":\"20 ms\",\"location\":\""
                + location + "\",\"created_date\":\"" + date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\"}";
    }

    /**
     * The kept answer has no records for today. The week holds two complete records. The month
     * holds one without an upload and one complete.
     */
    private static final String KEPT_ANSWER = "{\"status\":\"200\",\"today_data\":[],"
            + "\"week_data\":[" + record("7", LocalDateTime.of(2026, 12, 8, 9, 0), "10.0 Mbps", "2.0 Mbps", "Kiel") + ","
            + record("7", LocalDateTime.of(2026, 12, 9, 9, 0), "20.0 Mbps", "4.0 Mbps", "Bonn") + "],"
            + "\"month_data\":[" + record("7", LocalDateTime.of(2026, 12, 1, 9, 0), "30.0 Mbps", "", "Ulm") + ","
            + record("7", LocalDateTime.of(2026, 12, 2, 9, 0), "40.0 Mbps", "8.0 Mbps", "Jena") + "]}";

    /** Opens MainActivity's Records tab as a user would, for user 7 and the given kept answer. */
    private SpeedTestRecords openRecords(String hitValue, String keptAnswer) throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With hit_value "" or "1" the page asks the server. With "0" it shows the kept
        // SpeedResponse only.
        main.getSharedPreferences("speed", Context.MODE_PRIVATE).edit().putString("user_id", "7")
                .putString("hit_value", hitValue).putString("SpeedResponse", keptAnswer).commit();
        main.tabRecords.performClick();
        // the page's view is made, and the answer not yet handled
        while (main.getFragmentManager().findFragmentById(R.id.records_page) == null) {
            // Tasks run one at a time, so the loop stops as soon as the fragment exists.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return (SpeedTestRecords) main.getFragmentManager().findFragmentById(R.id.records_page);
    }

    private void waitForAnswer(SpeedTestRecords page) throws InterruptedException {
        // The progress bar is hidden once the answer is handled; the wait is at most 20.
        Device.runMainThreadUntil(() -> page.mProgressBar.getVisibility() == View.GONE, 20);
    }

    private String row(SpeedTestRecords page, int index) {
        View row = page.recyclerView.getChildAt(index);
        return ((TextView) row.findViewById(R.id.location)).getText() + " " + ((TextView) row.findViewById(R.id.values)).getText();
    }

    @Test
    public void recordsTabShowsTodaysRecordsFromTheApiAndKeepsThem() throws Exception {
        // midday, so that minutes before it are today at any hour
        LocalDateTime now = LocalDate.now().atTime(12, 0);
        // Only the 50 and 10 minute records are today's complete records of user 7. Blank speeds,
        // the other user and the one from 2 days ago are left out. Their download average is (10.0
        // + 20.5) / 2 = 15.25, shown as 15.3, and the upload average is 1.5. With the week's
        // Hamburg record added, the averages become 80.5 / 3 = 26.8 and 8 / 3 = 2.7.
        server.writeRecords("[" + record("7", now.minusMinutes(50), "10.0 Mbps", "1.0 Mbps", "Berlin") + ","
                + record("7", now.minusMinutes(20), "", "3.0 Mbps", "Berlin") + ","
                + record("7", now.minusMinutes(15), "40.0 Mbps", "", "Berlin") + ","
                + record("7", now.minusMinutes(10), "20.5 Mbps", "2.0 Mbps", "Potsdam") + ","
                + record("8", now.minusMinutes(5), "99.0 Mbps", "9.0 Mbps", "Elsewhere") + ","
                + record("7", now.minusDays(2), "50.0 Mbps", "5.0 Mbps", "Hamburg") + "]");

        SpeedTestRecords page = openRecords("", "");
        // the page waits for the answer with its circles, its labels glowing
        assertTrue(main.tabRecords.isSelected());
        assertEquals(View.VISIBLE, page.mProgressBar.getVisibility());
        assertTrue(page.mProgressBar.getIndeterminateDrawable() instanceof ChromeFloatingCirclesDrawable);
        waitForAnswer(page);
        // The label's shadow radius keeps changing between 2 and 16; at most 1 is waited for a
        // change.
        float glow = page.choice.getShadowRadius();
        Device.runMainThreadUntil(() -> page.choice.getShadowRadius() != glow, 1);
        assertNotEquals(glow, page.choice.getShadowRadius(), 0.01);
        assertTrue(page.choice.getShadowRadius() >= 2 && page.choice.getShadowRadius() <= 16);

        // today's two complete records of user 7, newest first, and their averages
        assertEquals(15.3f, page.downloadProgress.progress, 0.001);
        assertEquals(1.5f, page.uploadProgress.progress, 0.001);
        assertEquals(2f, page.records.progress, 0.001);
        assertEquals(2, page.recyclerView.getChildCount());
        assertTrue(row(page, 0), row(page, 0).startsWith("Potsdam Ping 20 ms   Download 20.5 Mbps   Upload 2.0 Mbps"));
        assertTrue(row(page, 1), row(page, 1).startsWith("Berlin"));

        // straight after the online load, the dialog shows the week: today's two and the one from 2 days ago
        page.choice.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.c2)).setChecked(true);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(3, page.recyclerView.getChildCount());
        assertTrue(row(page, 2), row(page, 2).startsWith("Hamburg"));
        assertEquals(26.8f, page.downloadProgress.progress, 0.001);
        assertEquals(2.7f, page.uploadProgress.progress, 0.001);
        assertEquals(3f, page.records.progress, 0.001);

        // the answer is kept, and shown from there when the page opens again
        String kept = main.getSharedPreferences("speed", Context.MODE_PRIVATE).getString("SpeedResponse", "");
        // After an online load, hit_value is set to "0", so the next opening reads the kept
        // answer.
        assertEquals("0", main.getSharedPreferences("speed", Context.MODE_PRIVATE).getString("hit_value", ""));
        // With the server stopped, the rows can only come from the kept answer.
        server.server.stop();
        SpeedTestRecords again = openRecords("0", kept);
        assertEquals(2, again.recyclerView.getChildCount());
        assertEquals(15.3f, again.downloadProgress.progress, 0.001);
    }

    @Test
    public void periodDialogShowsTheKeptWeekAndMonth() throws Exception {
        SpeedTestRecords page = openRecords("0", KEPT_ANSWER);
        // An empty today list gives this toast, no rows and zero averages.
        assertEquals("No Data Found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recyclerView.getChildCount());
        assertEquals(0f, page.downloadProgress.progress, 0);
        assertEquals(0f, page.uploadProgress.progress, 0);

        page.choice.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.c2)).setChecked(true);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("THIS WEEK", page.choice.getText().toString());
        assertEquals(2, page.recyclerView.getChildCount());
        assertTrue(row(page, 0).startsWith("Bonn"));
        // The week's averages: (10 + 20) / 2 = 15 and (2 + 4) / 2 = 3.
        assertEquals(15f, page.downloadProgress.progress, 0.001);
        assertEquals(3f, page.uploadProgress.progress, 0.001);

        // the record without an upload is left out, each time the month is chosen
        for (int time = 0; time < 2; time++) {
            page.choice.performClick();
            dialog = ShadowDialog.getLatestDialog();
            ((RadioButton) dialog.findViewById(R.id.c3)).setChecked(true);
            dialog.findViewById(R.id.ok).performClick();
            assertTrue(!dialog.isShowing());
            assertEquals("THIS MONTH", page.choice.getText().toString());
            // Only Jena is left. Choosing the month again gives the same single row and does not
            // add to it.
            assertEquals(1, page.recyclerView.getChildCount());
            assertEquals(1f, page.records.progress, 0.001);
            assertEquals(40f, page.downloadProgress.progress, 0.001);
        }
    }

    @Test
    public void periodDialogShowsTheLoadedWeekWhenTodayHasNoRecords() throws Exception {
        // Both records fall before today, so only the week shows them; the averages are 20 and 2.
        LocalDateTime yesterday = LocalDate.now().minusDays(1).atTime(12, 0);
        server.writeRecords("[" + record("7", yesterday.minusDays(1), "10.0 Mbps", "1.0 Mbps", "Kiel") + ","
                + record("7", yesterday, "30.0 Mbps", "3.0 Mbps", "Bonn") + "]");
        SpeedTestRecords page = openRecords("", "");
        waitForAnswer(page);
        assertEquals(0, page.recyclerView.getChildCount());

        page.choice.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.c2)).setChecked(true);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(2, page.recyclerView.getChildCount());
        assertTrue(row(page, 0), row(page, 0).startsWith("Bonn"));
        assertTrue(row(page, 1), row(page, 1).startsWith("Kiel"));
        assertEquals(20f, page.downloadProgress.progress, 0.001);
        assertEquals(2f, page.uploadProgress.progress, 0.001);
        assertEquals(2f, page.records.progress, 0.001);
    }

    @Test
    public void todayWithOnlyBlankRecordsShowsZeroAverages() throws Exception {
        // The record has a blank download, so today has no complete record.
        server.writeRecords("[" + record("7", LocalDateTime.now().minusMinutes(5), "", "3.0 Mbps", "Berlin") + "]");
        SpeedTestRecords page = openRecords("", "");
        waitForAnswer(page);

        // With no complete records, the count and averages show 0.
        assertEquals(0, page.recyclerView.getChildCount());
        assertEquals(0f, page.records.progress, 0);
        assertEquals(0f, page.downloadProgress.progress, 0);
        assertEquals(0f, page.uploadProgress.progress, 0);
    }

    @Test
    public void serverErrorAndUnreachableServerShowTheirMessages() throws Exception {
        // the records file is empty: the server answers with an error
        SpeedTestRecords page = openRecords("", "");
        waitForAnswer(page);
        assertEquals("Server Side Error!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recyclerView.getChildCount());

        // no server: the kept week is shown
        server.server.stop();
        // With hit_value "1" the page asks the stopped server, shows the error, then falls back to
        // the kept week: 2 rows averaging 15.
        page = openRecords("1", KEPT_ANSWER);
        waitForAnswer(page);
        assertEquals("Communication Error!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, page.recyclerView.getChildCount());
        assertEquals(15f, page.downloadProgress.progress, 0.001);
    }
}
