package com.pelsavik.easystudy.auxiliary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Short fade animations that show or hide a view.
 */
public class ViewAnimations {

    private static final long DURATION = 500;

    /**
     * Makes the view visible and fades it in from transparent.
     */
    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1f)
                .setDuration(DURATION)
                .setListener(null);
    }

    /**
     * Fades the view out and then removes it from the layout (GONE).
     */
    public static void fadeOut(View view) {
        view.animate()
                .alpha(0f)
                .setDuration(DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }
}
