/*
 * Launch screen with no layout. It saves the app's uid, then opens MainActivity when
 * SpeedTestSingleTon reports a connection, or NoConnectivity otherwise. It finishes at once, so
 * Back never returns to it.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import i.fst.myspeedtest.utils.SpeedTestSingleTon;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DownloadSpeed, Transfer and SpeedTestBackground read the uid for their TrafficStats readout
        getSharedPreferences("SpeedSpotApplicationInfos", Context.MODE_PRIVATE).edit().putInt("UID", getApplicationInfo().uid).apply();

        if (SpeedTestSingleTon.isInternetConnected(this)) {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(WelcomeActivity.this, NoConnectivity.class));
        }
        finish();
    }
}
