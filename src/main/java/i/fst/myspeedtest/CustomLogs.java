package i.fst.myspeedtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CustomLogs {
    public CustomLogs()
    {

    }

    public void addLogEntry(Context context, String entry ) {
        if(context.getResources().getBoolean(R.bool.settingsLogsActive)) {
            HashMap<String, Object> logEntry = new HashMap<>();
            Date date = new Date();
            logEntry.put("TestDateInMillis", System.currentTimeMillis());
            logEntry.put("SimpleTestDate", new SimpleDateFormat("yyyy-MM-dd").format(date));
            logEntry.put("Time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
            logEntry.put("Log",entry);

            //android log
            Log.e("Log",entry);

            sendLogUpdateBroadcast(context);
            }
    }

    /**
     * Clears the log.
     *
     * @param context from the calling activity
     */
    public void clearLog(Context context) {
        if (context != null) {
            context.getSharedPreferences("SpeedSpotLogs", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    public void sendLogEmail(Activity activity) {
    }

    private void sendLogUpdateBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("LogUpdate"));
    }
}
