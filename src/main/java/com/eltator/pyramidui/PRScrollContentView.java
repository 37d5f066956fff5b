/*
 * Content child of the scroll view. It stores the content size set from native code and hands it
 * to its parent through getContentWidth and getContentHeight. An unchanged size does nothing, and
 * a changed one posts a layout request. Its own measure takes the spec sizes, which the parent
 * sets exactly to the stored size.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.ViewDebug;

public class PRScrollContentView extends PRViewGroup {
    public PRScrollContentView(Context context) {
        super(context);
    }

    void setContentSize(int width, int height) {
        if (width == mDesiredWidth && height == mDesiredHeight) {
            return;
        }
        mDesiredWidth = width;
        mDesiredHeight = height;
        // Posting delays the request to a later turn of the message loop, so a size set during a
        // layout pass still triggers a new pass.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @ViewDebug.ExportedProperty(category = "scrolling")
    int getContentWidth() {
        return mDesiredWidth;
    }

    @ViewDebug.ExportedProperty(category = "scrolling")
    int getContentHeight() {
        return mDesiredHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private int mDesiredWidth = 0;
    private int mDesiredHeight = 0;
}
