/*
 * Pairs each Activity with a native context handle and keeps the pairs in a static map.
 * initPyramidUI does its work once per process: it registers lifecycle callbacks and initialises
 * the native side. createContext must run on the main thread and returns the existing context if
 * the activity already has one. Each context owns a watcher that polls the soft keyboard height
 * through reflection, reports changes to the native side and pulls focus to ancestor views when
 * the keyboard closes. The lifecycle callbacks restart the watcher on resume, stop it on stop and
 * drop the map entry on destroy.
 */
package com.eltator.pyramidui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PyramidUIContext {
  /**
   * Registered once on the Application. Each callback looks up the activity's context, so
   * activities without one are ignored.
   */
  static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // Stopping first removes any pending poll, so resuming does not queue a second, parallel
      // polling loop next to the one the constructor may have started.
      PyramidUIContext context = mContextByActivityContext.get(activity);
      if (context != null) {
        context.stopVirtualKeyboardWatcher();
        context.startVirtualKeyboardWatcher();
      }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
      PyramidUIContext context = mContextByActivityContext.get(activity);
      if (context != null) {
        context.stopVirtualKeyboardWatcher();
      }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      // Drops the map entry so a destroyed activity is no longer looked up; only destroyContext
      // frees the native handle.
      mContextByActivityContext.remove(activity);
    }
  }

  private Activity mActivity;

  /**
   * Building the watcher here starts polling at once if the reflective method was found.
   */
  private PyramidUIContext(long cObject, Activity activity) {
    mActivity = activity;
    mCObject = cObject;
    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    mVirtualKeyboardWatcher = new VirtualKeyboardWatcher(activity, mHandler, inputMethodManager);
  }

  public Activity getActivity() {
    return mActivity;
  }

  public void setPermissionResultFunc(long func) {
    mPermissionResultFunc = func;
  }

  /**
   * The null check on mApplication turns later calls into no-ops, so callbacks and native init
   * happen once per process.
   */
  public static void initPyramidUI(Context context) {
    if (mApplication != null) {
      return;
    }

    mApplication = (Application) context.getApplicationContext();
    PyramidUIContext.LifecycleCallbacks cb = new PyramidUIContext.LifecycleCallbacks();
    mApplication.registerActivityLifecycleCallbacks(cb);

    PyramidUIJNI.init(context);
  }

  /**
   * Returns null when called off the main thread or when the native side returns a 0 handle. A
   * second call for the same activity logs and returns the existing context without creating
   * another native one.
   */
  public static PyramidUIContext createContext(Activity activity) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      PRLog.e("createContext() must be called on the main UI thread!");
      return null;
    }
    if (mContextByActivityContext.containsKey(activity)) {
      PRLog.e("context already created");
      return mContextByActivityContext.get(activity);
    }

    initPyramidUI(activity);

    long cObject = PyramidUIJNI.createContext(activity);
    if (cObject == 0L) {
      PRLog.e("Failed to create pyramidui context");
      return null;
    }

    PyramidUIContext newContext = new PyramidUIContext(cObject, activity);
    mContextByActivityContext.put(activity, newContext);
    return newContext;
  }

  /**
   * Does nothing unless called on the main thread. Otherwise it frees the native handle,
   * unregisters the activity and stops keyboard polling.
   */
  public static void destroyContext(PyramidUIContext context) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      PRLog.e("destroyPyramidUI() must be called on the main UI thread!");
      return;
    }
    PyramidUIJNI.destroyContext(context.mCObject);
    // From here on getCObject returns 0, and the activity may create a new context.
    context.mCObject = 0L;
    mContextByActivityContext.remove(context.mActivity);
    context.stopVirtualKeyboardWatcher();
  }

  private void startVirtualKeyboardWatcher() {
    mVirtualKeyboardWatcher.start();
  }

  private void stopVirtualKeyboardWatcher() {
    mVirtualKeyboardWatcher.stop();
  }

  public long getCObject() {
    return mCObject;
  }

  static String getLocalizedString(Context context, int id) {
    return context.getString(id);
  }

  /**
   * success holds only when at least one result exists and every result is granted, so an empty
   * array counts as failure. The native side receives 0 for success and 1 for failure.
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean success = grantResults.length > 0;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        success = false;
      }
    }

    // Only request codes 30000 (camera) and 30001 (microphone) are handled, and the static
    // permissionResultFunc is reset to 0 after one use. Other codes return false.
    switch (requestCode) {
      case PyramidUIJNI.PermissionTypeCamera:
      case PyramidUIJNI.PermissionTypeMicrophone:
        PyramidUIJNI.permissionResult(success ? 0 : 1, PyramidUIJNI.permissionResultFunc);
        PyramidUIJNI.permissionResultFunc = 0;
        return true;
    }

    return false;
  }

  private long mCObject = 0L;
  private long mPermissionResultFunc = 0L;
  private static Application mApplication;
  /**
   * Keyed by activity; entries leave through destroyContext or onActivityDestroyed.
   */
  private static Map<Context, PyramidUIContext> mContextByActivityContext =
      new HashMap<Context, PyramidUIContext>();

  private final VirtualKeyboardWatcher mVirtualKeyboardWatcher;
  /**
   * A no-argument Handler binds to the constructing thread's looper, which createContext requires
   * to be the main one, so keyboard polls run on the UI thread.
   */
  private final Handler mHandler = new Handler();

  /**
   * Polls the keyboard height through an InputMethodManager method looked up by name. If that
   * method or the manager is missing, the constructor does not start polling, and any later start
   * runs once and returns without rescheduling.
   */
  private class VirtualKeyboardWatcher {
    VirtualKeyboardWatcher(Activity activity, Handler handler, InputMethodManager imm) {
      mActivity = activity;
      mHandler = handler;
      mInputMethodManager = imm;
      // A lookup failure leaves the method null instead of throwing.
      Method method = null;
      try {
        method = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
      } catch (NoSuchMethodException e) {
      }
      mInputMethodManager_Method_getInputMethodWindowVisibleHeight = method;

      if (mInputMethodManager != null &&
          mInputMethodManager_Method_getInputMethodWindowVisibleHeight != null) {
        start();
      }
    }

    /**
     * Posts one poll after the interval. Each run reposts itself, so calling start twice without
     * stop doubles the polling.
     */
    void start() {
      mHandler.postDelayed(mRunnable, mVirtualKeyboardWatcherIntervalMs);
    }

    void stop() {
      mHandler.removeCallbacks(mRunnable);
    }

    private WeakReference<View> mFocusViewWithVirtualKeyboardOpen = null;
    private int mKeyboardHeight = 0;

    private final Runnable mRunnable = new Runnable() {
      @Override
      public void run() {
        if (mInputMethodManager == null) {
          return;
        }
        if (mInputMethodManager_Method_getInputMethodWindowVisibleHeight == null) {
          return;
        }

        // A failed invocation or a non-Integer result ends the loop without reposting, so polling
        // stays off until the next start.
        int keyboardHeight;
        try {
          Object result =
              mInputMethodManager_Method_getInputMethodWindowVisibleHeight.invoke(mInputMethodManager);

          if (!(result instanceof Integer)) {
            return;
          }

          keyboardHeight = ((Integer) result).intValue();
        } catch (InvocationTargetException e) {
          return;
        } catch (IllegalAccessException e) {
          return;
        }

        View focusView = (mActivity == null) ? null : mActivity.getCurrentFocus();
        final View prev = (mFocusViewWithVirtualKeyboardOpen == null)
            ? null : mFocusViewWithVirtualKeyboardOpen.get();

        // Only changes in height are reported, as an open flag plus the scaled height. Example:
        // going from 0 to 800 reports open with 800 times sInvScaleFactor, and a following 800
        // reports nothing.
        if (mKeyboardHeight != keyboardHeight) {
          PyramidUIJNI.keyboardChanged(PyramidUIContext.this.mCObject,
              keyboardHeight > 0, keyboardHeight * PyramidUIJNI.sInvScaleFactor);
          mKeyboardHeight = keyboardHeight;
        }

        if (keyboardHeight > 0) {
          // Keyboard just opened or changed in height. Get the new focus view.
          if (prev != focusView) {
            if (focusView != null) {
              // The weak reference does not keep the focused view from being collected; a cleared
              // reference reads as no previous view.
              mFocusViewWithVirtualKeyboardOpen = new WeakReference<View>(focusView);
            } else {
              mFocusViewWithVirtualKeyboardOpen = null;
            }
          }
        } else {
          // keyboard is closed
          if (prev != null && focusView == prev && prev instanceof TextView) {
            ViewParent vp = focusView.getParent();
            while (vp != null) {
              if (vp instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) vp;
                vg.setFocusable(true);
                vg.setFocusableInTouchMode(true);
                vg.requestFocus();
              }
              vp = vp.getParent();
            }
          }
        }

        // Reposting at the end keeps polling every 500 ms; the early returns above skip it.
        mHandler.postDelayed(mRunnable, mVirtualKeyboardWatcherIntervalMs);
      }
    };

    private static final long mVirtualKeyboardWatcherIntervalMs = 500L;

    private final Handler mHandler;
    private final InputMethodManager mInputMethodManager;
    private final Method mInputMethodManager_Method_getInputMethodWindowVisibleHeight;
    private Activity mActivity;
  }
}
