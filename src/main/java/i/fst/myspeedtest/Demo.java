/*
 * Shows the banner layout, finds its Speedometer view and calls speedTo with a fixed 52.6 value
 * when the activity is created.
 */
package i.fst.myspeedtest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import i.fst.myspeedtest.speedmeter.Speedometer;

public class Demo extends AppCompatActivity {

    Speedometer speed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner);

        speed = (Speedometer) findViewById(R.id.speedometer);
        speed.speedTo(52.6f);


    }
}
