/*
 * Holds the app's user-facing English text as public static fields, grouped by feature: WiFi state
 * and prompts, usage periods, security types, signal quality words, priority and booster prompts,
 * schedule validation, location entry and AM/PM. None is final, so any code can replace a value at
 * run time and readers then see the new text.
 */
package i.fst.myspeedtest.utils;

public class LanguageDB {

  /**
   * Messages for WiFi being off or having no connection, a prompt to switch WiFi on, then two
   * connection states.
   */
  public static String strWiFiDisable = "WiFi is disable";
  public static String strNoNetworkConnection = "No Network Connection.";
  public static String strWiFiEnablePrompt = "Do you want to switch on the WiFi?";
  public static String strConnected = "Connected";
  public static String strAuthenticating = "Authenticating";
  /**
   * Labels for usage totals over three periods: month, week and today.
   */
  public static String strMonthlyUsage = "Monthly Usage";
  public static String strWeeklyUsage = "Weekly Usage";
  public static String strTodayUsage = "Today's Usage";
  public static String strSpeedCheckCompleted = "";
  public static String strTestingPing = "";
  /**
   * Shown when no sdcard is available for the upload speed check.
   */
  public static String strSDRequirement = "Please insert sdcard to check uploading speed.";

  // Wifi security strings.
  public static String strOpen = "Open";
  public static String strWPAPSK = "WPA PSK";
  public static String strWPA2PSK = "WPA2 PSK";
  public static String strWPAWPA2PSK = "WPA/WPA2 PSK";
  public static String strWEP = "WEP";

  /**
   * Six signal quality words; each is a separate field, and nothing in this class orders them.
   */
  public static String strStrong = "Strong";
  public static String strAverage = "Average";
  public static String strGood = "Good";
  public static String strExcellent = "Excellent";
  public static String strPoor = "Poor";
  public static String strWeak = "Weak";

  /**
   * Confirmations for deleting an entry and for replacing a priority that already exists, plus
   * labels for the two WiFi modes.
   */
  public static String strDeletePrompt = "Do you want to delete?";
  public static String strSavePrompt = "This priority is already exists. Do you want to replace it?";
  public static String strAutoBooster = "Auto Booster";
  public static String strPriorityWiFi = "Priority WiFi";
  public static String strHotspotComingSoon = "Coming Soon.";

  // Schedule for wifi.
  public static String strEnterScheduleName = "Please enter Schedule's name.";
  /**
   * Validation messages for a schedule: missing on or off time, identical times, no repeat days,
   * invalid or duplicate name.
   */
  public static String strEnterOnTime = "Please enter the switch on time.";
  public static String strEnterOffTime = "Please enter the switch off time.";
  public static String strEnterDifferentOnOffTime = "Please change either the switch on time or switch off time.";
  public static String strSelectRepeatDays = "Please select repeat Schedule.";
  public static String strEnterValidScheduleName = "Please enter valid schedule's name.";
  public static String strScheduleNameExists = "Schedule name already exists.";
  /**
   * Result texts for the open network search: one found, or none found with an offer to retry.
   */
  public static String strOpenNetAvailable = "Open WiFi network is available";
  public static String strSearchOpenNet = "Open Net not found. Search again?";

  // Location dropdown dailog.
  public static String strEnterValidLocation = "Please enter valid Location.";
  public static String strEnterLocation = "Please enter your location";
  /**
   * Explain when a location cannot be set: the Priority WiFi list must hold at least one entry,
   * and Auto Booster mode is excluded.
   */
  public static String strSavePriorityWiFi = "To set Location you must have at least 1 WiFi in Priority WiFi list. ";
  public static String strAutoBoosterAddLocation = "Location cannot be added in Auto Booster mode. Please switch to Priority WiFi to use this feature.";

  //AM/PM String.
  public static String strAM = "AM";
  public static String strPM = "PM";
}
