/*
 * Reads and writes the app's settings and last test results in the default SharedPreferences, with
 * one static getter and setter per AppConstants key. Every setter uses commit(), which writes to
 * disk synchronously on the calling thread before returning. Speeds and the unit are stored as
 * strings, the interval and language as ints, and two flags as booleans. Each getter falls back to
 * a fixed default when its key has never been written.
 */
package i.fst.myspeedtest.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceManager {
  /**
   * Stores the ping text as given; nothing here parses or checks it.
   */
  public static void setPingSpeed(String speed, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putString(AppConstants.PING_KEY, speed);
    e.commit();
  }

  public static String getPingSpeed(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Returns an empty string until a ping value has been stored.
    String value = p.getString(AppConstants.PING_KEY, "");
    return value;
  }

  public static void setDownloadSpeed(String speed, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putString(AppConstants.DOWNLOAD_KEY, speed);
    e.commit();
  }

  public static String getDownloadSpeed(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Same empty default as ping, so a stored empty string and a missing value look alike to
    // callers.
    String value = p.getString(AppConstants.DOWNLOAD_KEY, "");
    return value;
  }

  public static void setUploadSpeed(String speed, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putString(AppConstants.UPLOAD_KEY, speed);
    e.commit();
  }

  public static String getUploadSpeed(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    String value = p.getString(AppConstants.UPLOAD_KEY, "");
    return value;
  }

  /**
   * Any string is accepted and is returned unchanged by getSpeedUnit.
   */
  public static void setSpeedUnit(String unit, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putString(AppConstants.UNIT_KEY, unit);
    e.commit();
  }

  public static String getSpeedUnit(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Falls back to "Mbps" when no unit is stored, which is also the state right after
    // getClearData.
    String value = p.getString(AppConstants.UNIT_KEY, "Mbps");
    return value;
  }

  /**
   * Removes only the unit key, so the next getSpeedUnit returns "Mbps"; speeds, interval, flags
   * and language are kept.
   */
  public static void getClearData(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.remove(AppConstants.UNIT_KEY);
    e.commit();
  }

  public static void setIsIntervalActive(boolean bActive, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putBoolean(AppConstants.ACTIVE_KEY, bActive);
    e.commit();
  }

  public static boolean getIsIntervalActive(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to true, so interval mode reads as active before anything is saved.
    boolean value = p.getBoolean(AppConstants.ACTIVE_KEY, true);
    return value;
  }

  public static void setInterval(int interval, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putInt(AppConstants.INTERVAL_KEY, interval);
    e.commit();
  }

  public static int getInterval(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to 30 when no interval has been saved; setInterval stores any int as given,
    // including zero or negatives.
    int value = p.getInt(AppConstants.INTERVAL_KEY, 30);
    return value;
  }

  public static void setIsDialogOpen(boolean bOpen, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putBoolean(AppConstants.DIALOG_KEY, bOpen);
    e.commit();
  }

  public static boolean getIsDialogOpen(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to true, so the dialog flag reads as open until false is saved.
    boolean value = p.getBoolean(AppConstants.DIALOG_KEY, true);
    return value;
  }

  public static int getSelectedLang(Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    // Language index defaults to 0 when none has been chosen.
    int value = p.getInt(AppConstants.LANG_KEY, 0);
    return value;
  }

  /**
   * isSelected is stored as the int language index that getSelectedLang reads back.
   */
  public static void setSelectedLang(int isSelected, Context context) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor e = p.edit();
    e.putInt(AppConstants.LANG_KEY, isSelected);
    e.commit();
  }
}
