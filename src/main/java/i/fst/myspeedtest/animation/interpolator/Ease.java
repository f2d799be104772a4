/*
 * Builds an ease-in-out interpolator from the cubic Bezier control points (0.42, 0) and (0.58, 1).
 */
package i.fst.myspeedtest.animation.interpolator;

import android.view.animation.Interpolator;

public class Ease {

  public static Interpolator inOut() {
    return PathInterpolatorCompat.create(0.42f, 0.0f, 0.58f, 1.0f);
  }
}
