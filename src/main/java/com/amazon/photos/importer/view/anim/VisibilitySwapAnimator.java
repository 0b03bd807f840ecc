/*
 * Swaps two views one after the other: swap animates outView out, and when that animation ends
 * outView becomes GONE and inView's in animation starts, making it VISIBLE at its first frame. The
 * two animations never overlap, and both views are held strongly.
 */
package com.amazon.photos.importer.view.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public final class VisibilitySwapAnimator {
    private final Animation animIn;
    private final Animation animOut;
    private final View inView;
    private final View outView;

    public VisibilitySwapAnimator(Context c, View inView, final View outView, int animInRes, int animOutRes) {
        this.inView = inView;
        this.outView = outView;
        animOut = AnimationUtils.loadAnimation(c, animOutRes);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation a) { /* nothing */ }
            @Override public void onAnimationStart(Animation a) { /* nothing */ }
            @Override
            public void onAnimationEnd(Animation a) {
                outView.setVisibility(View.GONE);
                // Chaining the in animation here is what keeps the two views from animating at the
                // same time.
                inView.startAnimation(animIn);
            }
        });
        // Loading animIn after the listener that uses it is safe, because that listener reads the
        // field only when an animation ends, after construction is complete.
        animIn = AnimationUtils.loadAnimation(c, animInRes);
        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation a) { /* nothing */ }
            @Override public void onAnimationEnd(Animation a) { /* nothing */ }
            @Override public void onAnimationStart(Animation a) {
                inView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void swap() {
        outView.startAnimation(animOut);
    }
}
