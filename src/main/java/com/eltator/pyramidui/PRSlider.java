/*
 * A seek bar that maps an integer progress range of 0 to MaxValue onto a float range set from
 * native code, and draws its own thin track under a white oval thumb. setValues stores the bounds
 * and places the thumb, while user drags come back through the change listener, which turns
 * progress into a float and hands it to the native side with the handle kept in the view's tag.
 * setEnabled greys the track and thumb, onDraw paints the track before the seek bar's own drawing,
 * and onMeasure fixes the height.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.SeekBar;

class PRSlider extends AppCompatSeekBar {

    public PRSlider(Context context) {
        super(context, null);

        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.setIntrinsicHeight(mThumbSize);
        thumb.setIntrinsicWidth(mThumbSize);
        thumb.getPaint().setColor(0xffffffff);
        thumb.getPaint().setStyle(Paint.Style.FILL);
        thumb.getPaint().setStrokeWidth(1.0f * PyramidUIJNI.sScaleFactor);
        this.setThumb(thumb);

        mProgressDrawable = new ColorDrawable(0xffffffff);
        // The seek bar's own progress drawable is cleared, because the track is mProgressDrawable,
        // drawn by hand in onDraw.
        this.setProgressDrawable(null);

        this.setMax((int)MaxValue);

        this.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress called from setValues also reaches this listener, but with fromUser
                // false, so values pushed from native code are not sent back to it.
                if (!fromUser)
                    return;
                // Example: progress 50,000,000 with range 0..100 gives 50.0.
                final float value = (float)((double)progress / MaxValue) * (mMaxValue - mMinValue) + mMinValue;
                PyramidUIJNI.sliderValueChanged((long)PRSlider.this.getTag(PRUtils.viewCObjectTag()), value);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
    }

    /**
     * Mask bits are 1 for min, 2 for max and 4 for value, and the value is clamped against the
     * bounds as this same call updated them. Example: mask 7 with min 0, max 10 and value 12
     * clamps to 10 and sets progress to MaxValue.
     */
    public void setValues(int setMask, final float minValue, final float maxValue, final float value)
    {
        if ((setMask & 1) != 0)
            mMinValue = minValue;
        if ((setMask & 2) != 0)
            mMaxValue = maxValue;
        if ((setMask & 4) != 0) {
            float clampedValue = value;
            if (clampedValue < mMinValue)
                clampedValue = mMinValue;
            else if (clampedValue > mMaxValue)
                clampedValue = mMaxValue;
            this.setProgress((int)(((clampedValue - mMinValue) / (mMaxValue - mMinValue)) * MaxValue));
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Read before super.setEnabled changes the state, so the colours are rewritten only when
        // the state really changes.
        final boolean needsUpdate = isEnabled() != enabled;
        super.setEnabled(enabled);
        if (needsUpdate)
        {
            // The cast relies on the thumb still being the ShapeDrawable set in the constructor.
            final ShapeDrawable thumb = (ShapeDrawable)getThumb();
            if (!enabled)
            {
                mProgressDrawable.setColor(0xff888888);
                thumb.getPaint().setColor(0xff888888);
            }
            else
            {
                mProgressDrawable.setColor(0xffffffff);
                thumb.getPaint().setColor(0xffffffff);
            }
            invalidate();
        }
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        final int progHeight = (int)(2.0f * PyramidUIJNI.sScaleFactor);
        // Example: with a scale of 2, mHeight is 60 and the track is 4 high, so its top is 28 and
        // it sits centred.
        final int progTop = (mHeight - progHeight) / 2;
        // The track is inset by a quarter of the thumb size at each end, so its ends stay under
        // the thumb's centre.
        final int pad = mThumbSize / 4;
        mProgressDrawable.setBounds(pad, progTop, getWidth() - pad, progTop + progHeight);
        mProgressDrawable.draw(canvas);

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
    {
        final int width = View.MeasureSpec.getSize( widthMeasureSpec );
        // The height is always mHeight, whatever the height spec asks for.
        setMeasuredDimension( width, mHeight );
    }

    private float mMinValue = 0.0f;
    private float mMaxValue = 100.0f;

    private int mHeight = (int)(30.0f * PyramidUIJNI.sScaleFactor);
    /**
     * Field initializers run before the constructor body, so mThumbSize is already set when the
     * thumb is built.
     */
    private int mThumbSize = mHeight - 6;

    private ColorDrawable mProgressDrawable;

    /**
     * The number of progress steps across the float range, so the float value is resolved finely.
     */
    public static int MaxValue = 100000000;
}
