/*
 * Draws a speedometer as a custom Android view: a dial bitmap, a needle bitmap rotated by the
 * current angle, the speed as text below it and a fixed unit label. Callers pass each reading to
 * calculateAngleOfDeviation, which stores the text, maps the number onto a 0 to 180 degree sweep
 * and calls invalidate, so the next onDraw renders the needle at that angle.
 */
package i.fst.myspeedtest.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import i.fst.myspeedtest.R;

import java.text.DecimalFormat;

public class SpeedMeter extends View {

    private Bitmap meter_bg;
    private Bitmap meter_center_wheel;
    private Bitmap needle;
    private Bitmap button_bg;
    private Paint paint;
    private Paint paintMbps;
    private Bitmap speed_text_bg;
    /**
     * Needle rotation in degrees read by onDraw; it starts at 20, so the needle shows that angle
     * before the first reading arrives.
     */
    private float angle_of_deviation=20;
    private DecimalFormat decimalFormat = new DecimalFormat("#####.##");

    private float max_angle = 0, max_value = 0, min_angle = 0;
    float remaining_value = 0;
    private float scale = 0;
    private String speed = "0";
    private String unit = "Kbps";

    public SpeedMeter(Context context) {
        super(context);
        unit = SharedPreferenceManager.getSpeedUnit(context);


        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        // Screen density factor that scales the text sizes with the display; at density 2 the
        // sizes 13 and 16 become 26 and 32 pixels.
        scale = getResources().getDisplayMetrics().density;

        paintMbps = new Paint();
        paintMbps.setColor(Color.WHITE);
        paintMbps.setAntiAlias(true);
        paintMbps.setStyle(Paint.Style.FILL);
        paintMbps.setStrokeCap(Paint.Cap.SQUARE);

        paintMbps.setTextSize((int)(13 * scale));
        paint.setTextSize((int)(16 * scale));


        meter_bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.meter_bg);

        needle = BitmapFactory.decodeResource(context.getResources(), R.drawable.needle);

        button_bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.transp);

        speed_text_bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.speed_text_bg);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws Speed Meter
        canvas.drawBitmap(meter_bg, getWidth()/2 - meter_bg.getWidth()/2, getHeight()/10 + 10, null);

        // Draws centered meter Needle.
        Matrix mat=new Matrix();
        mat.setRotate(angle_of_deviation);
        // Rotating through a matrix makes a new bitmap whose bounds grow to hold the turned image,
        // so the draw below centers on the rotated width and height; a fresh bitmap is allocated
        // on every draw.
        Bitmap rotatedBitmap = Bitmap.createBitmap(needle, 0, 0,needle.getWidth(), needle.getHeight(), mat, true);

        canvas.drawBitmap(rotatedBitmap, getWidth()/2 - rotatedBitmap.getWidth()/2, getHeight()/10 + meter_bg.getHeight()/2 - rotatedBitmap.getHeight()/2, null);

        // Draws Speed Text box
        canvas.drawBitmap(button_bg, getWidth()/2 - button_bg.getWidth()/2, getHeight()/10 + meter_bg.getHeight(), null);

        // Draws Speed Text
        if(speed.equalsIgnoreCase("")) {
            canvas.drawText(" 0"+speed, getWidth() / 2 - paint.measureText("0"+speed) / 2, paint.getTextSize() + meter_bg.getHeight() - meter_bg.getHeight()/5 , paint);
        }else {
            canvas.drawText(" "+decimalFormat.format(AppUtil.convertToDouble(speed)), getWidth() / 2 - paint.measureText("0"+speed) / 2, paint.getTextSize() + meter_bg.getHeight() - meter_bg.getHeight()/5 , paint);
        }

        //Draws Unit Mbps
        canvas.drawText("  MBPS", getWidth() / 2 - paint.measureText("MBPS") / 2, paint.getTextSize() + meter_bg.getHeight() - meter_bg.getHeight()/7 , paintMbps);

    }

    /**
     * Maps value onto four linear bands, each with its own degrees per unit: up to 1024 covers 0
     * to 60, up to 5120 covers 60 to 120, up to 10240 covers 120 to 150, up to 20480 covers 150 to
     * 180, and anything higher pins at 180. For example, 3072 is 2048 past 1024, and 2048 times
     * 60/4096 gives 60 + 30 = 90 degrees. A negative value falls in the first band and yields a
     * negative angle.
     */
    public void calculateAngleOfDeviation(float value, String text_speed){
        speed = text_speed;
        if (value <=1024 ){ // up to 1024
            max_angle = 60;
            max_value = 1024;
            min_angle = max_angle/max_value;
            angle_of_deviation = min_angle * value;
        }
        else if(value > 1024 && value <= 5120){ // 1024 to 5120

            remaining_value = value - 1024;
            max_angle = 60;
            max_value = 4096;
            min_angle = max_angle/max_value;
            angle_of_deviation = 60 + min_angle*remaining_value;
        }
        else if(value > 5120 && value <= 10240){ // 5120 to 10240

            remaining_value = value - 5120;
            max_angle = 30;
            max_value = 5120;
            min_angle = max_angle/max_value;
            angle_of_deviation = 120 + min_angle*remaining_value;
        }
        else if(value > 10240 && value <= 20480){ // 10240 to 20480

            remaining_value = value - 10240;
            max_angle = 30;
            max_value = 10240;
            min_angle = max_angle/max_value;
            angle_of_deviation = 150 + min_angle*remaining_value;
        }
        else { // above 20480
            angle_of_deviation = 180;
        }

        // invalidate only schedules a redraw, and as a View method it must run on the UI thread.
        invalidate();
    }
}
