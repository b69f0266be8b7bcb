package com.mivorio.dev711926.app761212;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Runnable class to be called to start an Animation on a View
 */
final class AnimationStarter implements Runnable {

    /**
     * The View to start animation on
     */
    private final WeakReference<View> viewRef;
    /**
     * The Animation to start
     */
    private final Animation animation;

    /**
     * constructor
     *
     * @param view      the View to start animation on
     * @param animation the animation to start
     */
    public AnimationStarter(final View view, final Animation animation) {
        // The view is held weakly so a pending runnable does not keep it alive; if it has been
        // collected, run does nothing.
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View target = viewRef.get();
        final Animation anim = animation;
        // A missing view, a null animation or a GONE view skips the start.
        if (target != null && anim != null && target.getVisibility() != View.GONE) {
            target.startAnimation(anim);
        }
    }
}
