/*
 * Fades a view in or out over one second and then applies the requested visibility. The running
 * fade is stored on the view as a tag, so a later call can finish it before starting its own.
 */
package com.seldavik.atlastimobile.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.seldavik.atlastimobile.R;

public class AnimationHelper {

    public static void animateViewVisibility(final View v, final int visibility) {
        // A fade still running is ended first, so the view takes its state before the new request
        // is weighed and the last request decides.
        Animator running = (Animator) v.getTag(R.id.fadeAnimator);
        if (running != null && running.isStarted()) {
            running.end();
        }
        // Checked after any earlier fade has ended. Repeating a request, such as GONE while a fade
        // to GONE runs, skips to its end and starts nothing new.
        if (v.getVisibility() == visibility) {
            return;
        }
        ObjectAnimator anim = null;
        // Values other than the three visibility constants leave anim null, so nothing is animated
        // or changed.
        switch (visibility) {
            case View.VISIBLE:
                // The view is shown before the fade-in starts because a hidden view would not
                // display it.
                v.setVisibility(View.VISIBLE);
                anim = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
                break;
            case View.INVISIBLE:
                anim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
                break;
            case View.GONE:
                anim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);
                break;
        }
        if (anim != null) {
            anim.setDuration(1000);
            v.setTag(R.id.fadeAnimator, anim);
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs when the fade finishes or when a later call ends it. INVISIBLE and GONE
                    // therefore take effect only after alpha reaches 0.
                    v.setVisibility(visibility);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }
}
