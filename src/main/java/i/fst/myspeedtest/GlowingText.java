/*
 * Pulses a TextView's shadow radius on the main looper. The constructor posts a runnable that runs
 * every 50 ms: it steps the radius by glowSpeed, turns at either bound and applies the result with
 * setShadowLayer. The runnable reposts itself until the activity is finishing. The setters only
 * change fields, and the next frame reads them.
 */
package i.fst.myspeedtest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

// Pulses the glow (shadow radius) of a text view between its minimum and maximum radius.
public class GlowingText {
    private static final long FRAME_MILLIS = 50;

    Activity activity;
    TextView view;
    float minGlowRadius, maxGlowRadius, currentGlowRadius;
    int glowColor;
    int glowSpeed;
    boolean growing = true;
    Handler handler = new Handler(Looper.getMainLooper());

    public GlowingText(Activity activity, Context context, View view, float minGlowRadius, float maxGlowRadius, float startGlowRadius, int color, int glowSpeed) {
        this.activity = activity;
        this.view = (TextView) view;
        this.minGlowRadius = minGlowRadius;
        this.maxGlowRadius = maxGlowRadius;
        this.currentGlowRadius = startGlowRadius;
        this.glowColor = color;
        this.glowSpeed = glowSpeed;
        handler.post(pulse);
    }

    private Runnable pulse = new Runnable() {
        @Override
        public void run() {
            // The direction turns only once a bound is reached or passed, so the radius can
            // overshoot by one step; e.g. min 2, max 10, speed 3, starting at 2, gives 5, 8, 11,
            // 8, 5, 2, 5.
            if (currentGlowRadius >= maxGlowRadius) {
                growing = false;
            } else if (currentGlowRadius <= minGlowRadius) {
                growing = true;
            }
            currentGlowRadius += growing ? glowSpeed : -glowSpeed;
            view.setShadowLayer(currentGlowRadius, 0, 0, glowColor);
            // This check is the only thing that ends the loop; nothing else removes the posted
            // runnable.
            if (!activity.isFinishing()) {
                handler.postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public void setGlowColor(int glowColor) {
        this.glowColor = glowColor;
    }

    /**
     * Takes effect on the next frame; the growing flag is left as it is.
     */
    public void setStartGlowRadius(float startGlowRadius) {
        this.currentGlowRadius = startGlowRadius;
    }

    public void setMaxGlowRadius(float maxGlowRadius) {
        this.maxGlowRadius = maxGlowRadius;
    }

    public void setMinGlowRadius(float minGlowRadius) {
        this.minGlowRadius = minGlowRadius;
    }
}
