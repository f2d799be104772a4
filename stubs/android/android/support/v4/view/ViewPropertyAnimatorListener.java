// Stand-in for the support library's ViewPropertyAnimatorListener: only its type is used.
package android.support.v4.view;

/**
 * No methods here; the library's declares onAnimationStart, onAnimationEnd and onAnimationCancel.
 */
public interface ViewPropertyAnimatorListener {
}
