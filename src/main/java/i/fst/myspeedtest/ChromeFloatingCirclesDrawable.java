/*
 * Builds one Circle sprite per colour and hands them to the parent container through setChildren.
 * The whole group turns because draw rotates the canvas about the bounds centre before the parent
 * draws. A repeating 1.5-second animator, eased in and out, drives the angle from 0 to 360 and
 * invalidates on each frame. start, stop and isRunning delegate to that animator, so the ring
 * stays still until start is called.
 */
package i.fst.myspeedtest;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import i.fst.myspeedtest.animation.interpolator.Ease;
import i.fst.myspeedtest.animation.sprite.CircleLayoutContainer;
import i.fst.myspeedtest.animation.sprite.Sprite;

// Indeterminate progress drawable: circles in the given colours, laid out on a ring that turns.
public class ChromeFloatingCirclesDrawable extends CircleLayoutContainer implements Animatable {
    /**
     * Current rotation in degrees, written by the update listener and read by draw.
     */
    float angle = 0;
    ValueAnimator turn = ValueAnimator.ofFloat(0, 360);

    public ChromeFloatingCirclesDrawable(int[] colors) {
        Sprite[] circles = new Sprite[colors.length];
        for (int i = 0; i < colors.length; i++) {
            circles[i] = new Circle(colors[i]);
        }
        setChildren(circles);

        turn.setDuration(1500);
        // Each repeat restarts at 0, which looks the same as 360, so the turn shows no jump.
        turn.setRepeatCount(ValueAnimator.INFINITE);
        turn.setInterpolator(Ease.inOut());
        turn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // Restoring to the saved count keeps the rotation off anything drawn on the canvas
        // afterwards.
        int count = canvas.save();
        canvas.rotate(angle, getBounds().centerX(), getBounds().centerY());
        super.draw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public void start() {
        turn.start();
    }

    @Override
    public void stop() {
        // cancel leaves angle at its last value, so a later draw shows the ring where it stopped.
        turn.cancel();
    }

    @Override
    public boolean isRunning() {
        return turn.isRunning();
    }

    static class Circle extends Sprite {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Circle(int color) {
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The radius is half the bounds width, so non-square bounds fit the circle to their
            // width.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
        }
    }

    public static class Builder {
        int[] colors;

        public Builder(Context context) {
        }

        public Builder colors(int[] colors) {
            this.colors = colors;
            return this;
        }

        /**
         * colors must be called first, because the constructor reads colors.length.
         */
        public Drawable build() {
            return new ChromeFloatingCirclesDrawable(colors);
        }
    }
}
