/*
 * A vertical scroll view that stops intercepting touches once a cell has started sliding sideways,
 * until the next touch-down.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.view.MotionEvent;

public class PRTableView extends PRVerticalScrollView {

    PRTableView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent (final MotionEvent ev)
    {
        // Each new gesture clears the flag.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            mCellSliding = false;
        if (mCellSliding)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Called by PRTableViewCell.
     */
    void cellStartsSliding() { mCellSliding = true; }

    boolean mCellSliding = false;
}
