/*
 * Runs PyramidUIJNI.timerFunc with the given userData on the constructing thread's Handler after
 * interval milliseconds, and again after each interval when repeat is set. discard sets a flag and
 * removes pending posts.
 */
package com.eltator.pyramidui;

import android.os.Handler;

public class Timer {
  public Timer(int interval, boolean repeat, long userData) {
    mInterval = interval;
    mRepeat = repeat;
    mUserData = userData;
    mHandler.postDelayed(mRunnable, interval);
  }

  public void discard() {
    mDiscarded = true;
    mHandler.removeCallbacks(mRunnable);
  }

  private Handler mHandler = new Handler();

  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      PyramidUIJNI.timerFunc(mUserData);
      // The check comes after the callback, so a discard made inside timerFunc still stops the
      // repeat.
      if (!mDiscarded && mRepeat) {
        mHandler.postDelayed(mRunnable, mInterval);
      }
    }
  };

  private boolean mDiscarded = false;
  private long mUserData;
  private boolean mRepeat;
  private int mInterval;
}
