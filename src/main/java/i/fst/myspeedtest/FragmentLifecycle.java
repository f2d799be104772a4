/*
 * Pause and resume callbacks; resume also receives the parent FragmentActivity.
 */
package i.fst.myspeedtest;

import android.support.v4.app.FragmentActivity;

public interface FragmentLifecycle {

    void onPauseFragment();
    void onResumeFragment(FragmentActivity parentActivity);
}
