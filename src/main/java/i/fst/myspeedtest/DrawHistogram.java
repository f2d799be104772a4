/*
 * Custom view that draws a histogram as evenly spaced rounded bars, animating each bar from its
 * previous height to its new height over 2000 ms counted from construction. onDraw first pads the
 * previous values to the current bin count. It then scales each set to its own maximum,
 * interpolates every bar by the elapsed time and requests further frames until the animation ends.
 * Bars can be tinted by speed through ColorForSpeed, zero bins can be shown as full-height
 * translucent hint bands, and an optional horizontal reference line is drawn on top.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

public class DrawHistogram extends View {
    Context context;
    /**
     * Current bin values; must be non-null, since onDraw reads its size.
     */
    ArrayList<Double> histValues;
    /**
     * Values the bars animate from; on each draw this is padded with zeros, or replaced by an
     * all-zero list, so it is at least as long as histValues.
     */
    ArrayList<Double> lastHistValues;

    /**
     * Fraction of the view height left free at both top and bottom; a 400 px view gets a 10 px
     * border on each side, leaving 380 px for bars.
     */
    double borderTopBottom = 0.025;
    long animationDuration = 2000; //in milli seconds
    /**
     * Set in the constructor, so the animation clock starts when the view is created, not at the
     * first draw.
     */
    long startTime;
    long framesPerSecond = 60;

    Double blueLineValue;
    Integer color; //color of the blue line
    GetAttributes getAttributes = new GetAttributes();
    /**
     * Alpha (0-255) applied only to the zero-lane hint bands.
     */
    int alpha = 0;
    boolean markZeroLanes = false;

    String colorScheme;

    public DrawHistogram(Context context, ArrayList<Double> histogramValues, ArrayList<Double> lastHistogramValues, Double blueLineValue, Integer color, boolean markZeroLanes, String colorScheme, int alpha) {
        super(context);
        this.context = context;
        this.histValues = histogramValues;
        this.lastHistValues = lastHistogramValues;
        this.blueLineValue = blueLineValue;
        this.startTime = System.currentTimeMillis();
        this.color = color;
        this.markZeroLanes = markZeroLanes;
        this.colorScheme = colorScheme;
        this.alpha = alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(getAttributes.getColorByAttributeId(context, R.attr.speedSpotFullyTransparent));

        Paint paint = new Paint();
        paint.setColor(getAttributes.getColorByAttributeId(context, R.attr.speedSpotHistogram));
        paint.setStyle(Paint.Style.FILL);

        Paint paintHint = new Paint();
        paintHint.setColor(getAttributes.getColorByAttributeId(context, R.attr.speedSpotTextHint));
        paintHint.setStyle(Paint.Style.FILL);
        paintHint.setAlpha(alpha);

        long currentTime = System.currentTimeMillis();
        // Integer percentage of the animation elapsed; 500 ms after construction gives 100 * 500 /
        // 2000 = 25.
        long animationProgressInPercent = 100 * (currentTime - startTime) / animationDuration; //draw the live animation in percent

        if (animationProgressInPercent > 100)
            animationProgressInPercent = 100;

        int width = getWidth();
        int height = getHeight();

        double heightreduction = borderTopBottom * height;
        // The cast truncates the border to whole pixels before it is doubled, so the drawable band
        // is the view height minus twice that whole-pixel border.
        height = height - ((int) heightreduction * 2);

        // The field is mutated and may be replaced; lastHistValues.get(i) below relies on the list
        // being at least bins long.
        lastHistValues = adjustHistogramToMatchSize(histValues, lastHistValues);

        int bins = histValues.size();
        double maximum = 0;

        for (Double value : histValues) {
            if (value > maximum)
                maximum = value;
        }
        // An empty or all-zero set is scaled against 1, so the divisions below stay finite and
        // every bar gets height 0.
        if (maximum == 0)
            maximum = 1;

        double maximumLast = 0;
        for (Double value : lastHistValues) {
            if (value > maximumLast) {
                maximumLast = value;
            }
        }
        if (maximumLast == 0)
            maximumLast = 1;
        for (int i = 0; i < bins; i++) {

            int numberOfSpaces=bins-1;
            // width / (bins * 2 - 1) is integer division done before the factor 1.5. For example,
            // width 390 with 20 bins gives 390 / 39 = 10, so each bar is 15 px and each gap is
            // (390 - 300) / 19 ≈ 4.7 px, and bars and gaps fill the full width.
            Double binWidthDouble = width / (bins * 2 - 1)*1.5;
            Double spaceWidthDouble = (width - bins * binWidthDouble) / numberOfSpaces;

            int startPosition = Double.valueOf((binWidthDouble + spaceWidthDouble) * i).intValue();

            // With a null scheme every bar keeps the theme histogram color; zero bins reset to it,
            // and an unrecognised scheme keeps whichever color the previous bin set.
            if (colorScheme != null) {
                ColorForSpeed colorForSpeed = new ColorForSpeed();
                if (histValues.get(i).floatValue() == 0)
                    paint.setColor(getAttributes.getColorByAttributeId(context, R.attr.speedSpotHistogram));
                else if (colorScheme.equalsIgnoreCase("Download"))
                    paint.setColor(colorForSpeed.downloadColor(histValues.get(i).floatValue()));
                else if (colorScheme.equalsIgnoreCase("Upload"))
                    paint.setColor(colorForSpeed.uploadColor(histValues.get(i).floatValue()));
            }
            int binWidth=binWidthDouble.intValue();
            // Height is held in ten-thousandths of the maximum, then of the drawable height: value
            // 5 of maximum 20 gives 2500, which at 380 px becomes 95 px.
            Double percentOfMax=10000 * histValues.get(i) / maximum;
            int binHeight = percentOfMax.intValue();
            // The previous set is scaled against its own maximum, so a bar's starting height is
            // relative to the old data, not the new.
            int binHeightLast = Double.valueOf(10000 * lastHistValues.get(i) / maximumLast).intValue();
            binHeightLast = binHeightLast * height / 10000;

            // Linear interpolation by progress: going from 50 px to 95 px at 25 % gives 50 + 45 *
            // 25 / 100 = 61 px.
            final int currentBinHeight = (int) (binHeightLast + ((binHeight * height / 10000) - binHeightLast) * animationProgressInPercent / 100);
            if (markZeroLanes && histValues.get(i) == 0) {

                // The hint band spans the bar plus half the gap on each side, clamped to the view,
                // and covers the full view height including the borders.
                int hintStart = startPosition - (spaceWidthDouble.intValue() / 2 + 1);
                if (hintStart < 0)
                    hintStart = 0;

                int hintEnd = startPosition + binWidth + spaceWidthDouble.intValue() / 2;
                if (hintEnd > getWidth())
                    hintEnd = getWidth();


                drawHintBar(paintHint, canvas, hintStart, 0, hintEnd, getHeight());
            } else {
                // Bar bottoms sit on the lower border line, so bars grow upward from
                // heightreduction + height.
                drawBar(paint, canvas, startPosition, ((int) heightreduction) + height - currentBinHeight, startPosition + binWidth, height + (int) heightreduction);
            }

            if (currentTime - startTime < animationDuration) {
                // While the animation runs, another frame is requested about 16 ms (1000 / 60)
                // later; after that no redraw is scheduled, and the bars rest at their final
                // heights.
                postInvalidateDelayed(1000 / framesPerSecond);
            }
        }

        if (blueLineValue != null) {
            // The line uses the current maximum and the same ten-thousandth scaling but is not
            // animated; a value above the maximum places it above the tallest bar.
            int lineHeight = Double.valueOf(10000 * blueLineValue / maximum).intValue() * height / 10000;
            Paint paintLine = new Paint();
            if (color != null)
                paintLine.setColor(color);
            else
                paintLine.setColor(getAttributes.getColorByAttributeId(context, R.attr.speedSpotMain));

            paintLine.setStyle(Paint.Style.STROKE);
            paintLine.setStrokeWidth(3);
            canvas.drawLine(0, (int) heightreduction + height - lineHeight, width, (int) heightreduction + height - lineHeight, paintLine);
        }
    }

    private void drawBar(Paint paint, Canvas canvas, int left, int top, int right, int bottom) {
        RectF r = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(r, 5, 5, paint);
    }

    private void drawHintBar(Paint paint, Canvas canvas, int left, int top, int right, int bottom) {
        RectF r = new RectF(left, top, right, bottom);
        canvas.drawRect(r, paint);
    }

    /**
     * Pads histogramToBeAdjusted in place with 0.0 up to the reference size and returns it. A null
     * list is replaced by a new all-zero list of the reference size, a longer list is left as is,
     * and a null reference returns the second argument unchanged.
     */
    private ArrayList<Double> adjustHistogramToMatchSize(ArrayList<Double> referenceHistogram, ArrayList<Double> histogramToBeAdjusted) {
        if (referenceHistogram != null && histogramToBeAdjusted != null) {
            if (referenceHistogram.size() > histogramToBeAdjusted.size()) {
                int lengthToAdd = referenceHistogram.size() - histogramToBeAdjusted.size();
                for (int i = 0; i < lengthToAdd; i++) {
                    histogramToBeAdjusted.add(0.0);
                }
            }
        } else if (referenceHistogram != null) {
            histogramToBeAdjusted = new ArrayList<Double>();
            int lengthToAdd = referenceHistogram.size();
            for (int i = 0; i < lengthToAdd; i++) {
                histogramToBeAdjusted.add(0.0);
            }
        }
        return histogramToBeAdjusted;
    }

    /**
     * Builds twenty sample values, efunction(1) through efunction(20), each divided by 3 when
     * squash is set.
     */
    private ArrayList<Double> fakeHistogramValues(boolean squash) {
        ArrayList<Double> fakeValues = new ArrayList<>();

        if (squash) {
            fakeValues.add(efunction(1) / 3);
            fakeValues.add(efunction(2) / 3);
            fakeValues.add(efunction(3) / 3);
            fakeValues.add(efunction(4) / 3);
            fakeValues.add(efunction(5) / 3);
            fakeValues.add(efunction(6) / 3);
            fakeValues.add(efunction(7) / 3);
            fakeValues.add(efunction(8) / 3);
            fakeValues.add(efunction(9) / 3);
            fakeValues.add(efunction(10) / 3);
            fakeValues.add(efunction(11) / 3);
            fakeValues.add(efunction(12) / 3);
            fakeValues.add(efunction(13) / 3);
            fakeValues.add(efunction(14) / 3);
            fakeValues.add(efunction(15) / 3);
            fakeValues.add(efunction(16) / 3);
            fakeValues.add(efunction(17) / 3);
            fakeValues.add(efunction(18) / 3);
            fakeValues.add(efunction(19) / 3);
            fakeValues.add(efunction(20) / 3);
        } else {
            fakeValues.add(efunction(1));
            fakeValues.add(efunction(2));
            fakeValues.add(efunction(3));
            fakeValues.add(efunction(4));
            fakeValues.add(efunction(5));
            fakeValues.add(efunction(6));
            fakeValues.add(efunction(7));
            fakeValues.add(efunction(8));
            fakeValues.add(efunction(9));
            fakeValues.add(efunction(10));
            fakeValues.add(efunction(11));
            fakeValues.add(efunction(12));
            fakeValues.add(efunction(13));
            fakeValues.add(efunction(14));
            fakeValues.add(efunction(15));
            fakeValues.add(efunction(16));
            fakeValues.add(efunction(17));
            fakeValues.add(efunction(18));
            fakeValues.add(efunction(19));
            fakeValues.add(efunction(20));
        }
        return fakeValues;
    }

    /**
     * Exponential curve shifted so that 1 maps to the minimum 0.1 and 20 maps to 24.9 * (1 - e^-2)
     * + 0.1 ≈ 21.6, rising faster toward the top.
     */
    private double efunction(double number) {
        double fullRange = 25;
        double exponentialFactor = 2;
        double minimum = 0.1;
        return (fullRange - minimum) * (Math.exp(((number - 1) / 19 - 1) * exponentialFactor) - Math.exp((-1) * exponentialFactor)) + minimum;
    }

}
