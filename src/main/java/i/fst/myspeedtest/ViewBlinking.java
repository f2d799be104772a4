/*
 * Runs short attention animations on a View: a double 10 % grow-and-shrink pulse, a double fade to
 * half opacity and back, and that fade started after a delay. Each call builds fresh animators, so
 * no call depends on state left by an earlier one.
 */
package i.fst.myspeedtest;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.view.View;

public class ViewBlinking {
    Animator scaleXPulseUp, scaleYPulseUp;
    Animator scaleXPulseBack, scaleYPulseBack;
    Animator scaleXPulseUpAlt, scaleYPulseUpAlt;
    Animator scaleXPulseBackAlt, scaleYPulseBackAlt;



    /**
     * Four 100 ms steps play in sequence, 400 ms in all. The up steps give only an end value, so
     * they start from the view's current scale; the back steps run explicitly from 1.1 to 1.
     */
    public void viewBlinkSize(View view) {

        // local animator; the field of the same name is left untouched
        Animator scaleXPulseUp = ObjectAnimator.ofFloat(view, "scaleX", 1.1f).setDuration(100);
        scaleYPulseUp = ObjectAnimator.ofFloat(view, "scaleY", 1.1f).setDuration(100);
        scaleXPulseBack = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1f).setDuration(100);
        scaleYPulseBack = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1f).setDuration(100);

        scaleXPulseUpAlt = ObjectAnimator.ofFloat(view, "scaleX", 1.1f).setDuration(100);
        scaleYPulseUpAlt = ObjectAnimator.ofFloat(view, "scaleY", 1.1f).setDuration(100);
        scaleXPulseBackAlt = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1f).setDuration(100);
        scaleYPulseBackAlt = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1f).setDuration(100);

        AnimatorSet pulseUp = new AnimatorSet(), pulseBack = new AnimatorSet(), pulseUpAlt = new AnimatorSet(), pulseBackAlt = new AnimatorSet();
        pulseUp.playTogether(scaleXPulseUp, scaleYPulseUp);
        pulseBack.playTogether(scaleXPulseBack, scaleYPulseBack);
        pulseUpAlt.playTogether(scaleXPulseUpAlt, scaleYPulseUpAlt);
        pulseBackAlt.playTogether(scaleXPulseBackAlt, scaleYPulseBackAlt);
        AnimatorSet pulseAnimation = new AnimatorSet();
        pulseAnimation.playSequentially(pulseUp, pulseBack, pulseUpAlt, pulseBackAlt);
        pulseAnimation.start();
    }

    /**
     * Same four-step shape applied to alpha: each step lasts 500 ms, 2 s in all, fading from the
     * current alpha to 0.5 and then back to fully opaque.
     */
    public void viewBlinkOccupacity(View view) {
        Animator fadeUp = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f);
        fadeUp.setDuration(500);
        Animator fadeBack = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f, 1f);
        fadeBack.setDuration(500);

        Animator fadeUpAlt = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f);
        fadeUpAlt.setDuration(500);
        Animator fadeBackAlt = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f, 1f);
        fadeBackAlt.setDuration(500);

        new AnimatorSet().play(fadeUp);
        new AnimatorSet().play(fadeBack);
        new AnimatorSet().play(fadeUpAlt);
        new AnimatorSet().play(fadeBackAlt);

        AnimatorSet pulseAnimation = new AnimatorSet();
        pulseAnimation.playSequentially(fadeUp, fadeBack, fadeUpAlt, fadeBackAlt);
        pulseAnimation.start();
    }

    /**
     * time, in milliseconds, is both the countdown length and the tick interval, so the fade
     * starts once the countdown ends. CountDownTimer posts its callbacks through a Handler, so it
     * must be created on a thread with a Looper, such as the main thread.
     */
    public void viewBlinkOccupacityWithDelay(View view, int time){
        new CountDownTimer(time, time) {

            final ViewBlinking blinker = ViewBlinking.this;

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                blinker.viewBlinkOccupacity(view);
            }

        }.start();
    }
}
