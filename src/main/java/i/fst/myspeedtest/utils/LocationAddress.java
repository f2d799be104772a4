/*
 * Turns a latitude and longitude into a readable address on a new background thread. The text goes
 * back through the caller's Handler, so it is handled on that Handler's thread. The caller reads
 * the string under the key "address" from a message whose what is 1. The string is null when no
 * address is found or the lookup throws an IOException.
 */
package i.fst.myspeedtest.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationAddress {
  private static final String TAG = "LocationAddress";

  public static void getAddressFromLocation(final double latitude, final double longitude,
      final Context context, final Handler handler) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String result = null;
        try {
          // Only one match is requested; a null or empty list leaves result null.
          List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
          if (addressList != null && addressList.size() > 0) {
            Address address = addressList.get(0);
            StringBuilder sb = new StringBuilder();
            // getMaxAddressLineIndex is inclusive, hence <=. An address with no lines gives an
            // empty string after trim.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
              sb.append(address.getAddressLine(i)).append("\n");
            }
            result = sb.toString().trim();
          }
        } catch (IOException e) {
          AppLog.logError(TAG, "Unable to connect to the Geocoder: " + e);
        } finally {
          // Runs in the finally block, so the Handler gets a message whether or not the lookup
          // succeeded.
          Message message = Message.obtain(handler, 1);
          Bundle bundle = new Bundle();
          bundle.putString("address", result);
          message.setData(bundle);
          message.sendToTarget();
        }
      }
    };
    thread.start();
  }
}
