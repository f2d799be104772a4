// Stand-in for the support library's FragmentActivity: the framework's Activity hosts the fragments.
package android.support.v4.app;

import android.app.Activity;

/**
 * Has no getSupportFragmentManager, unlike the library's FragmentActivity.
 */
public class FragmentActivity extends Activity {
}
