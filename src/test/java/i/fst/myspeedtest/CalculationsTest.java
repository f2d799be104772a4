/*
 * Checks the app's pure calculations and two drawables under Robolectric. It covers histogram bins
 * built from cumulative byte samples, speed and ping colours, distance between coordinates,
 * path-separator stripping, the ease-in-out curve, the circle ring layout and animation, and the
 * pixels a histogram view draws. The shared byte and time samples are built for each test instance
 * and only the histogram test reads them. Drawn pixels are compared with the colours ColorForSpeed
 * returns, so the drawing test holds only while both classes agree.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Interpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import i.fst.myspeedtest.animation.interpolator.Ease;
import stubserver.Device;

@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {

    /** Samples every 100 ms over 10 s: 1 MiB/s (8 Mbps) for the first 5 s, then 2 MiB/s (16 Mbps). */
    private final List<Long> bytes = new ArrayList<>(), times = new ArrayList<>();

    {
        // The first sample is 0 bytes, so each later entry is the running total sent before that
        // 100 ms tick.
        long total = 0;
        for (int i = 0; i <= 100; i++) {
            // Times start at 5 s, not 0, so the histogram code has to work from differences rather
            // than absolute times; the last of the 101 samples is at 15 s.
            times.add(5_000_000_000L + i * 100_000_000L);
            bytes.add(total);
            // 104857 bytes per 100 ms is about 1 MiB/s, which is 8 Mbps at 2^20 bits per Mbps. The
            // increment added on the last pass is never stored, so bytes.get(100) is 50 × 104857 +
            // 50 × 209714 = 15728550.
            total += i < 50 ? 104857 : 2 * 104857;
        }
    }

    /**
     * With 20 bins over 10 s each bin spans 0.5 s. Bins 2 and 8 (1–1.5 s and 4–4.5 s) lie in the
     * slow half and bins 11 and 18 in the fast half; bins 9 and 10, next to the change, are left
     * unchecked.
     */
    private void assertTwoSpeeds(List<Double> histogram) {
        assertEquals(20, histogram.size());
        assertEquals(8.0, histogram.get(2), 0.1);
        assertEquals(8.0, histogram.get(8), 0.1);
        assertEquals(16.0, histogram.get(11), 0.1);
        assertEquals(16.0, histogram.get(18), 0.1);
    }

    @Test
    public void histogramsFollowTheSpeedOverTheTest() {
        GenerateHistogramValues histogram = new GenerateHistogramValues();
        // time segmentation (time ahead of data), data segmentation, and the bytes method
        assertTwoSpeeds(histogram.histogramValuesFromSpeedTest(bytes, times, 50L, 100L, 10_000_000_000L, 20));
        assertTwoSpeeds(histogram.histogramValuesFromSpeedTest(bytes, times, 100L, 100L, 10_000_000_000L, 20));
        // A zero in the fourth argument is expected to give an empty list rather than bins.
        assertEquals(0, histogram.histogramValuesFromSpeedTest(bytes, times, 100L, 0L, 10_000_000_000L, 20).size());
        // Binning by bytes divides the 15728550-byte total, so the slow half's 5242850 bytes fill
        // the first third, about 6.7 of the 20 bins. Bin 3 falls there and bin 16 in the fast
        // part.
        List<Double> byBytes = histogram.histogramValuesFromSpeedTestMethodBytes(bytes, times, 50L, 100L, bytes.get(100), 20);
        assertEquals(20, byBytes.size());
        assertEquals(8.0, byBytes.get(3), 0.1);
        assertEquals(16.0, byBytes.get(16), 0.1);
    }

    @Test
    public void colorsGoFromRedToGreenWithSpeedAndPing() {
        ColorForSpeed colors = new ColorForSpeed();
        int green = Color.rgb(121, 190, 41), red = Color.rgb(190, 46, 41);
        // Upload colours are red at 0.5 and green at 3; between them the green channel climbs
        // through 1, 1.2 and 2 while blue stays at 41.
        assertEquals(green, colors.uploadColor(3));
        assertEquals(red, colors.uploadColor(0.5f));
        assertEquals(Color.rgb(200, 62, 41), colors.uploadColor(1f));
        assertEquals(Color.rgb(208, 76, 41), colors.uploadColor(1.2f));
        assertEquals(Color.rgb(208, 162, 41), colors.uploadColor(2f));
        // The download scale is four times the upload scale: 8 Mbps down gets the same colour as 2
        // Mbps up.
        assertEquals(colors.uploadColor(2f), colors.downloadColor(8f));
        // Ping runs the other way: 20 ms is green, 100 a lighter green and 200 red.
        assertEquals(green, colors.pingColor(20));
        assertEquals(Color.rgb(155, 210, 41), colors.pingColor(100));
        assertEquals(red, colors.pingColor(200));
    }

    @Test
    public void distanceCleanStringAndEase() {
        Distance distance = new Distance();
        // These two points are about 878 km apart, and the test allows 2 km either way.
        assertEquals(878, distance.distanceInKM(52.52, 13.405, 48.8566, 2.3522), 2);
        assertEquals(1000 * distance.distanceInKM(52.52, 13.405, 48.8566, 2.3522), distance.distanceInM(52.52, 13.405, 48.8566, 2.3522), 0.001);
        // Identical points must give exactly zero, with no tolerance.
        assertEquals(0, distance.distanceInKM(1, 1, 1, 1), 0);

        assertEquals("HomeWiFi5G", new CleanString().stringWithoutPathSeperators("Home/WiFi/5G"));
        // Null passes through as null rather than raising.
        assertNull(new CleanString().stringWithoutPathSeperators(null));

        Interpolator ease = Ease.inOut();
        assertEquals(0f, ease.getInterpolation(0f), 0.001);
        assertEquals(0.5f, ease.getInterpolation(0.5f), 0.001);
        assertEquals(1f, ease.getInterpolation(1f), 0.001);
        // The quarter and three-quarter points show the curve starts slowly and ends slowly,
        // beyond the fixed ends and midpoint.
        assertTrue(ease.getInterpolation(0.25f) < 0.2f);
        assertTrue(ease.getInterpolation(0.75f) > 0.8f);
    }

    @Test
    public void circlesAreLaidOutOnARingThatTurns() throws Exception {
        ChromeFloatingCirclesDrawable circles = (ChromeFloatingCirclesDrawable) new ChromeFloatingCirclesDrawable.Builder(RuntimeEnvironment.getApplication())
                .colors(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}).build();
        circles.setBounds(0, 0, 200, 100);

        // each circle sits at the top of the centred square, the container turns it to its place on the ring
        assertEquals(4, circles.getChildCount());
        // The 100×100 square centred in the 200×100 bounds gives 100 × π / 3.6 / 4 ≈ 21.8,
        // truncated to 21, so each circle's bounds are (79, 0, 121, 42).
        int radius = (int) (100 * Math.PI / 3.6f / 4);
        for (int i = 0; i < 4; i++) {
            // All four children share the same bounds, because placing them around the ring is
            // left to the container's rotation.
            assertEquals(new Rect(100 - radius, 0, 100 + radius, 2 * radius), circles.getChildAt(i).getBounds());
        }

        circles.start();
        assertTrue(circles.isRunning());
        // A Device lets the clock run so the animation can advance; the wait has a limit of 2.
        Device device = new Device();
        Device.runMainThreadUntil(() -> circles.angle > 0, 2);
        device.stop();
        assertTrue(circles.angle > 0);
        circles.stop();
        assertFalse(circles.isRunning());
    }

    /**
     * NATIVE graphics mode makes Robolectric really rasterise into the bitmap, so getPixel returns
     * drawn colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void histogramDrawsItsBarsToScale() {
        ArrayList<Double> values = new ArrayList<>(Arrays.asList(2.0, 8.0, 0.0, 4.0));
        DrawHistogram histogram = new DrawHistogram(RuntimeEnvironment.getApplication(), values, null, null, null, false, "Download", 255);
        // Moving the start time back by one whole animation duration makes the single draw below
        // show the bars at full height.
        histogram.startTime -= histogram.animationDuration;
        histogram.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        histogram.layout(0, 0, 400, 200);
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        histogram.draw(new Canvas(bitmap));

        // bars 400 / 7 * 1.5 = 85 px wide, 105 px apart, 190 px at most
        int bottom = 195 - 2;
        ColorForSpeed colors = new ColorForSpeed();
        // The 8 Mbps bar is the tallest and reaches 190 px, up to y 5, so it is coloured both 2 px
        // above the base and at y 10. Sampling 40 px into each bar stays clear of its edges.
        assertEquals(colors.downloadColor(8f), bitmap.getPixel(105 + 40, bottom));
        assertEquals(colors.downloadColor(8f), bitmap.getPixel(105 + 40, 10));
        assertEquals(colors.downloadColor(2f), bitmap.getPixel(40, bottom));
        // The 2 Mbps bar is a quarter of the maximum, 190 / 4 = 47 px, so its top is near y 148: 3
        // px below it is coloured and 3 px above it is transparent.
        assertEquals(colors.downloadColor(2f), bitmap.getPixel(40, 195 - 190 / 4 + 3));
        assertEquals(0, Color.alpha(bitmap.getPixel(40, 195 - 190 / 4 - 3)));
        // The zero bar at 210 px draws nothing, not even at its base.
        assertEquals(0, Color.alpha(bitmap.getPixel(210 + 40, bottom)));
        // The 4 Mbps bar is half height, 95 px, topping out at y 100, and takes the colour of its
        // own value.
        assertEquals(colors.downloadColor(4f), bitmap.getPixel(315 + 40, 195 - 190 / 2 + 3));
    }
}
