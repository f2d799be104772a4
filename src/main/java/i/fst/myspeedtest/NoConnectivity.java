/*
 * Shows a no-connection screen whose retry button starts WelcomeActivity and closes this screen,
 * handing control back to the welcome flow.
 */
package i.fst.myspeedtest;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NoConnectivity extends AppCompatActivity {
    Typeface font;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connectivity);

        TextView no = (TextView) findViewById(R.id.no);
        TextView message = (TextView) findViewById(R.id.message);

        Button retry = (Button) findViewById(R.id.retry);
        no.setTypeface(font);


        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NoConnectivity.this, WelcomeActivity.class);
                startActivity(intent);
                // Finishing takes this screen off the back stack, so pressing Back on the welcome
                // screen cannot return here.
                NoConnectivity.this.finish();

            }
        });
    }
}
