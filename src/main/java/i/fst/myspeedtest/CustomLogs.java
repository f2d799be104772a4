package i.fst.myspeedtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CustomLogs {
    public CustomLogs()
    {

    }

    /**
     * Does nothing unless the settingsLogsActive resource is true.
     */
    public void addLogEntry(Context context, String entry ) {
        if(context.getResources().getBoolean(R.bool.settingsLogsActive)) {
            HashMap<String, Object> logEntry = new HashMap<>();
            Date date = new Date();
            logEntry.put("TestDateInMillis", System.currentTimeMillis());
            logEntry.put("SimpleTestDate", new SimpleDateFormat("yyyy-MM-dd").format(date));
            logEntry.put("Time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
            logEntry.put("Log",entry);

            //keep the entry in the log
            ArrayList<HashMap<String, Object>> log = getLog(context);
            log.add(logEntry);
            context.getSharedPreferences("SpeedSpotLogs", Context.MODE_PRIVATE).edit().putString("Log", new Gson().toJson(log)).apply();

            //android log
            Log.e("Log",entry);

            // Sent after the new list is saved, so LogUpdate receivers can read the new entry.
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
            // Clears the whole SpeedSpotLogs file, not just the "Log" key.
            context.getSharedPreferences("SpeedSpotLogs", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Returns an empty list when nothing is stored. Gson reads the numbers back as Double, so
     * TestDateInMillis is not a Long.
     */
    public ArrayList<HashMap<String, Object>> getLog(Context context) {
        String json = context.getSharedPreferences("SpeedSpotLogs", Context.MODE_PRIVATE).getString("Log", null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
    }

    /**
     * Builds one "date time text" line per entry and hands the text to an ACTION_SEND intent typed
     * message/rfc822.
     */
    public void sendLogEmail(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (HashMap<String, Object> logEntry : getLog(activity)) {
            text.append(logEntry.get("SimpleTestDate")).append(" ").append(logEntry.get("Time")).append(" ").append(logEntry.get("Log")).append("\n");
        }
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, "Speed Test Plus log");
        email.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(email);
    }

    private void sendLogUpdateBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("LogUpdate"));
    }
}
