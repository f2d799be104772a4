/*
 * speedTo stores the speed and invalidates, and onDraw redraws everything from the current view
 * size. It draws a grey 270-degree track, then a filled arc and a needle that end at the same
 * angle, then the speed with one decimal below the centre. The label colour is the theme's primary
 * text colour, read once in the constructor.
 */
package i.fst.myspeedtest.speedmeter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

// A speed gauge from 0 to 100 Mbps whose needle points at the current speed.
public class Speedometer extends View {
    private float maxSpeed = 100;
    private float speed = 0;
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = new RectF();

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(10 * density);
        needlePaint.setColor(Color.RED);
        needlePaint.setStrokeWidth(3 * density);
        textPaint.setTextSize(20 * density);
        TypedArray textColor = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textPaint.setColor(textColor.getColor(0, Color.BLACK));
        textColor.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void speedTo(float speed) {
        this.speed = speed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A full stroke width is subtracted so the stroke fits, with half of it to spare as
        // margin.
        float radius = Math.min(getWidth(), getHeight()) / 2f - arcPaint.getStrokeWidth();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Speeds above the maximum are clamped; e.g. 25 gives a 67.5-degree sweep and 150 gives
        // the full 270.
        float sweep = 270 * Math.min(speed, maxSpeed) / maxSpeed;
        arcPaint.setColor(Color.LTGRAY);
        // Angles run clockwise from the positive x axis, so 0 Mbps sits at the lower left and the
        // full scale ends at the lower right.
        canvas.drawArc(arcRect, 135, 270, false, arcPaint);
        arcPaint.setColor(Color.rgb(33, 150, 243));
        canvas.drawArc(arcRect, 135, sweep, false, arcPaint);

        // With y growing downward, the cos and sin of the arc's end angle place the tip at 80% of
        // the radius; at speed 0 the angle is 135 degrees and the tip points down and to the left.
        double needleAngle = Math.toRadians(135 + sweep);
        canvas.drawLine(centerX, centerY, centerX + (float) Math.cos(needleAngle) * radius * 0.8f,
                centerY + (float) Math.sin(needleAngle) * radius * 0.8f, needlePaint);

        // The label shows the unclamped speed, e.g. "150.0 Mbps" past the end of the scale.
        canvas.drawText(String.format(Locale.US, "%.1f Mbps", speed), centerX, centerY + radius * 0.6f, textPaint);
    }
}
