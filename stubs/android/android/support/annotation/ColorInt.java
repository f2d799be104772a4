// Stand-in for the Android support annotations: marks an int as a packed ARGB colour.
package android.support.annotation;

public @interface ColorInt {
}
