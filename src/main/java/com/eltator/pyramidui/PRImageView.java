/*
 * Image view that keeps the tint it applied through setColorFilter so the tint can be read back
 * and shown in the view debugger. It starts at 0xffffffff until a tint is set.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.ViewDebug;

public class PRImageView extends AppCompatImageView {

    public PRImageView(Context context) {
        super(context);
    }

    public void setTintColor(int color) {
        setColorFilter(color);
        mTintColor = color;
    }

    @ViewDebug.ExportedProperty(formatToHexString = true)
    public int getTintColor() {
        return mTintColor;
    }

    private int mTintColor = 0xffffffff;
}
