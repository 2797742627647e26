/*
 * A dialog that cannot be cancelled, with no title and a transparent background, showing the
 * progress_loop layout. Each show call runs a fifteen-second decelerating 0 to 100 animation on
 * its progress bar.
 */
package com.pelsavik.easystudy.auxiliary.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.pelsavik.easystudy.R;

public class ProgressDialog extends Dialog
{
    public ProgressDialog(Context context)
    {
        super(context);
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The title feature has to be requested before setContentView, which comes later in this
        // method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getWindow() != null)
            getWindow().setBackgroundDrawableResource(R.color.transparent);

        setContentView(R.layout.progress_loop);
    }

    @Override
    public void show()
    {
        // super.show() runs first because it triggers onCreate, so the progress view can be found
        // only after it returns.
        super.show();

        ProgressBar progress = findViewById(R.id.progress);
        ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 0, 100);
        animation.setDuration (15000); //in milliseconds
        animation.setInterpolator (new DecelerateInterpolator());
        animation.start ();
    }
}
