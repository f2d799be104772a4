// Stand-in for the appcompat library's AppCompatActivity: a plain framework Activity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
