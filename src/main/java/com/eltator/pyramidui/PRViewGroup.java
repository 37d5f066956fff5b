/*
 * Lays out children at absolute positions held in its own LayoutParams and forwards touch input to
 * a native peer, identified by a long handle stored in a view tag. Measuring takes the given size
 * and, when a handle exists, asks the native side to lay out children. It then measures each child
 * exactly at its params size, and onLayout places the child at mX, mY. Touch events become single-
 * or multi-touch native calls depending on the current mode, with coordinates multiplied by
 * sInvScaleFactor.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

import java.util.HashMap;

public class PRViewGroup extends ViewGroup {
  /**
   * Width and height go to the base class, and mX/mY hold the top-left offset used by onLayout.
   * Example: (10, 20, 100, 50) places a child measured at 100x50 across x 10..110 and y 20..70.
   */
  public static class LayoutParams extends ViewGroup.LayoutParams {
    public LayoutParams(int x, int y, int width, int height) {
      super(width, height);
      mX = x;
      mY = y;
    }

    public int mX;
    public int mY;
  }

  /**
   * Maps a MeasureSpec mode to its name; any other value yields "UNKNOWN".
   */
  static String modeString(int mode) {
    if (mode == MeasureSpec.AT_MOST) {
      return "AT_MOST";
    }
    if (mode == MeasureSpec.EXACTLY) {
      return "EXACTLY";
    }
    if (mode == MeasureSpec.UNSPECIFIED) {
      return "UNSPECIFIED";
    }
    return "UNKNOWN";
  }

  public PRViewGroup(Context context) {
    super(context);
  }

  /**
   * A missing tag yields 0, which means there is no native peer, and a tag of any type other than
   * Long throws.
   */
  @ViewDebug.ExportedProperty(category = "pyramidui_cpp", formatToHexString = true)
  public long getCObject() {
    Object cObject = getTag(PRUtils.viewCObjectTag());
    if (cObject == null) {
      return 0L;
    }
    if (cObject instanceof Long) {
      return ((Long) cObject).longValue();
    }

    throw new RuntimeException("Unexpected type for CObject tag of PRViewGroup " + this);
  }

  /**
   * Selects how onTouchEvent handles events; the field defaults to SingleTouch.
   */
  static enum TouchEventMode {
    Disabled,
    SingleTouch,
    MultiTouch,
  }

  void setTouchEventMode(TouchEventMode mode) {
    mTouchEventMode = mode;
  }

  /**
   * Both modes are ignored and the spec sizes are taken as they are, so an AT_MOST or UNSPECIFIED
   * spec still yields the size passed in. The native layout call runs before the loop that reads
   * each child's params.
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(widthSize, heightSize);
    if (getCObject() != 0L) {
      PyramidUIJNI.viewgroupLayoutChildren(getCObject());
    }
    int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i) {
      final View child = getChildAt(i);
      // Children that are GONE or carry params of another class are neither measured nor laid out
      // here.
      if (child.getVisibility() == View.GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
        continue;
      }

      final LayoutParams params = (LayoutParams) child.getLayoutParams();
      // Each child is measured EXACTLY at its params width and height, whatever the parent's own
      // specs were.
      measureChild(child, MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
    }
  }

  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i) {
      final View child = getChildAt(i);
      if (child.getVisibility() == View.GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
        continue;
      }

      final LayoutParams params = (LayoutParams) child.getLayoutParams();

      // Position comes from the params and size from the last measurement; l, t, r and b are not
      // used.
      child.layout(params.mX, params.mY, params.mX + child.getMeasuredWidth(), params.mY + child.getMeasuredHeight());
    }
  }

  /**
   * Defaults place a child at 0,0 with zero size until its params are replaced.
   */
  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new PRViewGroup.LayoutParams(0, 0, 0, 0);
  }

  /**
   * A child that arrives with PyramidUIJNI's dummy params gets default PRViewGroup params before
   * it is added; any other params pass through unchanged.
   */
  @Override
  public void addView(View child, int index) {
    ViewGroup.LayoutParams layout = child.getLayoutParams();
    if (layout != null && layout instanceof PyramidUIJNI.PRInitialDummyLayoutParams) {
      layout = generateDefaultLayoutParams();
      if (layout == null) {
        throw new IllegalArgumentException("generateDefaultLayoutParams must not return null");
      }
      child.setLayoutParams(layout);
    }

    super.addView(child, index);
  }

  /**
   * Returns false in Disabled mode so the event is not consumed; in both other modes every event
   * is consumed, even the ones the dispatchers ignore.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mTouchEventMode == TouchEventMode.Disabled) {
      return false;
    }
    if (mTouchEventMode == TouchEventMode.SingleTouch) {
      dispatchTouchEventSingleTouchMode(event);
    } else {
      dispatchTouchEventMultiTouchMode(event);
    }

    return true;
  }

  /**
   * Tracks one pointer in mSingleTouchID, where -1 means none. Only ACTION_DOWN starts a touch,
   * and up and move events are reported only when they come from the tracked pointer. Example:
   * finger 0 goes down, then finger 1 goes down and lifts. Only finger 0's down is sent, and the
   * touch stays active until finger 0 lifts or the gesture is cancelled.
   */
  private void dispatchTouchEventSingleTouchMode(MotionEvent event) {
    final int action = MotionEventCompat.getActionMasked(event);
    final int index = MotionEventCompat.getActionIndex(event);
    final int pointerId = MotionEventCompat.getPointerId(event, index);
    // These are the coordinates of the pointer at the action index, scaled before they go to the
    // native side.
    final float x = MotionEventCompat.getX(event, index) * PyramidUIJNI.sInvScaleFactor;
    final float y = MotionEventCompat.getY(event, index) * PyramidUIJNI.sInvScaleFactor;

    if (mSingleTouchID == -1) {
      // Only start a touch action if we don't already
      // have an active touch.
      if (action == MotionEvent.ACTION_DOWN) {
        mSingleTouchID = pointerId;

        PyramidUIJNI.viewSingleTouchEvent(getCObject(), PyramidUIJNI.TouchEventDown, x, y);
      }
    } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
      if (mSingleTouchID == pointerId) {
        PyramidUIJNI.viewSingleTouchEvent(getCObject(), PyramidUIJNI.TouchEventUp, x, y);
        mSingleTouchID = -1;
      }
    } else if (action == MotionEvent.ACTION_CANCEL) {
      // Cancel sends zero coordinates and clears the tracked pointer, whichever pointer was
      // active.
      PyramidUIJNI.viewSingleTouchEvent(getCObject(), PyramidUIJNI.TouchEventCancel, 0, 0);
      mSingleTouchID = -1;
    } else if (action == MotionEvent.ACTION_MOVE) {
      if (mSingleTouchID == pointerId) {
        PyramidUIJNI.viewSingleTouchEvent(getCObject(), PyramidUIJNI.TouchEventMove, x, y);
      }
    }
  }

  /**
   * Reports each pointer with its id. Down and up are sent at once. A move walks every pointer in
   * the event and sends only those whose position changed since the last report, kept in
   * mLastPointerPositionByID. Entries are removed on up and cleared on cancel.
   */
  private void dispatchTouchEventMultiTouchMode(MotionEvent event) {
    final int action = MotionEventCompat.getActionMasked(event);
    final int index = MotionEventCompat.getActionIndex(event);
    final int pointerId = MotionEventCompat.getPointerId(event, index);
    final float x = MotionEventCompat.getX(event, index) * PyramidUIJNI.sInvScaleFactor;
    final float y = MotionEventCompat.getY(event, index) * PyramidUIJNI.sInvScaleFactor;

    if (action == MotionEvent.ACTION_CANCEL) {
      // Cancel reports zero id and coordinates and forgets all positions, so the next move reports
      // every pointer again.
      PyramidUIJNI.viewMultiTouchEvent(getCObject(), PyramidUIJNI.TouchEventCancel, 0, 0, 0, 0);
      mLastPointerPositionByID.clear();
    } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      PyramidUIJNI.viewMultiTouchEvent(getCObject(), PyramidUIJNI.TouchEventDown, pointerId, x, y, 0);
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
      // Removing the entry means a later pointer that reuses this id starts without a stale
      // position.
      mLastPointerPositionByID.remove(pointerId);
      PyramidUIJNI.viewMultiTouchEvent(getCObject(), PyramidUIJNI.TouchEventUp, pointerId, x, y, 0);
    } else if (action == MotionEvent.ACTION_MOVE) {
      for (int i = 0; i < MotionEventCompat.getPointerCount(event); ++i) {
        int pId = MotionEventCompat.getPointerId(event, i);
        final float xx = MotionEventCompat.getX(event, i) * PyramidUIJNI.sInvScaleFactor;
        final float yy = MotionEventCompat.getY(event, i) * PyramidUIJNI.sInvScaleFactor;

        // The first move seen for a pointer is always reported, since no earlier position exists.
        // Example: pointer 2 at (5,5) is sent and stored, a next move still at (5,5) is skipped,
        // and (5,6) is sent and stored.
        if (!mLastPointerPositionByID.containsKey(pId)) {
          PyramidUIJNI.viewMultiTouchEvent(getCObject(), PyramidUIJNI.TouchEventMove, pId, xx, yy, 0);
          mLastPointerPositionByID.put(pId, new PointF(xx, yy));
        } else {
          PointF lastPosition = mLastPointerPositionByID.get(pId);
          // Only report a move when the pointer position actually changed.
          if (!lastPosition.equals(xx, yy)) {
            PyramidUIJNI.viewMultiTouchEvent(getCObject(), PyramidUIJNI.TouchEventMove, pId, xx, yy, 0);
            mLastPointerPositionByID.put(pId, new PointF(xx, yy));
          }
        }
      }
    }
  }

  /**
   * Id of the pointer that started the active single touch, or -1 when none is active.
   */
  private int mSingleTouchID = -1;

  private TouchEventMode mTouchEventMode = TouchEventMode.SingleTouch;
  /**
   * Last reported scaled position for each pointer id; used only in multi-touch mode.
   */
  private final HashMap<Integer, PointF> mLastPointerPositionByID = new HashMap<Integer, PointF>();
}
