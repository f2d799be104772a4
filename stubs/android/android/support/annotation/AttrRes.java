// Stand-in for the Android support annotations: marks an int as an attribute resource id.
package android.support.annotation;

public @interface AttrRes {
}
