/*
 * Arranges child sprites around a circle. onBoundsChange gives every child the same bounds,
 * centred horizontally at the top of the clipped rect. drawChild then rotates the canvas by a
 * different angle for each child about the bounds centre.
 */
package i.fst.myspeedtest.animation.sprite;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class CircleLayoutContainer extends SpriteContainer {

  @Override
  public void drawChild(Canvas canvas) {
    for (int i = 0; i < getChildCount(); i++) {
      Sprite sprite = getChildAt(i);
      final int count = canvas.save();
      // Degrees come from integer division, so 12 children step by 30 each and 7 children get
      // truncated angles such as 51 and 102. The save and restore pair keeps rotations from piling
      // up across children.
      canvas.rotate(i * 360 / getChildCount(), getBounds().centerX(), getBounds().centerY());
      sprite.draw(canvas);
      canvas.restoreToCount(count);
    }
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);

    Rect rect = clipSquare(bounds);

    // Width 360 with 12 children gives 360*π/3.6/12 ≈ 26, so each child gets a 52-pixel-tall box.
    int radius = (int) (rect.width() * Math.PI / 3.6f / getChildCount());
    int left = rect.centerX() - radius;
    int right = rect.centerX() + radius;
    for (int i = 0; i < getChildCount(); i++) {
      Sprite sprite = getChildAt(i);
      sprite.setDrawBounds(left, rect.top, right, rect.top + radius * 2);
    }
  }
}
