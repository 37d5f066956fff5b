/*
 * A time or duration picker made of two NumberPickers between two labels, whose value is a total
 * number of seconds. The mode decides which units the pickers show, either minutes and seconds or
 * hours and minutes. setMinMax sets the picker ranges from the allowed seconds, and setSeconds
 * splits a clamped value across the pickers. User changes go through numberPickerValueChanged,
 * which waits for scrolling to stop, clamps the combined value and reports the total to native
 * code. The picker ranges depend on the current mode, so setMode has to come before setMinMax.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class PRTimePicker extends LinearLayout implements NumberPicker.OnScrollListener {

    public PRTimePicker(Context context) {
        super(context);

        final int labelMargin = (int)(20.0f * PyramidUIJNI.sScaleFactor);

        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mLabels[0] = new TextView(getContext());
        mLabels[0].setGravity(Gravity.CENTER);
        mLabels[0].setPadding(0, 0, labelMargin, 0);
        addView(mLabels[0], leftParams);

        // Picker 0 holds the larger unit and picker 1 the smaller one.
        for (int i=0; i<2; i++) {
            mNumberPickers[i] = new NumberPicker(getContext());
            final int fi = i;
            mNumberPickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                    // Don't process events while they're scrolling.
                    if (!mNumberPickerScrolling[fi])
                        numberPickerValueChanged(fi, newVal);
                }
            });
            // The scroll listener lets the class hold back reports until a fling or drag comes to
            // rest.
            mNumberPickers[i].setOnScrollListener(this);
            addView(mNumberPickers[i]);
        }

        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mLabels[1] = new TextView(getContext());
        mLabels[1].setGravity(Gravity.CENTER);
        mLabels[1].setPadding(labelMargin, 0, 0, 0);
        addView(mLabels[1], rightParams);

        // mMode starts at ModeInvalid, so this first call is never skipped by the early return.
        setMode(PRTimePicker.ModeMinutesSeconds);
    }

    public void setMode(int mode)
    {
        // Setting the same mode again does nothing, so the time-of-day range is applied only when
        // switching into that mode.
        if (mode == mMode)
            return;
        mMode = mode;
        if (mode == ModeMinutesSeconds)
        {
            mLabels[0].setText("Minutes");
            mLabels[1].setText("Seconds");
        }
        else if (mode == ModeHoursMinutes)
        {
            mLabels[0].setText("Hours");
            mLabels[1].setText("Minutes");
        }
        else if (mode == ModeTimeOfDay)
        {
            mLabels[0].setText("Hour");
            mLabels[1].setText("Minute");
            // 86399 seconds gives a maximum hour of 23.
            setMinMax(0, 60*60*24 - 1); // 11:59:59 PM
        }
    }

    public long getSeconds()
    {
        if (mMode == ModeMinutesSeconds)
        {
            final int minutes = mNumberPickers[0].getValue();
            final int seconds = mNumberPickers[1].getValue();
            // Example: 3 minutes and 25 seconds give 205.
            return minutes * 60 + seconds;
        }
        else if (mMode == ModeHoursMinutes || mMode == ModeTimeOfDay)
        {
            final int hours = mNumberPickers[0].getValue();
            final int minutes = mNumberPickers[1].getValue();
            // Example: 2 hours and 30 minutes give 9000, and seconds are never shown in these
            // modes.
            return hours * (60 * 60) + minutes * 60;
        }
        return 0;
    }

    public void setSeconds(final long value)
    {
        final long clampedValue = (value < mMinSeconds) ? mMinSeconds : ((value > mMaxSeconds) ? mMaxSeconds : value);
        if (mMode == ModeMinutesSeconds)
        {
            final long minutes = clampedValue / 60;
            final long seconds = clampedValue % 60;
            mNumberPickers[0].setValue((int)minutes);
            mNumberPickers[1].setValue((int)seconds);
        }
        else if (mMode == ModeHoursMinutes || mMode == ModeTimeOfDay)
        {
            final long hours = clampedValue / (60 * 60);
            // Example: 9050 seconds gives 2 hours and (9050 - 7200) / 60 = 30 minutes, and the
            // leftover 50 seconds are dropped.
            final long minutes = (clampedValue - hours * (60 * 60)) / 60;
            mNumberPickers[0].setValue((int)hours);
            mNumberPickers[1].setValue((int)minutes);
        }
    }

    public void setMinMax(long minSeconds, long maxSeconds)
    {
        mMinSeconds = minSeconds;
        mMaxSeconds = maxSeconds;

        if (mMode == ModeMinutesSeconds)
        {
            // Only the maximums are set on the pickers. Example: a max of 3599 allows up to 59
            // minutes. The minimum is enforced afterwards by numberPickerValueChanged.
            final long maxMinutes = mMaxSeconds / 60;
            mNumberPickers[0].setMaxValue((int)maxMinutes);
            mNumberPickers[1].setMaxValue(59);
        }
        else if (mMode == ModeHoursMinutes || mMode == ModeTimeOfDay)
        {
            final long maxHours = mMaxSeconds / (60*60);
            mNumberPickers[0].setMaxValue((int)maxHours);
            mNumberPickers[1].setMaxValue(59);
        }
    }

    private void numberPickerValueChanged(int picker, int newVal)
    {
        // The listener and the scroll-idle callback can both report the same value, so repeats are
        // dropped, and the -1 start lets the first real value through.
        if (newVal == mCurValue[picker])
            return;
        mCurValue[picker] = newVal;

        // Re-adjust values so they agree with the clamped min/max values.
        long newSeconds = getSeconds();
        // Example: with a minimum of 30, picking 0 minutes and 10 seconds gives 10, which
        // setSeconds clamps to 30, so the pickers show 0 and 30.
        if (newSeconds < mMinSeconds || newSeconds > mMaxSeconds)
        {
            setSeconds(newSeconds);
            // setValue reports no change, so the cached values follow the clamped pickers here.
            mCurValue[0] = mNumberPickers[0].getValue();
            mCurValue[1] = mNumberPickers[1].getValue();
        }
        // Native code receives the total after clamping.
        PyramidUIJNI.timepickerValueChanged((long)getTag(PRUtils.viewCObjectTag()), getSeconds());
    }

    @Override
    public void onScrollStateChange(NumberPicker picker, int scrollState)
    {
        for (int i=0; i<2; i++) {
            if (picker == mNumberPickers[i]) {
                // Changes made during scrolling were skipped, so the settled value is reported
                // once the picker goes idle.
                if (scrollState == SCROLL_STATE_IDLE) {
                    mNumberPickerScrolling[i] = false;
                    numberPickerValueChanged(i, picker.getValue());
                } else
                    mNumberPickerScrolling[i] = true;
            }
        }
    }

    private int mMode = ModeInvalid;
    private long mMinSeconds = 0;
    private long mMaxSeconds = 100;

    private NumberPicker[] mNumberPickers = new NumberPicker[] { null, null };
    private boolean[] mNumberPickerScrolling = new boolean[] { false, false };
    /**
     * -1 means no value has been reported yet.
     */
    private int[] mCurValue = new int[] { -1, -1 };

    private TextView[] mLabels = new TextView[] { null, null };

    public static int ModeInvalid = -1;
    public static int ModeMinutesSeconds = 0;
    public static int ModeHoursMinutes = 1;
    public static int ModeTimeOfDay = 2;
}
