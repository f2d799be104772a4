/*
 * Theme helpers: they resolve theme attributes to color values or resource ids, and apply or store
 * the theme name kept under "Theme" in the private "Theme" preferences.
 */
package i.fst.myspeedtest;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.util.TypedValue;

public class GetAttributes {
    public GetAttributes() {

    }

    @ColorInt
    public int getColorByAttributeId(Context context, @AttrRes int id) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    public int getDrawableByAttributeId(Context context, @AttrRes int id) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.resourceId;
    }

    public void setTheme(Activity activity, String theme) {
        // The stored name takes precedence and the passed one is only the default; a name other
        // than Light, Dark or Black (case ignored) leaves the theme unchanged.
        String themeSetting = activity.getSharedPreferences("Theme", Context.MODE_PRIVATE).getString("Theme", theme);

        if (themeSetting.equalsIgnoreCase("Light")) {
            activity.setTheme(R.style.Theme_SpeedSpot_Light);
        } else if (themeSetting.equalsIgnoreCase("Dark")) {
            activity.setTheme(R.style.Theme_SpeedSpot_Dark);
        } else if (themeSetting.equalsIgnoreCase("Black")) {
            activity.setTheme(R.style.Theme_SpeedSpot_Black);
        }

    }

    public void changeTheme(Activity activity, String theme) {
        activity.getSharedPreferences("Theme", Context.MODE_PRIVATE).edit().putString("Theme", theme).apply();
        // apply() writes the preference asynchronously, then recreate() rebuilds the activity.
        activity.recreate();
    }
}
