/*
 * Wraps android.util.Log at five levels, writing each message only while AppConstants.isLogEnable
 * is true.
 */
package i.fst.myspeedtest.utils;

import android.util.Log;

public class AppLog {

  /**
   * The flag is read on every call, so changing it takes effect from the next log line.
   */
  public static void logError(String tag, String message) {
    if (AppConstants.isLogEnable) Log.e(tag, message);
  }

  public static void logInfo(String tag, String message) {
    if (AppConstants.isLogEnable) Log.i(tag, message);
  }

  public static void logDebug(String tag, String message) {
    if (AppConstants.isLogEnable) Log.d(tag, message);
  }

  public static void logWarning(String tag, String message) {
    if (AppConstants.isLogEnable) Log.w(tag, message);
  }

  public static void logVerbose(String tag, String message) {
    if (AppConstants.isLogEnable) Log.v(tag, message);
  }
}
