/*
 * Animates one view in and out and sets its visibility to match: the in animation makes the view
 * VISIBLE as it starts, and the out animation sets it GONE when it ends. show and hide start an
 * animation only when the view's current visibility calls for it. The view is held through a weak
 * reference, and both methods do nothing once it is gone.
 */
package com.amazon.photos.importer.view.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;

public final class VisibilityAnimator {
    private final WeakReference<View> viewRef;
    private final Animation animIn;
    private final Animation animOut;

    /**
     * The listeners reach the view through viewRef, so only its own holders keep it alive. A
     * listener runs while the view is animating, so the view is still there.
     */
    public VisibilityAnimator(Context c, View view, int animInRes, int animOutRes) {
        viewRef = new WeakReference<View>(view); // careful, weakreference
        animIn = AnimationUtils.loadAnimation(c, animInRes);
        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation a) { /* nothing */ }
            @Override public void onAnimationEnd(Animation a) { /* nothing */ }
            @Override public void onAnimationStart(Animation a) {
                viewRef.get().setVisibility(View.VISIBLE);
            }
        });
        animOut = AnimationUtils.loadAnimation(c, animOutRes);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation a) { /* nothing */ }
            @Override public void onAnimationStart(Animation a) { /* nothing */ }
            @Override public void onAnimationEnd(Animation a) {
                // GONE is set only after the animation ends, so the view stays visible while it
                // slides out.
                viewRef.get().setVisibility(View.GONE);
            }
        });
    }

    public void show() {
        View view = viewRef.get();
        // The visibility check stops show from restarting the animation on a view that is already
        // visible; hide uses the matching check.
        if (view != null && view.getVisibility() != View.VISIBLE)
            view.startAnimation(animIn);
    }

    public void hide() {
        View view = viewRef.get();
        if (view != null && view.getVisibility() == View.VISIBLE)
            view.startAnimation(animOut);
    }
}
