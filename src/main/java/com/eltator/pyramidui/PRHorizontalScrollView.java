/*
 * Horizontal scroll container whose single child is a PRScrollContentView sized to a content size
 * set from native code. Each measure and each scroll change first asks native code to lay out
 * children through viewgroupLayoutChildren, using the handle from getCObject. The content view is
 * then measured at exactly the stored content size and placed at the origin, while the scroll view
 * itself takes the size its parent offers.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.ViewDebug;
import android.widget.HorizontalScrollView;

public class PRHorizontalScrollView extends HorizontalScrollView {
    public PRHorizontalScrollView(Context context) {
        super(context);
        mContentView = new PRScrollContentView(context);
        addView(mContentView);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @ViewDebug.ExportedProperty(category = "pyramidui_cpp", formatToHexString = true)
    public long getCObject() {
        // Returns 0 while no handle is tagged. A tag of any type other than Long throws.
        Object tag = getTag(PRUtils.viewCObjectTag());
        if (tag == null) {
            return 0;
        }
        if (!(tag instanceof Long)) {
            throw new RuntimeException("Unexpected type for CObject tag of " + this);
        }
        return (Long) tag;
    }

    PRScrollContentView getContentView() {
        return mContentView;
    }

    void setContentSize(int width, int height) {
        PRLog.i("PRHorizontalScrollView.setContentSize w=" + width + " h=" + height);
        mContentView.setContentSize(width, height);
    }

    @ViewDebug.ExportedProperty(category = "scrolling")
    int getContentWidth() {
        return mContentView.getContentWidth();
    }

    @ViewDebug.ExportedProperty(category = "scrolling")
    int getContentHeight() {
        return mContentView.getContentHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Native layout runs before measuring, so any content size it stores through
        // setContentSize is the one read below.
        PyramidUIJNI.viewgroupLayoutChildren(getCObject());

        int contentHeight = mContentView.getContentHeight();
        mContentView.measure(MeasureSpec.makeMeasureSpec(mContentView.getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

        // Spec modes are ignored: the offered sizes are reported as they are.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child stays at 0,0 at its measured size. Scrolling changes this view's scroll
        // offset, not the child's position.
        mContentView.layout(0, 0, mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Native layout runs again with each new scroll offset.
        PyramidUIJNI.viewgroupLayoutChildren(getCObject());
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports that it can scroll in both directions, whatever the content size or current
        // position.
        return true;
    }

    private final PRScrollContentView mContentView;
}
