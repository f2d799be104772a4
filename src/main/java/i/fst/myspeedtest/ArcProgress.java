/*
 * Draws a progress ring: a grey 270-degree track, a coloured arc over it sized by progress against
 * max, and the raw progress value as centred text. setProgress only stores the value and
 * invalidates, and onDraw rebuilds the arc square from the current view size.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    float progress = 0;
    float max = 100;
    Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF arcRect = new RectF();

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One stroke width is taken off the smaller side so that the half of the stroke drawn
        // outside the path stays inside the view; e.g. a 200x300 view at density 1 gives a 194
        // square centred in it.
        float size = Math.min(getWidth(), getHeight()) - arcPaint.getStrokeWidth();
        arcRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);

        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcRect, 135, 270, false, arcPaint);
        arcPaint.setColor(getResources().getColor(R.color.colorPrimary));
        // Progress above max is clamped to the full sweep; e.g. 50 of 100 sweeps 135 degrees from
        // the start at 135.
        canvas.drawArc(arcRect, 135, 270 * Math.min(progress, max) / max, false, arcPaint);

        canvas.drawText(String.valueOf(progress), getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
    }
}
