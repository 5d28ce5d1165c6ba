/*
 * Lets a user drag a view wider with a finger, treating a drag past a threshold width as an
 * unlock. minWidth is the view's layout width at construction, and maxWidth is a percentage
 * (default 50) of the screen width. While dragging, the touch listener writes the new width into
 * the shared params object. Crossing maxWidth sets the unlocked flag, animates the view back to
 * minWidth and calls the listener once. Releasing before that point animates the width back
 * instead. The state of each gesture lives in the listener's fields and is reset on every
 * ACTION_DOWN.
 */
package com.ixtenia.driver.widgets;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlideToUnlock {
    private ViewGroup.LayoutParams params;
    private long DURATION = 300;
    private int minWidth;
    private int maxWidth;
    private int percentageOfWidth = 50;
    private OnUnlockListener listener;
    private View call;

    public SlideToUnlock(View call) {
        this.call = call;
        // thisTouch is already assigned here, because field initializers run before the
        // constructor body.
        call.setOnTouchListener(thisTouch);
        params = call.getLayoutParams();
        minWidth = params.width;
        setMaxWidth(calculatePer());
    }

    public SlideToUnlock(View call, OnUnlockListener listener) {
        this(call);
        this.listener = listener;
    }

    private int calculatePer() {
        // Integer arithmetic, for example 1080 px × 50 / 100 = 540 px.
        return call.getResources().getDisplayMetrics().widthPixels * percentageOfWidth / 100;
    }

    public void animateWidth(final View v, int start, int end) {
        // Each frame writes the animated width into v's layout params and sets them again so the
        // view is laid out anew.
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = val;
                v.setLayoutParams(layoutParams);
            }
        });
        // DURATION is read when an animation starts, so setDURATION affects only later animations.
        anim.setDuration(DURATION);
        anim.start();
    }

    private View.OnTouchListener thisTouch = new View.OnTouchListener() {
        private float initialTouchX;
        private int initialX;
        private boolean unlocked;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    unlocked = false;
                    initialX = params.width;
                    initialTouchX = motionEvent.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    // Released before reaching the unlock width: snap back
                    if (!unlocked && params.width < maxWidth) {
                        animateWidth(call, params.width, minWidth);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The width at touch-down plus the horizontal drag distance, for example 200 +
                    // (500 − 350) = 350.
                    int newWidth = initialX + (int) (motionEvent.getRawX() - initialTouchX);
                    // Drags that would shrink the view to minWidth or less are ignored, and the
                    // last width is kept; so are moves after the unlock, until the next touch.
                    if (minWidth < newWidth && !unlocked) {
                        params.width = newWidth;
                        // params.width now holds newWidth but is not applied; the snap-back starts
                        // from maxWidth instead.
                        if (newWidth > maxWidth) {
                            unlocked = true;
                            animateWidth(call, maxWidth, minWidth);
                            if (listener != null) {
                                listener.onUnlock();
                            }
                        } else {
                            // Below the threshold the dragged width is applied directly.
                            call.setLayoutParams(params);
                        }
                    }
                    break;
                default:
                    // Other actions, such as ACTION_CANCEL, are not consumed and leave the width
                    // where it is.
                    return false;
            }
            return true;
        }
    };

    public long getDURATION() {
        return DURATION;
    }

    public void setDURATION(long DURATION) {
        this.DURATION = DURATION;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        // Does not resize the view; it changes the drag floor and the snap-back target for later
        // gestures.
        this.minWidth = minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Private, so maxWidth can be changed only through the percentage.
     */
    private void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getPercentageOfWidth() {
        return percentageOfWidth;
    }

    public void setPercentageOfWidth(int percentageOfWidth) {
        this.percentageOfWidth = percentageOfWidth;
        // maxWidth is recomputed at once, so the new threshold applies to the next move event.
        setMaxWidth(calculatePer());
    }

    public OnUnlockListener getListener() {
        return listener;
    }

    public void setListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
