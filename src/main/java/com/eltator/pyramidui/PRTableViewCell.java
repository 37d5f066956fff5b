/*
 * A table row that detects horizontal drags and sends them to native code as a translation. A
 * gesture detector adds up horizontal scroll distance, and past 5 pixels it tells the enclosing
 * PRTableView to stop intercepting and starts reporting translations. onTouchEvent ends the
 * transform on up or cancel. The listener and onTouchEvent share mScrollX, mSliding and mFrameX.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;

public class PRTableViewCell extends PRViewGroup {

    public PRTableViewCell(Context context) {
        super(context);
    }

    /**
     * Returns the grandparent only when it is a PRTableView, otherwise null, so sliding never
     * starts outside a table.
     */
    private PRTableView tableView()
    {
        final ViewParent parent = getParent();
        if (parent == null)
            return null;
        final ViewParent grandParent = parent.getParent();
        if (grandParent == null)
            return null;
        if (!(grandParent instanceof PRTableView))
            return null;
        return (PRTableView)grandParent;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            mScrollX = 0.0f;
            mSliding = false;
            // Returning false leaves the down event to the superclass handling in onTouchEvent.
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
        {
            // distanceX is the previous x minus the current x, so dragging right makes it
            // negative.
            mScrollX += distanceX;
            if (!mSliding)
            {
                if (Math.abs(mScrollX) > 5.0f)
                {
                    final PRTableView tv = tableView();
                    if (tv != null)
                    {
                        tv.cellStartsSliding();

                        mSliding = true;
                        // The starting left edge is kept so that any layout shift during the slide
                        // is subtracted from the finger movement.
                        mFrameX = getLeft();
                    }
                }
            }
            else
            {
                final long cObject = (long)getTag(PRUtils.viewCObjectTag());
                final float deltaX = (mFrameX - getLeft());
                // Example: a finger moved 40 px right gives mScrollX of -40, and with an unchanged
                // frame and an inverse scale of 0.5 the translation is 20.
                final float translation = -(mScrollX + deltaX) * PyramidUIJNI.sInvScaleFactor;
                PyramidUIJNI.tableViewCellHandleTransform(cObject, translation);
            }

            return true;
        }
    }

    @Override
    public boolean onTouchEvent (final MotionEvent ev)
    {
        boolean result = false;
        // The up and cancel cleanup below runs only for events the detector does not consume.
        if (mDetector.onTouchEvent(ev))
            return true;
        else
            result = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // The end of the transform is reported only if a slide actually began.
            if (mSliding)
            {
                PyramidUIJNI.tableViewCellEndTransform((long)getTag(PRUtils.viewCObjectTag()));
            }

            mSliding = false;
            mScrollX = 0.0f;
        }
        return result;
    }

    private float mScrollX = 0.0f;
    private float mFrameX = 0.0f;
    private boolean mSliding = false;

    private GestureDetectorCompat mDetector = new GestureDetectorCompat(getContext(), new GestureListener());
}
