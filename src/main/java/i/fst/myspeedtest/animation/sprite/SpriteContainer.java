/*
 * A sprite that holds an array of child sprites and hands its own draw to drawChild, which
 * subclasses implement to paint those children.
 */
package i.fst.myspeedtest.animation.sprite;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class SpriteContainer extends Sprite {

  /**
   * Starts empty, so getChildCount returns 0 before setChildren; setChildren keeps the array it is
   * passed.
   */
  private Sprite[] sprites = new Sprite[0];

  protected void setChildren(Sprite... sprites) {
    this.sprites = sprites;
  }

  public int getChildCount() {
    return sprites.length;
  }

  public Sprite getChildAt(int index) {
    return sprites[index];
  }

  public abstract void drawChild(Canvas canvas);

  @Override
  public void draw(Canvas canvas) {
    drawChild(canvas);
  }

  /**
   * Returns the largest square centred in the rectangle; e.g. 100x60 at the origin gives radius 30
   * and (20,0)-(80,60). With odd sizes, integer division drops a pixel.
   */
  protected Rect clipSquare(Rect rect) {
    int radius = Math.min(rect.width(), rect.height()) / 2;
    return new Rect(rect.centerX() - radius, rect.centerY() - radius, rect.centerX() + radius, rect.centerY() + radius);
  }
}
