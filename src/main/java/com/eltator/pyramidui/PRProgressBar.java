/*
 * Determinate horizontal progress bar whose range runs from 0 to PR_MAX_VALUE, so a fraction is
 * shown scaled by 10000: for example, 0.25 becomes 2500.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

public class PRProgressBar extends ProgressBar
{
    public final static int PR_MAX_VALUE = 10000;

    public PRProgressBar(Context context)
    {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        super.setMax(PR_MAX_VALUE);
        setIndeterminate(false);
        // Multiply blending tints the bar's drawable with the given color. When there is no
        // progress drawable, nothing is tinted.
        setProgressBarColor(0xff007fff);
    }

    public void setProgressBarColor(int color)
    {
        Drawable progressDrawable = getProgressDrawable();
        if(progressDrawable != null)
            progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
