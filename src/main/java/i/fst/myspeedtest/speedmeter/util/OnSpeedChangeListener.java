package i.fst.myspeedtest.speedmeter.util;

import android.content.Context;

/**
 * Called back when the current speed changes.
 */
public interface OnSpeedChangeListener {

    /**
     * Called with the caller's Context and two flags on each speed change.
     */
    public void onSpeedChange(Context speedContext, boolean isMbps, boolean justOk);
}
