/*
 * Builds a looping loader from seven child views and a chain of alpha animators. The constructor
 * looks up the views and creates one fade-in animator per view. build must run before start,
 * cancel or getmAnimatorSet, because only build creates the AnimatorSet, links the animators in
 * order and registers this class as the set's listener. Each time the set ends, onAnimationEnd
 * hides every circle and starts the set again, and cancel briefly detaches the listener so that
 * cancelling stays final.
 */
package com.ixtenia.driver.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import com.obvenor.cabstartup.driverd.R;

/**
 * Fades seven circle views in one after another and restarts the sequence from onAnimationEnd,
 * until cancel stops it.
 */
public class CallingLoader implements Animator.AnimatorListener {
    /**
     * Looked up by the ids v1 to v7 inside the view passed to the constructor.
     */
    private View circle1, circle2, circle3, circle4, circle5, circle6, circle7;

    private AnimatorSet mAnimatorSet;
    private ValueAnimator anim1, anim2, anim3, anim4, anim5, anim6, anim7;
    /**
     * setDuration on the set applies to every child, so one pass of seven sequential fades lasts 7
     * × 300 = 2100 ms.
     */
    private final int ANIM_Duration = 300;


    public CallingLoader(View v) {
        circle1 = v.findViewById(R.id.v1);
        circle2 = v.findViewById(R.id.v2);
        circle3 = v.findViewById(R.id.v3);
        circle4 = v.findViewById(R.id.v4);
        circle5 = v.findViewById(R.id.v5);
        circle6 = v.findViewById(R.id.v6);
        circle7 = v.findViewById(R.id.v7);

        anim1 = getAnimation(circle1);
        anim2 = getAnimation(circle2);
        anim3 = getAnimation(circle3);
        anim4 = getAnimation(circle4);
        anim5 = getAnimation(circle5);
        anim6 = getAnimation(circle6);
        anim7 = getAnimation(circle7);
    }

    private ValueAnimator getAnimation(View v) {
        // Animates the view's alpha property from 0 to 1.
        return ObjectAnimator.ofFloat(v, "alpha", 0.0f, 1.0f);
    }

    public void build() {
        // A new set each call, so build replaces any earlier set and its listener registration.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setDuration(ANIM_Duration);
        // Each play/before pair links neighbours, giving the order 1, 2, 3, 4, 5, 6, 7, with no
        // two fades overlapping.
        mAnimatorSet.play(anim1).before(anim2);
        mAnimatorSet.play(anim2).before(anim3);
        mAnimatorSet.play(anim3).before(anim4);
        mAnimatorSet.play(anim4).before(anim5);
        mAnimatorSet.play(anim5).before(anim6);
        mAnimatorSet.play(anim6).before(anim7);
        mAnimatorSet.addListener(this);
    }

    /**
     * After a pass every circle is left at alpha 1, so without this reset the later circles would
     * stay visible while the earlier ones fade in again.
     */
    private void resetAlpha() {
        circle1.setAlpha(0f);
        circle2.setAlpha(0f);
        circle3.setAlpha(0f);
        circle4.setAlpha(0f);
        circle5.setAlpha(0f);
        circle6.setAlpha(0f);
        circle7.setAlpha(0f);
    }

    public void start() {
        mAnimatorSet.start();
    }

    public void cancel() {
        // Cancelling also calls onAnimationEnd, which would start the set again
        mAnimatorSet.removeListener(this);
        mAnimatorSet.cancel();
        mAnimatorSet.addListener(this);
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Loop the sequence: hide all circles and play it again
        resetAlpha();
        // Restarting from the end callback is what makes the sequence loop indefinitely.
        mAnimatorSet.start();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    /**
     * Returns null until build has been called.
     */
    public AnimatorSet getmAnimatorSet() {
        return mAnimatorSet;
    }
}
