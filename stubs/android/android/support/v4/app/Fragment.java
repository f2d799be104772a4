// Stand-in for the support library's Fragment: hands on to the framework's Fragment.
package android.support.v4.app;

/**
 * Extends the framework Fragment, which the support library's Fragment does not.
 */
public class Fragment extends android.app.Fragment {
}
