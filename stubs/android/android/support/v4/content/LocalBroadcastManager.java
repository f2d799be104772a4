// Stand-in for the support library's LocalBroadcastManager: delivers an app's broadcasts to its
// registered receivers whose filter matches, on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter in this stub, whereas the
        // library keeps every filter registered for that receiver.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Returns nothing here, unlike the library, which returns whether any receiver matched;
     * filters are also matched later on the main thread rather than when sending.
     */
    public void sendBroadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<BroadcastReceiver, IntentFilter> current;
                synchronized (LocalBroadcastManager.this) {
                    current = new LinkedHashMap<>(receivers);
                }
                for (Map.Entry<BroadcastReceiver, IntentFilter> entry : current.entrySet()) {
                    if (entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(),
                            intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        entry.getKey().onReceive(context, intent);
                    }
                }
            }
        });
    }
}
