/*
 * A ScrollView holding one PRScrollContentView whose size is set from native code rather than
 * measured from its children. Measuring first asks native code to lay out children, then sizes the
 * content view exactly to its stored content size, and layout pins it at the origin. Touch
 * tracking and scroll callbacks report the start of a drag and each scroll step to the native
 * side, then run native layout again so children follow the scroll position.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.widget.ScrollView;

public class PRVerticalScrollView extends ScrollView {

    public PRVerticalScrollView(final Context context) {
        super(context);
        mContentView = new PRScrollContentView(context);
        addView(mContentView);

        // The overscroll effect shows even when the content fits.
        this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @ViewDebug.ExportedProperty(category = "pyramidui_cpp", formatToHexString = true)
    public long getCObject() {
        Object value = getTag(PRUtils.viewCObjectTag());
        if (value == null)
            return 0;
        else if (value instanceof Long)
            return(long)value;
        else {
            throw new RuntimeException("Unexpected type for CObject tag of " + this);
        }
    }

    PRScrollContentView getContentView()
    {
        return mContentView;
    }

    void setContentSize(final int width, final int height)
    {
        PRLog.d("PRVerticalScrollView.setContentSize w=" + width + " h=" + height);
        mContentView.setContentSize(width, height);
    }

    @ViewDebug.ExportedProperty(category = "scrolling")
    int getContentWidth() { return mContentView.getContentWidth(); }

    @ViewDebug.ExportedProperty(category = "scrolling")
    int getContentHeight() { return mContentView.getContentHeight(); }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        // Native layout runs before the content size is read below.
        PyramidUIJNI.viewgroupLayoutChildren(getCObject());

        final int childH = mContentView.getContentHeight();
        mContentView.measure(
                MeasureSpec.makeMeasureSpec(mContentView.getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));

        // The view takes the spec sizes whatever the spec modes are.
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The child stays at 0,0, and scrolling comes from the ScrollView's own scroll offset.
        mContentView.layout(0, 0, mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The first move marks a touch as active, so onScrollChanged can tell finger-driven
        // scrolls from those after release.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && !mTouchActive) {
            mTouchActive = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mTouchActive = false;
            // Cleared so that the next touch reports its own start of dragging.
            mBeganDragging = false;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        final long cObject = (long)getTag(PRUtils.viewCObjectTag());
        // Begin-dragging is sent once per touch, on its first scroll.
        if (mTouchActive && !mBeganDragging) {
            PyramidUIJNI.scrollViewBeginDragging(cObject);
            mBeganDragging = true;
        }
        PyramidUIJNI.scrollViewDidScroll(cObject);

        super.onScrollChanged(l, t, oldl, oldt);

        // Runs after super so native layout sees the updated scroll position.
        PyramidUIJNI.viewgroupLayoutChildren(getCObject());
    }

    @Override
    public boolean canScrollVertically(final int direction)
    {
        // Always true, so callers treat the view as scrollable in both directions even when the
        // content is short.
        return true;
    }

    private final PRScrollContentView mContentView;
    private boolean mTouchActive = false;
    private boolean mBeganDragging = false;
}
