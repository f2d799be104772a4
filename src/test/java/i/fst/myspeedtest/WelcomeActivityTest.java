/*
 * Runs WelcomeActivity under Robolectric through setup and checks where it sends the user:
 * MainActivity when a network is active, NoConnectivity when none is, finishing itself either way.
 */
package i.fst.myspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void opensMainActivityWhenConnected() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // getNextStartedActivity gives the oldest intent recorded from startActivity; it is null,
        // and this line throws, if nothing was started.
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The app's uid must have been stored under "UID"; the default 0 makes a missing entry
        // fail.
        assertEquals(welcome.getApplicationInfo().uid, welcome.getSharedPreferences("SpeedSpotApplicationInfos", Context.MODE_PRIVATE).getInt("UID", 0));
    }

    @Test
    public void opensNoConnectivityWhenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network forces the offline path; the first test keeps Robolectric's
        // default network, which reports as connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertEquals(NoConnectivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
