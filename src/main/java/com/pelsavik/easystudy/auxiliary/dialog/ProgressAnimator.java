/*
 * Animates a ProgressBar's progress property from 0 to 100 over fifteen seconds, decelerating so
 * the bar moves quickly at first and slows near the end.
 */
package com.pelsavik.easystudy.auxiliary.dialog;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class ProgressAnimator
{
    public static void animate(ProgressBar progressBar)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        animation.setDuration (15000); //in milliseconds
        animation.setInterpolator (new DecelerateInterpolator());
        animation.start ();
    }
}
