/*
 * Shared constants: a global logging switch read by AppLog, plus the preference keys
 * SharedPreferenceManager uses for its stored values.
 */
package i.fst.myspeedtest.utils;

public class AppConstants {

  /**
   * Not final, so it can be changed at run time to silence AppLog.
   */
  public static boolean isLogEnable = true;

  public static String BROAD_SETTING = "broadcarstSetting";

  public static String BROAD_CAST = "broadcarst";
  public static String ACTIVE_KEY = "active";
  public static String INTERVAL_KEY = "interval";
  public static String UNIT_KEY = "speed";
  public static String DIALOG_KEY = "dialog";
  public static String LANG_KEY = "lang";
  public static String DOWNLOAD_KEY = "download";
  public static String UPLOAD_KEY = "upload";
  public static String PING_KEY = "ping";
}
