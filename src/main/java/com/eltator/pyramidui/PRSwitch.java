/*
 * A Switch that reports checked changes to native code and can apply custom colours. A single
 * listener recolours the switch once setColors has been called and, unless setCheckedWithoutEvents
 * has suppressed it, reports the new state together with the view's user object.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.CompoundButton;
import android.widget.Switch;

public class PRSwitch extends Switch {

    public PRSwitch(Context context) {
        super(context);

        this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCustomColors)
                    updateColor(isChecked);
                if (mEventsEnabled)
                    PyramidUIJNI.switchCheckedChanged(PyramidUIJNI.viewGetUserObject(PRSwitch.this), isChecked);
            }
        });
    }

    /**
     * setChecked calls the listener synchronously, so clearing the flag around it keeps
     * native-driven changes from being reported back.
     */
    public void setCheckedWithoutEvents(boolean checked)
    {
        mEventsEnabled = false;
        setChecked(checked);
        mEventsEnabled = true;
    }

    public void setColors(int onTrackColor, int offTrackOutlineColor, int thumbColor)
    {
        mCustomColors = true;
        mOnTrackColor = onTrackColor;
        mOffTrackOutlineColor = offTrackOutlineColor;
        mThumbColor = thumbColor;
        updateColor(isChecked());
    }

    private void updateColor(final boolean isChecked)
    {
        // The thumb is tinted by multiplying, and the track gets the on colour over it when
        // checked, or the off colour multiplied in when unchecked.
        if (getThumbDrawable() != null)
            getThumbDrawable().setColorFilter(mThumbColor, PorterDuff.Mode.MULTIPLY);
        if (getTrackDrawable() != null)
        {
            if (isChecked)
                getTrackDrawable().setColorFilter(mOnTrackColor, PorterDuff.Mode.SRC_OVER);
            else
                getTrackDrawable().setColorFilter(mOffTrackOutlineColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    private boolean mEventsEnabled = true;

    /**
     * Stays false until setColors runs, so the default switch look is kept.
     */
    private boolean mCustomColors = false;
    private int mOnTrackColor = 0;
    private int mOffTrackOutlineColor = 0;
    private int mThumbColor = 0;
}
