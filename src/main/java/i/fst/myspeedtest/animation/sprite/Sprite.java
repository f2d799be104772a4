/*
 * Base drawable for animation sprites. It reports itself as translucent and ignores alpha and
 * colour filters, so a subclass only has to implement draw.
 */
package i.fst.myspeedtest.animation.sprite;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class Sprite extends Drawable {

  /**
   * Same as setBounds, so onBoundsChange still fires.
   */
  public void setDrawBounds(int left, int top, int right, int bottom) {
    setBounds(left, top, right, bottom);
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
