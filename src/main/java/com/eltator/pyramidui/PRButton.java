/*
 * Transparent button that forwards touch down, up and cancel events to native code, using the long
 * handle stored in the view's tag under PRUtils.viewCObjectTag().
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.view.MotionEvent;
import android.view.View;

public class PRButton extends AppCompatButton {
    public PRButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(mTouchListener);
    }

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The cast assumes a Long tag was set before any touch. With no tag, unboxing throws.
            long cObject = (Long) PRButton.this.getTag(PRUtils.viewCObjectTag());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PyramidUIJNI.buttonDown(cObject);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                PyramidUIJNI.buttonUp(cObject);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                PyramidUIJNI.buttonCancel(cObject);
            }
            // Returning true consumes every event, moves included, so the view's own click
            // handling does not run.
            return true;
        }
    };
}
