/*
 * An indeterminate spinner whose drawable is tinted through a multiply colour filter, starting
 * from DEFAULT_COLOR.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

public class PRThrobber extends ProgressBar {

    public static final int DEFAULT_COLOR = 0xff007fff;

    public PRThrobber(Context context) {
        super(context);

        setIndeterminate(true);
        setThrobberTintColor(DEFAULT_COLOR);
    }

    public void setThrobberTintColor(final int color)
    {
        final Drawable drawable = getIndeterminateDrawable();
        // With no indeterminate drawable the tint is skipped.
        if (drawable != null)
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
