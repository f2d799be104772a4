package i.fst.myspeedtest.utils;

import android.content.Context;
import android.os.Handler;

public class LocationAddress {
  private static final String TAG = "LocationAddress";

  public static void getAddressFromLocation(final double latitude, final double longitude,
      final Context context, final Handler handler) {
    Thread thread = new Thread() {
      @Override
      public void run() {
      }
    };
    thread.start();
  }
}
