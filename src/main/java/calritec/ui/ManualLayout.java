/*
 * Base view group for subclasses that place children at explicit pixel frames. onMeasure resets
 * the desired size to -1 and calls the layoutSubviews hook with the spec sizes; there the subclass
 * calls setFrame for each child and may call setDesiredSize. onLayout then lays each child out at
 * its stored frame. Frames hold their views weakly and are dropped once their view has been
 * collected.
 */
package calritec.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import calritec.ui.utils.Size;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ManualLayout extends ViewGroup {

    private ArrayList<LayoutFrame> mLayoutFrames = new ArrayList<>();

    private int mDesiredHeight;
    private int mDesiredWidth;

    public ManualLayout(Context context) {
        super(context);
    }

    /**
     * Finds the frame by view identity with a linear search, creating and storing one for a view
     * seen the first time, so a view has at most one frame.
     */
    private LayoutFrame getLayoutFrame(View view) {
        for (int i=0; i<mLayoutFrames.size(); ++i) {
            if (mLayoutFrames.get(i).mView.get() == view) {
                return mLayoutFrames.get(i);
            }
        }
        LayoutFrame frame = new LayoutFrame();
        frame.mView = new WeakReference<>(view);
        mLayoutFrames.add(frame);
        return frame;
    }

    protected void setFrame(View view, int x, int y, int w, int h) {
        LayoutFrame frame = getLayoutFrame(view);
        frame.mX = x;
        frame.mY = y;
        frame.mWidth = w;
        frame.mHeight = h;
        // The child is measured exactly at the frame size so its later layout matches, e.g. w=200,
        // h=50 gives two EXACTLY specs of 200 and 50.
        measureChild(view, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    protected void setDesiredSize(int width, int height) {
        mDesiredWidth = width;
        mDesiredHeight = height;
    }
    
    protected void setDesiredSize(Size size) {
        mDesiredWidth = size.m_Width;
        mDesiredHeight = size.m_Height;
    }

    public Size getDesiredSize() {
        return new Size(mDesiredWidth, mDesiredHeight);
    }

    protected void layoutSubviews(int width, int height) {
        // Default - NO-OP
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Reset on every pass so a size set in an earlier pass does not persist unless
        // layoutSubviews sets it again.
        mDesiredHeight = -1;
        mDesiredWidth = -1;
        
        layoutSubviews(width, height);

        final int reqWidth;
        // An EXACTLY spec, or no desired width, uses the spec size; otherwise the desired width is
        // used unclamped, e.g. AT_MOST 500 with a desired width of 300 measures 300 wide.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                || mDesiredWidth == -1)
        {
            reqWidth = width;
        } else {
            reqWidth = mDesiredWidth;
        }
        
        final int reqHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                || mDesiredHeight == -1)
        {
            reqHeight = height;
        } else {
            reqHeight = mDesiredHeight;
        }

        setMeasuredDimension(reqWidth, reqHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int iFrame = 0; iFrame < mLayoutFrames.size(); iFrame++) {
            LayoutFrame frame = mLayoutFrames.get(iFrame);
            if (frame.mView.get() == null) {
                // The frame of a collected view is removed and the index stepped back so the next
                // frame is not skipped.
                mLayoutFrames.remove(iFrame);
                iFrame--;
            } else {
                frame.mView.get().layout(frame.mX, frame.mY, frame.mX + frame.mWidth, frame.mY + frame.mHeight);
            }
        }
    }

    private class LayoutFrame {
        WeakReference<View> mView;
        public int mX;
        public int mY;
        public int mWidth;
        public int mHeight;
    }
}
