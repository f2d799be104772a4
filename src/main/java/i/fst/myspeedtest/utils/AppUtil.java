/*
 * Parses text as a double after trimming spaces, and returns 0 when the text is not a number.
 */
package i.fst.myspeedtest.utils;

public class AppUtil {

  public static double convertToDouble(String value) {
    try {
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
