/*
 * Gives a native UI layer static operations on Android views (create, lay out, style, animate),
 * plus dialogs, asset loading, permissions and device queries; the declared native methods carry
 * user events and results the other way. Positions and sizes cross the boundary in
 * density-independent units: sScaleFactor turns them into pixels on the way in and sInvScaleFactor
 * turns pixels back on the way out, so init must run first to set both and to create the Handler
 * that appDoAsync uses. Strings cross as UTF-8 byte arrays through stringToByteArray and
 * byteArrayToString. Native objects appear only as long handles, attached to views as a tag or
 * passed back unchanged in callbacks. Animations and message boxes live in static maps keyed by
 * integer ids that the native side holds.
 */
package com.eltator.pyramidui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static state and methods; the public constructor creates an instance with no state of
 * its own.
 */
public class PyramidUIJNI
{
    public PyramidUIJNI()
    {

    }

// Loglevels for PRLog.java
    final static int PR_LOG_LEVEL_VERBOSE = 0;
    final static int PR_LOG_LEVEL_DEBUG   = 1;
    final static int PR_LOG_LEVEL_INFO    = 2;
    final static int PR_LOG_LEVEL_WARNING = 3;
    final static int PR_LOG_LEVEL_ERROR   = 4;
    final static int PR_LOG_LEVEL_FATAL   = 5;

    // Touch event types
    final static int TouchEventDown   = 0;
    final static int TouchEventMove   = 1;
    final static int TouchEventUp     = 2;
    final static int TouchEventCancel = 3;

    // Permission types for requestPermission()
    public final static int PR_OFFSET = 30000;
    /**
     * The permission type also serves as the request code passed to
     * ActivityCompat.requestPermissions, so a result arrives with 30000 for camera and 30001 for
     * microphone.
     */
    final static int PermissionTypeCamera =     PR_OFFSET;
    final static int PermissionTypeMicrophone = PR_OFFSET + 1;


    // Enum indices/values
    private enum Type
    {
        Unset,
        Int8,
        Int16,
        Int32,
        Int64,
        Uint8,
        Uint16,
        Uint32,
        Uint64,
        Float,
        String
    }

    /**
     * texteditSetMaxLength picks a mode by position through values(), so the declaration order
     * must stay Off, Chars, Bytes to match the numbers 0, 1, 2 kept in mValue.
     */
    private enum MaxTextLengthMode
    {
        Off(0),
        Chars(1),
        Bytes(2);

        private final int mValue;

        MaxTextLengthMode(int v)
        {
            mValue = v;
        }

        public int getValue() { return mValue; }
    }


    /**
     * viewCreate maps the incoming integer to a constant through values()[n], which uses
     * declaration order, not mValue. The two agree only because the constants are declared in
     * ascending order 0 to 17; inserting one out of order would shift every later id.
     */
    private enum ViewClass
    {
        View(0),
        ViewGroup(1),
        Label(2),
        Textedit(3),
        Button(4),
        VerticalScrollView(5),
        Imageview(6),
        GlView(7),
        Switch(8),
        Throbber(9),
        Slider(10),
        TimePicker(11),
        ProgressBar(12),
        HorizontalScrollView(13),
        CustomPaintView(14),
        WebView(15),
        TableView(16),
        TableCellView(17);

        private final int mValue;

        ViewClass(int v)
        {
            mValue = v;
        }

        public int getValue() { return mValue; }
    }

    /**
     * appGetSystemInfo also indexes by declaration position, so the common entries 0 to 6 and the
     * platform entries 7 to 12 must stay in numeric order.
     */
    enum SystemInfo
    {

        // Common
        PhysicalScreenWidthPortrait(0),
        PhysicalScreenHeightPortrait(1),
        ScaleFactor(2),
        PixelPerCmX(3),
        PixelPerCmY(4),
        AppPackageNameString(5),
        AppVersionString(6),

        // Android specific
        AndroidAppVersionCode(7),
        AndroidMinSdkVersion(8),
        AndroidTargetSdkVersion(9),
        PhysicalScreenWidth(10),
        PhysicalScreenHeight(11),
        AndroidSdkVersion(12);

        private final int mValue;

        SystemInfo(int v)
        {
            mValue = v;
        }

        public int getValue() { return mValue; }
    }


    // Global values

    static float sScaleFactor = 1.0f;
    /**
     * sScaleFactor is the display density in pixels per dp and sInvScaleFactor is its reciprocal;
     * both stay 1.0 until init runs. With density 2.625, a 100 dp width becomes 262.5 px and is
     * cast to 262, and 262 px reads back as about 99.8 dp.
     */
    static float sInvScaleFactor = 1.0f;

    /**
     * Encodes the Java string as UTF-8 bytes for the native side; no terminating zero is added.
     */
    public static byte[] stringToByteArray(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // Opposite step of stringToByteArray
    // Does NOT zero terminate a string, as UTF8 is allowed to form zero within any byte array
    static String byteArrayToString(byte[] a)
    {
        // Null and zero-length arrays both decode to the empty string, so this method never
        // returns null.
        if (a == null || a.length == 0)
        {
            return "";
        }

        return new String(a, StandardCharsets.UTF_8);
    }


    /**
     * Must run before any dp/px conversion and before appDoAsync(true). It reads the density from
     * the given context and builds sHandler with the no-argument Handler constructor, which binds
     * to the Looper of the calling thread.
     */
    static void init(Context viewContext)
    {
        DisplayMetrics metrics = viewContext.getResources().getDisplayMetrics();
        sScaleFactor = metrics.density;
        sInvScaleFactor = 1.0f / sScaleFactor;

        sHandler = new Handler();
    }


    // Wrapper around Cpp functions - don't call Cpp functions directly from app

    public static void setMinLogLevel(int minLogLevel)
    {
        // Stores the minimum level in PRLog's shared static field; the value is one of the
        // PR_LOG_LEVEL constants, from 0 for verbose to 5 for fatal.
        PRLog.m_MinLogLevel = minLogLevel;
    }

    /**
     * Entry points implemented in native code. Each long argument is a handle owned by the native
     * side; in this class it is only stored, tagged on a view or passed back, never interpreted.
     */
    public static native long createContext (Activity context);
    public static native View createMainView (Context viewContext, long contextObject);
    public static native void destroyContext (long contextObject);
    public static native void valueSetToFloat(long ctxObject, float val);
    public static native void valueSetToInt32(long ctxObject, int val32);
    public static native void valueSetToString(long ctxObject, byte[] str);
    public static native void buttonDown(long buttonObject);
    public static native void buttonUp(long buttonObject);
    public static native void buttonCancel(long buttonObject);
    public static native void scrollViewDidScroll(long scrollViewObject);
    public static native void scrollViewBeginDragging(long scrollViewObject);
    public static native void viewSingleTouchEvent(long viewObject, int touchEvent, float x, float y);
    public static native void viewMultiTouchEvent(long viewObject, int touchEvent, int numPoints, float x, float y, int pointIndex);
    public static native void texteditFocusChanged(long textfieldObject, boolean hasFocus);
    public static native boolean texteditEnterPressed(long textfieldObject);
    public static native void texteditTextChanged(long textfieldObject, byte[] utf8Text);
    public static native void showMessageBoxResult(long pybfunc, int buttonid);
    public static native void showGetTextDialogResult(long pybfunc, int buttonid, byte[] resultText);
    public static native void messageBoxButtonClicked(long pymsgboxobject, int buttonId);
    public static native void timerFunc(long pytimerObject);
    public static native void switchCheckedChanged(long switchObject, boolean isChecked);
    public static native void sliderValueChanged(long sliderObject, float val);
    public static native void timepickerValueChanged(long timepickerObject, long sec);
    public static native void glviewCall(View view, int call, float posx, float posy);
    public static native void glviewCustomCall(long ffunc);
    public static native void nativeInit();
    public static native void tableViewCellHandleTransform(long cellViewObject, float progress);
    public static native void tableViewCellEndTransform(long cellViewObject);
    public static native void keyboardChanged(long contextObject, boolean keyboardVisible, float keyboardHeight);
    public static native void permissionResult(int result, long callback);
    /**
     * Called from the end listener that animStart installs, with finished true, the animation id
     * and the endBlock handle given to animStart.
     */
    public static native void animStopped(boolean finished, int animId, long state);
    public static native void onPaint(long viewObject, PRCustomPaintView.PaintContext paintContext);



    public static native void appAsyncOp(long ffunctionObject);
    public static native void biometricAuthResult(long callback, boolean result);

    static public void glviewWaitForPostedCalls(View view) {
    }

    // Password storage, not implemented on Android

    public static boolean utilsSavePassword(byte[] service, byte[] password)
    {
        return true;
    }

    public static byte[] utilsLoadPassword(byte[] service)
    {

        return null;
    }

    public static boolean utilsDeletePassword(byte[] service)
    {
        return true;
    }



    ///////////////////////////////////////////////////////////////////////////
    // Wrappers for creating the corresponding views


    static class PRInitialDummyLayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * This separate LayoutParams type marks views that have no frame yet. viewGetFrame reads a
         * stored frame only from PRViewGroup.LayoutParams, so for these views it falls back to the
         * view's own position and measured size.
         */
        PRInitialDummyLayoutParams(int width, int height)
        {
            super(width, height);
        }
    }


    /**
     * Builds the Android view for a ViewClass number, attaches the native handle as a tag under
     * PRUtils.viewCObjectTag() so viewGetUserObject can recover it, and gives the view placeholder
     * layout params. A number outside 0 to 17 logs an error and returns null before any view is
     * built.
     */
    public static View viewCreate(int viewClassAsInt, Activity viewContext, long contextObject) {
        View view = null;

        PRLog.v("viewCreate start");
        if (viewClassAsInt < 0 || viewClassAsInt >= ViewClass.values().length) {
            PRLog.e("viewCreate(): Invalid/Unknown viewClass " + viewClassAsInt);
            return null;
        }

        ViewClass viewClass = ViewClass.values()[viewClassAsInt];

        switch (viewClass) {
            case View:
                view = new android.view.View(viewContext);
                break;
            case ViewGroup:
                view = new PRViewGroup(viewContext);
                break;
            case Label:
                // Labels and text edits start with sDefaultFontSize. appSetDefaultFontSize stores
                // that value already converted to pixels; before that call it is the raw value 20.
                view = new PRLabel(viewContext, sDefaultFontSize);
                break;
            case Textedit:
                view = new PRTextEdit(viewContext, sDefaultFontSize);
                break;
            case Button:
                view = new PRButton(viewContext);
                break;
            case VerticalScrollView:
                PRLog.d("creating PRVerticalScrollView, viewContext=" + viewContext);
                view = new PRVerticalScrollView(viewContext);
                break;
            case HorizontalScrollView:
                PRLog.d("creating PRHorizontalScrollView, viewContext=" + viewContext);
                view = new PRHorizontalScrollView(viewContext);
                break;
            case Imageview:
                view = new PRImageView(viewContext);
                break;
            case GlView:
                view = new PRGLView(viewContext);
                break;
            case Switch:
                view = new PRSwitch(viewContext);
                break;

            case Throbber:
                view = new PRThrobber(viewContext);
                break;

            case Slider:
                view = new PRSlider(viewContext);
                break;

            case TimePicker:
                view = new PRTimePicker(viewContext);
                break;
            case ProgressBar:
                view = new PRProgressBar(viewContext);
                break;
            case CustomPaintView:
                view = new PRCustomPaintView(viewContext);
                break;
            case WebView:
                view = new PRWebView(viewContext);
                break;
            case TableCellView:
                view = new PRTableViewCell(viewContext);
                break;
            case TableView:
                view = new PRTableView(viewContext);
                break;

            default:
                PRLog.e("viewCreate(): Invalid viewClass " + viewClass + "(" + viewClassAsInt + ")");
                return null;
        }

        // The handle is stored boxed as a Long, which viewGetUserObject casts back.
        view.setTag(PRUtils.viewCObjectTag(), contextObject);

        // Initially all views get dummy layout params until a frame is set
        view.setLayoutParams(new PRInitialDummyLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        PRLog.v("viewCreate end");
        return view;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Wrappers for manipulating views
    public static native void viewgroupLayoutChildren(long viewObject);


    /**
     * Returns 0 both when no handle was tagged and when the tag holds something other than a Long,
     * because the ClassCastException is caught and logged.
     */
    public static long viewGetUserObject(View view)
    {
        try {
            Long retVal = (Long) view.getTag(PRUtils.viewCObjectTag());
            if (retVal == null)
            {
                return 0;
            }

            return retVal;
        }
        catch(Exception e)
        {
            PRLog.e("viewGetUserObject: Failed to get user object, exception: " + e);
            PRLog.e("viewGetUserObject: view: " + view);
            return 0;
        }
    }

    /**
     * Depth-first identity search through all descendants, not only direct children; it returns as
     * soon as it finds a match.
     */
    private static boolean viewGroupHasChild(ViewGroup viewGroup, View view)
    {
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if (child == view)
            {
                return true;
            }

            // Search nested view groups recursively
            if (child instanceof ViewGroup && viewGroupHasChild((ViewGroup) child, view))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only detaches the view from its parent; the handle tag and all other view state stay on the
     * view. The cast assumes the parent is a ViewGroup.
     */
    public static void viewDestroy(View view) {
        PRLog.v("viewDestroy start");


        if (view.getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }

        PRLog.v("viewDestroy end");
    }

    /**
     * Returns true whenever the view had a parent, including the case where indexOfChild gave -1
     * and nothing was removed; false means the view was already detached.
     */
    public static boolean viewRemoveFromParent(View view) {
        boolean removed = false;

        PRLog.v("viewRemoveFromParent start");
        ViewParent viewParent = view.getParent();

        if (viewParent != null) {
            ViewGroup parent = (ViewGroup) viewParent;

            int index = parent.indexOfChild(view);
            if (index != -1) {
                parent.removeViewAt(index);
            }
            removed = true;
        }
        PRLog.v("viewRemoveFromParent end");

        return removed;
    }

    /**
     * The parent is cast to View, so a detached view yields null.
     */
    public static View viewGetParent(View view) {

        PRLog.v("viewGetParent");

        return (View) view.getParent();
    }

    public static void viewSetEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    public static boolean viewIsEnabled(View view) {
        return view.isEnabled();
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public static boolean viewIsVisible(View view) {
        PRLog.v("viewIsVisible");
        return view.getVisibility() == View.VISIBLE;
    }




    /**
     * Hiding uses GONE, so the view also stops taking layout space. The enabled flag follows
     * visibility: showing a view re-enables it even if viewSetEnabled(false) was called earlier.
     */
    public static void viewSetVisible(View view, boolean vis) {
        PRLog.v("viewSetVisible: " + vis);
        view.setVisibility(vis ? View.VISIBLE : View.GONE);
        view.setEnabled(vis);
    }

    /**
     * Background color, gradients, border and corner radius all write into this one
     * GradientDrawable, so they combine instead of replacing each other. An existing
     * GradientDrawable is reused as it is. Otherwise a new transparent one replaces the background
     * and takes the color of a previous ColorDrawable; any other background type, such as a
     * bitmap, is dropped.
     */
    private static GradientDrawable getOrCreateGradientDrawable(View view)
    {
        GradientDrawable drawable;

        // Will return null for no background drawable set
        if (view.getBackground() instanceof GradientDrawable)
        {
            // Has already a gradient drawable, grab it
            drawable = (GradientDrawable)view.getBackground();
            return drawable;
        }

        drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);

        // If already a ColorDrawable, copy color for consistency.
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable)view.getBackground();
            drawable.setColor(colorDrawable.getColor());
        }

        view.setBackground(drawable);

        return drawable;
    }

    /**
     * Changes only the fill of the shared drawable, so a border or corner radius set earlier
     * survives.
     */
    public static void viewSetBackgroundColor(View view, int color) {
        PRLog.v("viewSetBackgroundColor: " + color);

        GradientDrawable gradientDrawable = getOrCreateGradientDrawable(view);

        // setColor() is available since API level 1, but ColorStateList only since API level 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ColorStateList colorStateList = ColorStateList.valueOf(color);
            gradientDrawable.setColor(colorStateList);
        }
        else
        {
            gradientDrawable.setColor(color);
        }
    }

    /**
     * Reads the color back from either background type. A GradientDrawable reports its color only
     * from API 24 on. Below that, when getColor returns null, and for any other or missing
     * background, the result is Color.TRANSPARENT.
     */
    public static int viewGetBackgroundColor(View view) {

        PRLog.v("viewGetBackgroundColor start");
        Drawable background = view.getBackground();

        if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable)background;
            return colorDrawable.getColor();
        }

        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable)background;

            // GradientDrawable.getColor() is available from API level 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ColorStateList colorStateList = gradientDrawable.getColor();
                if (colorStateList != null) {
                    return colorStateList.getDefaultColor();
                }
            }
        }

        PRLog.v("viewGetBackgroundColor end");
        return Color.TRANSPARENT;
    }


    static public void viewSetAlpha(View view, float alpha) {

        PRLog.v("viewSetAlpha: " + alpha);
        // Android API level 11
        view.setAlpha(alpha);
        PRLog.v("viewSetAlpha end");
    }

    static public float viewGetAlpha(View view) {

        PRLog.v("viewGetAlpha");
        // Android API level 11
        return view.getAlpha();
    }



    /**
     * requestLayout only schedules a new layout pass; nothing is measured inside this call.
     */
    static public void viewLayout(View view) {
        PRLog.v("viewLayout start");
        view.requestLayout();
        PRLog.v("viewLayout end");
    }

    /**
     * invalidate schedules a redraw for the next frame and leaves layout untouched.
     */
    static public void viewRedraw(View view)
    {
        PRLog.v("viewLayout start");
        view.invalidate();
        PRLog.v("viewLayout end");
    }

    /**
     * Converts the dp start and end points into a drawable size and a relative gradient center.
     * With start (0,0), end (100,40), scale 2 and a 400x160 px view: dw2 = 100 and dh2 = 40, the
     * center is (0.25, 0.25) and the size is 200x80 px. The divisions use the view's current pixel
     * size, so the view should already be laid out.
     */
    static public void viewSetLinearGradient(View view, float startX, float startY, float endX, float endY,
                                             int color0, int color1)
    {
        GradientDrawable drawable = getOrCreateGradientDrawable(view);

        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setColors(new int[] { color0, color1 });
        drawable.setShape(GradientDrawable.RECTANGLE);

        final float dw2 = (endX - startX) * 0.5f * sScaleFactor;
        final float dh2 = (endY - startY) * 0.5f * sScaleFactor;

        final float centerX = dw2 / view.getWidth();
        final float centerY = dh2 / view.getHeight();

        drawable.setSize((int)(2.0f * dw2), (int)(2.0f * dh2));
        drawable.setGradientCenter(centerX, centerY);
    }


    /**
     * Converts the center from dp to a fraction of the measured size, which is what
     * setGradientCenter expects. With centerX 50 dp, scale 2 and a measured width of 200 px, the
     * fraction is 0.5. The radius is passed in pixels. Because the fraction divides by the
     * measured size, the view must have been measured first.
     */
    static public void viewSetRadialGradient(View view, float centerX, float centerY, float radius,
                                                  int startColor, int endColor)
    {
        GradientDrawable drawable = getOrCreateGradientDrawable(view);

        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setColors(new int[] {startColor, endColor});
        drawable.setGradientRadius(radius * sScaleFactor);

        float width = view.getMeasuredWidth();
        float height = view.getMeasuredHeight();

        // Coordinates relative to 0..1 (left..right, top..down)
        centerX *= sScaleFactor;
        centerY *= sScaleFactor;
        centerX /= width;
        centerY /= height;


        drawable.setGradientCenter(centerX, centerY);


        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        }
        else {
            // JELLY_BEAN, API level 16
            view.setBackground(drawable);
        }
    }

    // Returns array with [ width, height ] values
    public static float[] viewGetWindowSize(View view)
    {
        // The cast requires the view's context to be an Activity. Display.getSize, unlike the
        // getRealSize used in appGetSystemInfo, can leave out system decorations; its pixel result
        // is returned in dp.
        Activity a = (Activity)view.getContext();
        Display display = a.getWindowManager().getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);

        return new float[] { point.x * sInvScaleFactor, point.y * sInvScaleFactor };
    }

    /**
     * Returns [x, y, width, height] in dp. A frame stored by viewSetFrame or animFrame is read
     * straight from PRViewGroup.LayoutParams, so it is available before layout runs. Otherwise the
     * position comes from getLeft and getTop, and the size from the last measure pass.
     */
    public static float[] viewGetFrame(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        float[] ret;
        if (lp instanceof PRViewGroup.LayoutParams) {
            PRViewGroup.LayoutParams plp = (PRViewGroup.LayoutParams) lp;

            ret = new float[4];
            ret[0] = plp.mX * sInvScaleFactor;
            ret[1] = plp.mY * sInvScaleFactor;
            ret[2] = plp.width * sInvScaleFactor;
            ret[3] = plp.height * sInvScaleFactor;

            return ret;
        }

        ret = new float[4];
        ret[0] = view.getLeft() * sInvScaleFactor;
        ret[1] = view.getTop() * sInvScaleFactor;
        ret[2] = view.getWidth() * sInvScaleFactor;
        ret[3] = view.getHeight() * sInvScaleFactor;

        // The measured size overwrites the laid-out size computed just above, so a view sized only
        // by viewSizeThatFits still reports that size.
        ret[2] = view.getMeasuredWidth() * sInvScaleFactor;
        ret[3] = view.getMeasuredHeight() * sInvScaleFactor;

        return ret;
    }

    /**
     * Stores the frame as new PRViewGroup.LayoutParams in pixels, truncating each value. At scale
     * 1.5, a frame of (10.5, 3, 33, 20) dp becomes (15, 4, 49, 30) px. setLayoutParams also
     * requests a new layout.
     */
    public static void viewSetFrame(View view, float[] f) {

        if (view instanceof PRVerticalScrollView)
        {
            PRLog.d("viewSetFrame");
        }

        int x = (int)(f[0] * sScaleFactor);
        int y = (int)(f[1] * sScaleFactor);
        int w = (int)(f[2] * sScaleFactor);
        int h = (int)(f[3] * sScaleFactor);

        ViewGroup.LayoutParams lp = new PRViewGroup.LayoutParams(x, y, w, h);

        view.setLayoutParams(lp);
    }

    /**
     * Measures the view with AT_MOST specs built from the proposed dp size and returns the
     * measured size in dp. At scale 2, a proposed width of 150 dp becomes 300 px, and a height of
     * 1e9 dp becomes 2e9 px, which is clamped to 0x3FFFFFFF. A label that then measures 120x40 px
     * returns 60x20 dp. Throbbers skip measuring and report 50x50 dp.
     */
    public static float[] viewSizeThatFits(View view, float[] proposedSize) {
        PRLog.v("viewSizeThatFits start");

        if (view instanceof PRThrobber)
        {
            // We can't render a throbber without exactly knowing its frame rect.
            // Choose a default width, height.
            return new float[] { 50, 50 };
        }


        float[] measuredSize = new float[2];

        int w = (int)(proposedSize[0] * sScaleFactor);
        int h = (int)(proposedSize[1] * sScaleFactor);

        // MeasureSpec sizes are limited to 30 bits, so clamp to 0x3FFFFFFF.
        if (w > 0x3FFFFFFF) {
            w = 0x3FFFFFFF;
        }
        if (h > 0x3FFFFFFF) {
            h = 0x3FFFFFFF;
        }

        int widthSpec  = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);

        // measure also updates getMeasuredWidth and getMeasuredHeight, which viewGetFrame reads
        // later for views that have no stored frame.
        view.measure(widthSpec, heightSpec);

        measuredSize[0] = view.getMeasuredWidth();
        measuredSize[1] = view.getMeasuredHeight();

        PRLog.v("viewSizeThatFits end, measured size in pixels: "
                + view.getMeasuredWidth() + "," + view.getMeasuredHeight()
                + ", dp: " + (view.getMeasuredWidth() * sInvScaleFactor) + "," + (view.getMeasuredHeight() * sInvScaleFactor));

        measuredSize[0] *= sInvScaleFactor;
        measuredSize[1] *= sInvScaleFactor;

        return measuredSize;
    }

    // Padding is given as [ left, right, top, bottom ]
    public static void viewSetPadding(View view, float[] padding) {
        PRLog.v("viewSetPadding start");
        int left = (int)(padding[0] * sScaleFactor);
        int right =(int)(padding[1] * sScaleFactor);
        int top =  (int)(padding[2] * sScaleFactor);
        int bottom=(int)(padding[3] * sScaleFactor);

        view.setPadding(left, top, right, bottom);
        PRLog.v("viewSetPadding end");
    }

    /**
     * Returns the same [left, right, top, bottom] order that viewSetPadding accepts, converted to
     * dp.
     */
    public static float[] viewGetPadding(View view) {
        float[] padding = new float[] { view.getPaddingLeft() * sInvScaleFactor,
                view.getPaddingRight() * sInvScaleFactor,
                view.getPaddingTop() * sInvScaleFactor,
                view.getPaddingBottom() * sInvScaleFactor};

        return padding;
    }

    /**
     * PRTextEdit is tested before the generic TextView branch, so a text edit always goes through
     * setTextWithoutEvent. A null or empty array sets an empty string.
     */
    public static void viewSetText(View view, byte[] text) {

        if (view instanceof PRTextEdit) {
            PRTextEdit textFieldView = (PRTextEdit) view;
            try {
                textFieldView.setTextWithoutEvent(byteArrayToString(text));
            }
            catch(Exception e)
            {
                PRLog.e("Error trying to set text on TextView: " + e);
            }

        }
        else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            try
            {
                textView.setText(byteArrayToString(text));
            }
            catch(Exception e)
            {
                PRLog.e("Error trying to set text on TextView: " + e);
            }
        }
        else if (view instanceof PRLabel)
        {
            PRLabel prLabel = (PRLabel)view;
            prLabel.setText(byteArrayToString(text));
        }
        else {
            PRLog.w("viewSetText(): unexpected type for view: " + view);
        }
    }

    /**
     * The name is an asset path handed to Typeface.createFromAsset; views of any other type are
     * ignored.
     */
    public static void viewSetFont(View view, byte[] fontName)
    {
        String fontname = byteArrayToString(fontName);

        if (view instanceof TextView)
        {
            TextView textView = (TextView)view;
            textView.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), fontname));
        }
        else if (view instanceof PRLabel)
        {
            PRLabel prLabel = (PRLabel)view;
            prLabel.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), fontname));
        }
    }

    /**
     * Unsupported views return an empty UTF-8 array rather than null.
     */
    public static byte[] viewGetText(View view) {
        String s = "";

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            s = textView.getText().toString();
        }
        else if (view instanceof PRLabel) {
            PRLabel prLabel = (PRLabel) view;
            s = prLabel.getText();
        }
        else {
            PRLog.w("viewGetText(): unexpected type for view: " + view);
        }

        return stringToByteArray(s);
    }

    public static void viewSetTextColor(View view, int color) {
        PRLog.v("viewSetTextColor start");
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(color);
        }
        else if (view instanceof PRLabel) {
            PRLabel prLabel = (PRLabel) view;
            prLabel.setTextColor(color);
        }
        PRLog.v("viewSetTextColor end");
    }

    /**
     * Views with no text color return 0, which is transparent black.
     */
    public static int viewGetTextColor(View view) {
        PRLog.v("viewGetTextColor start");
        int color = 0;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            color = textView.getCurrentTextColor();
        }
        else if (view instanceof PRLabel) {
            PRLabel prLabel = (PRLabel) view;
            color = prLabel.getTextColor();
        }


        PRLog.v("viewGetTextColor end");
        return color;
    }

    /**
     * The size arrives in dp and is set in raw pixels with COMPLEX_UNIT_PX, so the system
     * font-scale setting does not change it.
     */
    public static void viewSetFontSize(View view, float sizeDip) {
        PRLog.v("viewSetFontSize start");

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDip * sScaleFactor);
        }
        else if (view instanceof PRLabel) {
            PRLabel prLabel = (PRLabel) view;
            prLabel.setTextSize(sizeDip * sScaleFactor);
        }
        PRLog.v("viewSetFontSize end");
    }

    /**
     * Returns TextView.getTextSize() in pixels, without the dp conversion that the setter applies;
     * PRLabel and any other view give 0.
     */
    public static float viewGetFontSize(View view) {
        PRLog.v("viewGetFontSize start");
        float fontSize = 0;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            fontSize = textView.getTextSize();
        }
        PRLog.v("viewGetFontSize end");
        return fontSize;
    }

    // Only works with single-line text views.
    static public float viewGetLineHeight(View view)
    {
       // For a TextView, the height runs from the font's top metric to its bottom metric, which
       // covers the font's tallest glyphs rather than the configured line spacing. The pixel
       // result is returned in dp.
       float lineHeightPx = 0;

       if (view instanceof TextView)
       {
           TextView textView = (TextView)view;
           TextPaint paint = textView.getPaint();
           Paint.FontMetrics fm = paint.getFontMetrics();
           lineHeightPx = fm.bottom - fm.top;
       }
       else if (view instanceof PRLabel)
       {
           PRLabel prLabel = (PRLabel)view;
           lineHeightPx = prLabel.getLineHeight();
       }

       return lineHeightPx * sInvScaleFactor;
    }


    /**
     * Sets the stroke of the shared drawable. A width between 0 and 1 px is raised to 1 px, and
     * any other width is truncated. At scale 1.5: 0.3 dp (0.45 px) gives 1 px, 1.2 dp (1.8 px)
     * gives 1 px, and 0 gives no border.
     */
    public static void viewSetBorder(View view, float borderWidth, int borderColor)
    {
        GradientDrawable drawable = getOrCreateGradientDrawable(view);

        float borderWidthPx = borderWidth * sScaleFactor;
        // Always have a 1 pixel border minimum (prevent borders to disappear on low display densities)
        if (borderWidthPx > 0.00001 && borderWidthPx < 1)
        {
            borderWidthPx = 1;
        }

        drawable.setStroke((int)borderWidthPx, borderColor);
    }

    /**
     * The radius is converted to pixels and set on the same drawable as the color and border, so
     * all of them share the rounded shape.
     */
    public static void viewSetCornerRadius(View view, float cornerRadius)
    {
        PRLog.v("viewSetCornerRadius start");

        GradientDrawable drawable = getOrCreateGradientDrawable(view);
        drawable.setCornerRadius(cornerRadius * sScaleFactor);
    }


    /**
     * Reuses the touch event numbers as mode numbers. 0 disables touch handling, 1 selects single
     * touch, and any other value, including 2 and 3, selects multi touch. Views other than
     * PRViewGroup only log a warning.
     */
    public static void viewSetTouchEventMode(View view, int mode)
    {
        if (view instanceof PRViewGroup)
        {
            PRViewGroup viewGroup = (PRViewGroup)view;
            if (mode == TouchEventDown)
            {
                viewGroup.setTouchEventMode(PRViewGroup.TouchEventMode.Disabled);
            }
            else if (mode == TouchEventMove)
            {
                viewGroup.setTouchEventMode(PRViewGroup.TouchEventMode.SingleTouch);
            }
            else
            {
                viewGroup.setTouchEventMode(PRViewGroup.TouchEventMode.MultiTouch);
            }
        }
        else
        {
            PRLog.w("viewSetTouchEventMode: view is not a PRViewGroup, cannot set touch event mode to " + mode);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // View Group Methods

    public static View viewgroupChildAt(View view, int index) {

        // A scroll view is replaced by its content view, so indexes refer to the children of that
        // content view.
        View childView = null;

        PRLog.v("viewgroupChildAt start");

        ViewGroup viewGroup = null;

        // We rely on a direct ViewGroup instance

        if (view instanceof PRVerticalScrollView)
        {
            PRVerticalScrollView scrollView = (PRVerticalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if (view instanceof PRHorizontalScrollView)
        {
            PRHorizontalScrollView scrollView = (PRHorizontalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if ((view instanceof ViewGroup)) {
            viewGroup = (ViewGroup) view;
        }

        PRLog.v("viewgroupChildAt end");

        if (viewGroup != null)
        {
            // getChildAt returns null for an index outside 0 to count-1, and that null becomes the
            // result.
            childView = viewGroup.getChildAt(index);
        }

        return childView;
    }

    /**
     * Finds childView by identity among the direct children of the resolved group. The result is
     * -1 when the child is absent or when view is not a group.
     */
    public static int viewgroupChildIndex(View view, View childView)
    {
        int index = -1;

        PRLog.v("viewgroupChildIndex start");

        ViewGroup viewGroup = null;

        // We rely on a direct ViewGroup instance
        if (view instanceof PRVerticalScrollView)
        {
            PRVerticalScrollView scrollView = (PRVerticalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if (view instanceof PRHorizontalScrollView)
        {
            PRHorizontalScrollView scrollView = (PRHorizontalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if ((view instanceof ViewGroup)) {
            viewGroup = (ViewGroup) view;
        }

        if (viewGroup != null)
        {
            for(int i = 0; i < viewGroup.getChildCount(); i++)
            {
                if (childView == viewGroup.getChildAt(i)) {
                    index = i;
                    break;
                }
            }
        }

        PRLog.v("viewgroupChildIndex end");


        return index;
    }

    /**
     * Uses the same scroll-view redirection as viewgroupChildAt and viewgroupChildIndex, so counts
     * and indexes agree; a view that is not a group counts 0.
     */
    public static int viewgroupChildCount(View view) {

        PRLog.v("viewgroupChildCount start");
        int count = 0;

        ViewGroup viewGroup = null;

        // We rely on a direct ViewGroup instance
        if (view instanceof PRVerticalScrollView)
        {
            PRVerticalScrollView scrollView = (PRVerticalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if (view instanceof PRHorizontalScrollView)
        {
            PRHorizontalScrollView scrollView = (PRHorizontalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if ((view instanceof ViewGroup)) {
            viewGroup = (ViewGroup) view;
        }

        if (viewGroup != null)
        {
            count = viewGroup.getChildCount();
        }

        PRLog.v("viewgroupChildCount end");

        return count;
    }


    /**
     * Inserts into the same resolved group as the other viewgroup methods, and pos -1 appends. An
     * addView failure, such as a child that still has another parent or an index beyond the child
     * count, is caught and logged instead of reaching the caller.
     */
    public static void viewgroupInsertChildView(View view, View child, int pos) {
        PRLog.d("viewgroupInsertChildView start view=" + view.getClass().getName() + " child=" + child.getClass().getName() + " pos=" + pos);


        // Cast view to ViewGroup

        ViewGroup viewGroup = null;

        if (view instanceof PRVerticalScrollView)
        {
            PRVerticalScrollView scrollView = (PRVerticalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if (view instanceof PRHorizontalScrollView)
        {
            PRHorizontalScrollView scrollView = (PRHorizontalScrollView)view;
            viewGroup = scrollView.getContentView();
        }
        else if ((view instanceof ViewGroup)) {
            viewGroup = (ViewGroup) view;
        }

        // Add child to group

        if (viewGroup != null) {

            if (pos == -1)
                pos = viewGroup.getChildCount();

            try {
                viewGroup.addView(child, pos);
            }
            catch (RuntimeException e)
            {
                PRLog.e("viewgroupInsertChildView: IllegalStateException: " + e);
            }

        } else {
            PRLog.e("viewGroup is null");
        }

        PRLog.v("viewgroupInsertChildView end");
    }

    // Related to implicit clipping of subview drawing on scroll views and view groups.
    static public void viewgroupSetClipChildren(ViewGroup viewGroup, boolean clipChildren)
    {
        viewGroup.setClipChildren(clipChildren);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Label methods

    public static void labelSetMaxNumberOfLines(View view, int numLines) {
        PRLog.v("labelSetNumberOfLines start");
        // Only PRLabel is handled. A limit of 0 means unlimited and is stored as
        // Integer.MAX_VALUE, so labelGetMaxNumberOfLines later reports that value rather than 0.
        if (view instanceof PRLabel) {
            PRLabel label = (PRLabel) view;

            if (numLines == 0)
            {
                numLines = Integer.MAX_VALUE;
            }

            label.setMaxLines(numLines);
        }

        PRLog.v("labelSetNumberOfLines end");
    }

    /**
     * Reads the limit from a TextView through TextViewCompat, or from a PRLabel; any other view
     * reports 0.
     */
    public static int labelGetMaxNumberOfLines (View view)
    {

        PRLog.v("labelGetNumberOfLines start");
        int numLines = 0;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            numLines = TextViewCompat.getMaxLines(textView);
        }
        else if (view instanceof PRLabel) {
            PRLabel label = (PRLabel) view;
            numLines = label.getMaxLines();
        }

        PRLog.v("labelGetNumberOfLines end");

        return numLines;
    }

    // Number of lines the label needs for the given width
    public static int labelGetNumberOfLines(View view, float widthInDp)
    {
        // Asks the label how many lines its text wraps into at the given width, converted to
        // pixels; views that are not labels give 0.
        int numLines = 0;

        if (view instanceof PRLabel) {
            PRLabel label = (PRLabel)view;
            numLines = label.getLineCount(widthInDp * sScaleFactor);


        }

        return numLines;
    }

    /**
     * Alignment numbers used on the native side. labelSetTextAlignment rejects 0 and anything
     * above 3.
     */
    private static final int TextAlignmentLeft = 1;
    private static final int TextAlignmentCenter = 2;
    private static final int TextAlignmentRight = 3;

    // Sets the text alignment setting for the given view (PRLabel or Android-native widget).
    // PRLabel maps the values internally onto its settings.
    public static void labelSetTextAlignment(View view, int textAlignment) {
        PRLog.v("labelSetTextAlignment start");

        int androidTextAlignment = 0;

        switch(textAlignment)
        {

            // Left and right map to VIEW_START and VIEW_END, which follow the layout direction, so
            // in a right-to-left layout Left aligns to the right edge.
            case TextAlignmentLeft:
                androidTextAlignment = View.TEXT_ALIGNMENT_VIEW_START;
                break;
            case TextAlignmentCenter:
                androidTextAlignment = View.TEXT_ALIGNMENT_CENTER;
                break;
            case TextAlignmentRight:
                androidTextAlignment = View.TEXT_ALIGNMENT_VIEW_END;
                break;
            default:
                PRLog.e("labelSetTextAlignment: Invalid textAlignment value " + textAlignment);
                return;
        }

        // PRLabel is tested before TextView, so a label receives the Android constant through its
        // own setter.
        if (view instanceof PRLabel) {
            PRLabel prLabel = (PRLabel)view;
            prLabel.setHorizontalTextAlignment(androidTextAlignment);
        }
        else if (view instanceof TextView)
        {
            // Also available on android native widgets
            TextView textView = (TextView)view;
            textView.setTextAlignment(androidTextAlignment);
        }
        PRLog.v("labelSetTextAlignment end");
    }


    /**
     * TEXT_START and TEXT_END map too. INHERIT, GRAVITY and views other than labels and TextViews
     * all report Left.
     */
    public static int labelGetTextAlignment(View view) {
        PRLog.v("labelGetTextAlignment start");


        int textAlignment = TextAlignmentLeft;

        if (view instanceof TextView || view instanceof PRLabel) {
            int alignment = view instanceof PRLabel ? ((PRLabel)view).getHorizontalTextAlignment() : ((TextView)view).getTextAlignment();
            switch(alignment)
            {
                // No match, treated as Left
                case View.TEXT_ALIGNMENT_INHERIT:
                case View.TEXT_ALIGNMENT_GRAVITY:
                    PRLog.d("labelGetTextAlignment: View has alignment " + alignment +
                            ", which has no match in pyramidui!");
                    break;

                case View.TEXT_ALIGNMENT_VIEW_START:
                case View.TEXT_ALIGNMENT_TEXT_START:
                    textAlignment = TextAlignmentLeft;
                    break;

                case View.TEXT_ALIGNMENT_CENTER:
                    textAlignment = TextAlignmentCenter;
                    break;

                case View.TEXT_ALIGNMENT_TEXT_END:
                case View.TEXT_ALIGNMENT_VIEW_END:
                    textAlignment = TextAlignmentRight;
                    break;

                default:
                    PRLog.w("labelGetTextAlignment: View has unexpected alignment " + alignment);
                    break;
            }

        }

        PRLog.v("labelGetTextAlignment end");
        return textAlignment;
    }

    ///////////////////////////////////////////////////////////////////////////
    // TextEdit methods

    public static void texteditFocus(View view, int property) {
        // Requests focus before showing the soft keyboard, because showSoftInput acts only on the
        // view that currently has focus.
        PRLog.v("texteditFocus");
        // The argument property is unused here.

        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        view.requestFocus();

        if (inputManager != null) {
            inputManager.showSoftInput(view, 0);
        }
    }

    public static void texteditSetHintText(View view, byte[] hint) {
        PRLog.v("texteditSetHintText start");
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            textView.setHint(byteArrayToString(hint));
        }

        PRLog.v("texteditSetHintText end");
    }

    public static byte[] texteditGetHintText(View view) {
        // A missing hint, or a view that is not a TextView, yields an empty array.
        String s = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence hint = textView.getHint();
            if (hint != null) {
                s = hint.toString();
            }
        }
        else {
            PRLog.w("texteditGetHintText(): unexpected type for view: " + view);
        }

        return stringToByteArray(s);
    }

    public static void texteditSetHintColor(View view, int color) {
        PRLog.v("texteditSetHintColor start");
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            textView.setHintTextColor(color);
        }

        PRLog.v("texteditSetHintColor end");
    }

    /**
     * Returns the default color of the hint ColorStateList; views that are not TextViews give 0.
     */
    public static int texteditGetHintColor(View view) {
        PRLog.v("texteditGetHintColor start");
        int color = 0;
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            ColorStateList colorStateList = textView.getHintTextColors();
            color = colorStateList.getDefaultColor();
        }

        PRLog.v("texteditGetHintColor end");
        return color;
    }

    // Not implemented on Android
    public static void texteditSetProperty(View view, int propInd, int propVal)
    {
        PRLog.v("texteditSetPropery");
        PRLog.i("texteditSetPropery: TODO");
    }


    public static void texteditSetType(View view, int fieldType)
    {
        PRLog.v("texteditSetType");

        // The cast has no type check, so the view must be a PRTextEdit.
        PRTextEdit prEditText = (PRTextEdit)view;

        prEditText.setType(fieldType);
    }


    /**
     * Replaces all input filters of the text edit with at most one length filter. An unknown mode
     * is logged and treated as Off, which installs an empty filter array and so removes any limit.
     * Chars limits UTF-16 code units through InputFilter.LengthFilter; Bytes limits the UTF-8 size
     * through BytesLengthFilter.
     */
    public static void texteditSetMaxLength(View view, int maxLengthMode, int length)
    {
        if (maxLengthMode < 0 || maxLengthMode >= MaxTextLengthMode.values().length)
        {
            PRLog.e("texteditSetMaxLength(): Invalid/Unknown mode " + maxLengthMode);
            maxLengthMode = 0;
        }

        MaxTextLengthMode mode = MaxTextLengthMode.values()[maxLengthMode];

        PRTextEdit prTextEdit = (PRTextEdit)view;
        InputFilter[] filterArray = null;

        switch(mode)
        {
            case Off:
                filterArray = new InputFilter[0];
                break;
            case Chars:

                filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(length);
                break;

            case Bytes:

                filterArray = new InputFilter[1];
                filterArray[0] = new PyramidUIJNI.BytesLengthFilter(length);
                break;
        }

        if (filterArray != null)
        {
            prTextEdit.setFilters(filterArray);
        }

    }

    /**
     * Returns [start, length] in UTF-16 units, and a selection end of -1 becomes length -1. A
     * caret at 5 gives [5, 0]; a selection from 2 to 7 gives [2, 5].
     */
    public static int[] texteditGetSelection(View view)
    {
        PRTextEdit prTextEdit = (PRTextEdit)view;
        int start = prTextEdit.getSelectionStart();
        int end = prTextEdit.getSelectionEnd();

        int[] startLen = new int[2];
        startLen[0] = start;

        if (end != -1)
        {
            startLen[1] = end - start;
        }
        else
        {
            startLen[1] = -1; // Use no selection as -1
        }
        return startLen;
    }

    /**
     * The pair (0, -1) means select everything. Any other pair maps to setSelection(start, start +
     * len), the reverse of texteditGetSelection.
     */
    public static void texteditSetSelection(View view, int start, int len)
    {
        PRTextEdit prTextEdit = (PRTextEdit)view;
        if (start == 0 && len == -1)
        {
            prTextEdit.selectAll();
        }
        else {
            prTextEdit.setSelection(start, start + len);
        }
    }

    public static void texteditSetSelectAllOnFocus(View view, boolean onFocus)
    {
        PRTextEdit prTextEdit = (PRTextEdit)view;
        prTextEdit.setSelectAllOnFocus(onFocus);
    }


    ///////////////////////////////////////////////////////////////////////////
    // ImageView methods

    public static void imageviewSetImage(View view, Drawable image)
    {
        // The view must be an ImageView; a null image clears it.
        ImageView imageView = (ImageView)view;
        imageView.setImageDrawable(image);

    }

    public static Object imageviewGetImage(View view)
    {
        ImageView imageView = (ImageView)view;
        return imageView.getDrawable();

    }


    public static void imageviewSetTintColor(View view, int tintColor)
    {
        // The view must be a PRImageView. animTintColor animates the same tint through the view's
        // tintColor accessor.
        PRImageView imageView = (PRImageView)view;
        imageView.setTintColor(tintColor);
    }

    public static int imageviewGetTintColor(View view)
    {
        PRImageView imageView = (PRImageView)view;
        return imageView.getTintColor();
    }


    ///////////////////////////////////////////////////////////////////////////
    // View methods

    static public void viewSetRotation(View view, float angleDeg)
    {
        // The angle is in degrees, about the view's pivot, which defaults to the view's center.
        view.setRotation(angleDeg);
    }


    ///////////////////////////////////////////////////////////////////////////
    // GlView methods

	static public boolean glviewSetup(View view, int flags)
	{
        // Always reports success; the flags go to PRGLView.setup unchanged.
        PRLog.v("glviewSetup start");
        PRGLView prGlView = (PRGLView)view;
        prGlView.setup(flags);
        PRLog.v("glviewSetup end");

		return true;
	}

	static public void glviewRenderFrame(View view)
	{
        PRLog.v("glviewRenderFrame start");
        PRGLView prGlView = (PRGLView)view;
        prGlView.requestRender();
        PRLog.v("glviewRenderFrame end");
	}

	static public void glviewSetFrameInterval(View view, int interval)
	{
        PRLog.v("glviewSetFrameInterval start");
        PRGLView prGlView = (PRGLView)view;
        prGlView.setFrameInterval(interval);
        PRLog.v("glviewSetFrameInterval end");
	}

    /**
     * Queues a Runnable with queueEvent, which later calls back into native code with the ffunc
     * handle. The handle is declared final so the anonymous Runnable can capture it.
     */
    static public void glviewPostToRenderThread(View view, final long ffunc)
    {
        PRLog.v("glviewSetFrameInterval start");
        PRGLView prGlView = (PRGLView)view;
        prGlView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glviewCustomCall(ffunc);
            }
        });
        PRLog.v("glviewSetFrameInterval end");
    }


    ///////////////////////////////////////////////////////////////////////////
    // View Animation Methods

    private static int mNextAnimId = 1;

    /**
     * Animations keyed by the id that animCreate takes from mNextAnimId, a counter that starts at
     * 1 and only counts up. An entry lives from animCreate until the animation ends or is aborted,
     * and isAnimRunning reports true for that whole span, including before animStart.
     */
    private static final HashMap<Integer, PRAnimation> mAnimations = new HashMap<Integer, PRAnimation>();


    /**
     * Creates an empty AnimatorSet with the given duration in seconds and easing curve, registers
     * it and returns its id. animFrame and the other anim methods then add animators to it, and
     * animStart plays them. A duration of 0.25 runs for 250 ms. Curves 0 to 3 select linear, ease
     * in, ease out and ease in/out; any other number leaves the interpolator unset.
     */
    static public int animCreate(float duration, int curve)
    {
        PRAnimation anim = new PRAnimation();
        anim.mAnimId = mNextAnimId++;
        anim.mAnimSet = new AnimatorSet();

        switch (curve)
        {
            case 0: // linear
            {
                anim.mAnimSet.setInterpolator(new LinearInterpolator());
            } break;
            case 1: // ease in
            {
                anim.mAnimSet.setInterpolator(new AccelerateInterpolator());
            } break;
            case 2: // ease out
            {
                anim.mAnimSet.setInterpolator(new DecelerateInterpolator());
            } break;
            case 3: // ease in/out
            {
                anim.mAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
            } break;
        }

        // Fractional milliseconds are truncated, so 0.0015 s becomes 1 ms.
        long dur = (long)(duration * 1000.0f);
        anim.mAnimSet.setDuration(dur);

        mAnimations.put(anim.mAnimId, anim);

        return anim.mAnimId;
    }



    /**
     * Animates a view from its current frame to (x, y, w, h) in dp using only translation and
     * scale, so no layout runs during the animation. The target frame is saved in mFinalRects, and
     * animStart's end listener applies it. A NaN or infinite x or y returns before anything is
     * added. animId must name an animation from animCreate that has not yet ended or been aborted.
     */
    static public void animFrame(int animId, View view, float x, float y, float w, float h)
    {
        if (view == null)
        {
            PRLog.w("animFrame: invalid null view");
            return;
        }

        if (Float.isNaN(x))
        {
            PRLog.e("animFrame: invalid NaN parameter for x, animID=" + animId);
            return;
        }

        if (Float.isInfinite(x))
        {
            PRLog.e("animFrame: invalid infinite parameter for x, animID=" + animId);
            return;
        }

        if (Float.isNaN(y))
        {
            PRLog.e("animFrame: invalid NaN parameter for y, animID=" + animId);
            return;
        }

        if (Float.isInfinite(y))
        {
            PRLog.e("animFrame: invalid infinite parameter for y, animID=" + animId);
            return;
        }


        PRAnimation anim = mAnimations.get(animId);
        float[] curRect = viewGetFrame(view);


        // Fix bad animation start values in case of an empty initial frame,
        // e.g. animating 0x0 -> 100x0
        if (Math.abs(curRect[2]) < 0.01 || Math.abs(curRect[3]) < 0.01)
        {
            // A zero width or height would make the scale factors below divide by zero. The empty
            // dimension is therefore widened to 1 dp and written back with viewSetFrame first, so
            // animating 0x0 to 100x40 starts from 1x1 and scales by 100 and 40.
            if (Math.abs(curRect[2]) < 0.01)
            {
                curRect[2] = 1;
            }

            if (Math.abs(curRect[3]) < 0.01)
            {
                curRect[3] = 1;
            }

            viewSetFrame(view, curRect);
        }


        // Translation is applied in pixels while frames are in dp, hence the multiplication by the
        // scale factor.
        float dx = (x - curRect[0]) * sScaleFactor;
        float dy = (y - curRect[1]) * sScaleFactor;

        // Each scale factor is the target size divided by the current size, so animating a 100 dp
        // width to 200 dp gives sw = 2.
        float sw = w / curRect[2];
        float sh = h / curRect[3];

        // Adjust animation to geometrically correct coordinates,
        // considering the size of target frame.

        float cx = curRect[2] * (1.0f - sw) * 0.5f;
        float cy = curRect[3] * (1.0f - sh) * 0.5f;

        // Views scale about their center by default, which moves the left and top edges by half
        // the size change; cx and cy cancel that shift. From (10, 20, 100, 50) to (30, 40, 200,
        // 100) dp at scale 2: dx starts at 40 px, cx is -50 dp, so dx becomes 40 + 100 = 140 px,
        // and the scaled left edge lands at 60 - 100 + 70 = 30 dp.
        dx -= cx * sScaleFactor;
        dy -= cy * sScaleFactor;

        // Replace invalid animation values by clipping to proper values.

        if (Float.isNaN(dx) || Float.isInfinite(dx))
        {
            // A non-finite translation falls back to 0 and a non-finite scale to 1, so these
            // values never reach the animators.
            PRLog.e("animFrame: Invalid dx value (NaN or inf): " + dx);
            dx = 0;
        }

        if (Float.isNaN(dy) || Float.isInfinite(dy))
        {
            PRLog.e("animFrame: Invalid dy value (NaN or inf): " + dy);
            dy = 0;
        }

        if (Float.isNaN(sw) || Float.isInfinite(sw))
        {
            PRLog.e("animFrame: Invalid sw value (NaN or inf): " + sw);
            sw = 1;
        }

        if (Float.isNaN(sh) || Float.isInfinite(sh))
        {
            PRLog.e("animFrame: Invalid sh value (NaN or inf): " + sh);
            sh = 1;
        }

        // Each animator starts from the neutral value, translation 0 and scale 1, rather than from
        // the view's current value, because the end listener resets these properties after every
        // animation.
        ObjectAnimator translationXanim = ObjectAnimator.ofFloat(view, "translationX", new float[] { 0, dx });
        ObjectAnimator translationYanim = ObjectAnimator.ofFloat(view, "translationY", new float[] { 0, dy });
        ObjectAnimator scaleXanim = ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0f, sw });
        ObjectAnimator scaleYanim = ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0f, sh });

        anim.mAnimators.add(translationXanim);
        anim.mAnimators.add(translationYanim);
        anim.mAnimators.add(scaleXanim);
        anim.mAnimators.add(scaleYanim);

        // The final frame is kept in pixels and keyed by view, so a second animFrame call for the
        // same view in one animation replaces that view's target.
        PRViewGroup.LayoutParams lp = new PRViewGroup.LayoutParams(
                (int)(x * sScaleFactor),
                (int)(y * sScaleFactor),
                (int)(w * sScaleFactor),
                (int)(h * sScaleFactor));

        anim.mFinalRects.put(view, lp);
    }

    /**
     * With a single value, ofFloat animates from the view's alpha at the moment the animation
     * starts to the target.
     */
    static public void animAlpha(int animId, View view, float alpha)
    {
        if (view == null)
        {
            PRLog.w("animAlpha: invalid null view");
            return;
        }

        PRAnimation anim = mAnimations.get(animId);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", new float[] { alpha });
        anim.mAnimators.add(animator);
    }

    /**
     * The angle is in degrees and, with a single value, the animation starts from the view's
     * rotation when it begins.
     */
    static public void animRotation(int animId, View view, float angle)
    {
        if (view == null)
        {
            PRLog.w("animRotation: invalid null view");
            return;
        }
        PRAnimation anim = mAnimations.get(animId);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", new float[] { angle });
        anim.mAnimators.add(animator);
    }

    /**
     * Animates the color property of the shared GradientDrawable. Java evaluates arguments left to
     * right, so a ColorDrawable background is first converted, and its color is then read back
     * from the new gradient drawable; below API 24 that read gives transparent. ArgbEvaluator
     * blends each channel separately, so red to blue passes through purple rather than through the
     * values between the packed integers.
     */
    static public void animBackgroundColor(int animId, final View view, int color)
    {
        if (view == null)
        {
            PRLog.w("animBackgroundColor: invalid null view");
            return;
        }

        PRAnimation anim = mAnimations.get(animId);

        // cf. PropertyValuesHolder if we need to retrofit colors to a range of properties
        // The background drawable's colour is animated, so its border, radius and gradient stay.
        ObjectAnimator colorAnimation = ObjectAnimator.ofInt(getOrCreateGradientDrawable(view), "color", new int[] { viewGetBackgroundColor(view), color });
        colorAnimation.setEvaluator(new ArgbEvaluator());
        anim.mAnimators.add(colorAnimation);
    }

    /**
     * Only PRImageView supports this. The start value is the tint read at call time, and the
     * animator writes the tintColor property through the view's setter.
     */
    static public void animTintColor(int animId, final View view, int color)
    {
        if (view == null)
        {
            PRLog.w("animTintColor: invalid null view");
            return;
        }

        if (!(view instanceof PRImageView))
        {
            PRLog.e("tintable color is animatable on ImageView only");
            return;
        }

        PRImageView imageView = (PRImageView)view;

        PRAnimation anim = mAnimations.get(animId);

        // cf. PropertyValuesHolder if we need to retrofit colors to a range of properties
        ObjectAnimator colorAnimation = ObjectAnimator.ofInt(imageView, "tintColor", new int[] { imageView.getTintColor(), color });
        colorAnimation.setEvaluator(new ArgbEvaluator());
        anim.mAnimators.add(colorAnimation);
    }


    /**
     * Only PRLabel supports this. The animator writes textColor through the label's setter,
     * starting from the color read at call time.
     */
    static public void animTextColor(int animId, View view, int color)
    {
      if (view == null)
      {
          PRLog.w("animTextColor: invalid null view");
          return;
      }

      if (!(view instanceof PRLabel))
      {
          PRLog.e("text color is animatable on label only");
          return;
      }

      PRLabel prLabel = (PRLabel)view;

      PRAnimation anim = mAnimations.get(animId);

      // cf. PropertyValuesHolder if we need to retrofit colors to a range of properties
      ObjectAnimator colorAnimation = ObjectAnimator.ofInt(prLabel, "textColor", new int[] { prLabel.getTextColor(), color});
      colorAnimation.setEvaluator(new ArgbEvaluator());
      anim.mAnimators.add(colorAnimation);
    }

    static public void animSetControlPoints(int animId, float x1, float y1, float x2, float y2)
    {
        // Not supported on Android -> do nothing
    }


    /**
     * Plays every animator collected under the id together and installs the end listener. On end,
     * the entry is removed first, so isAnimRunning already reports false inside the native
     * callback. Then each stored final frame is applied while translation and scale are reset, and
     * animStopped reports completion with the endBlock handle. Alpha, rotation and color keep
     * their end values.
     */
    static public void animStart(int animId, final long endBlock)
    {
        final PRAnimation anim = mAnimations.get(animId);

        if (anim == null)
        {
            PRLog.e("animStart(): Have no animation with id " + animId);
            return;
        }

        anim.mAnimSet.playTogether(anim.mAnimators);
        anim.mAnimSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {

                // onAnimationEnd also runs after cancel, so an aborted animation that still has
                // this listener applies its final frames and reports finished as true.
                mAnimations.remove(anim.mAnimId);
                // Apply the final frames and reset all translate/scale animation values
                for(Map.Entry<View, PRViewGroup.LayoutParams> entry : anim.mFinalRects.entrySet()) {
                    View view = entry.getKey();

                    // Reset the animation scale values
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    view.setScaleX(1);
                    view.setScaleY(1);

                    // The layout params are set only after the transforms are cleared, so the view
                    // moves to its real frame without an extra offset.
                    view.setLayoutParams(entry.getValue());
                }

                animStopped(true, anim.mAnimId, endBlock);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        anim.mAnimSet.start();

    }

    /**
     * Cancels the set and forgets the id. With silent true, all listeners are removed first, so no
     * final frames are applied, animStopped is not called, and views keep the translation and
     * scale reached so far. Otherwise cancel runs animStart's end listener.
     */
    static public void animAbort(int animId, boolean silent)
    {
        PRAnimation anim = mAnimations.get(animId);

        if (anim == null)
        {
            PRLog.e("animAbort(): Have no animation with id " + animId);
            return;
        }
        else {
            // Cancel without calling the end listener
            if (silent)
            {
                anim.mAnimSet.removeAllListeners();
            }

            anim.mAnimSet.cancel();
            mAnimations.remove(animId);
        }
    }

    static public boolean isAnimRunning(int animId)
    {
        PRAnimation anim = mAnimations.get(animId);
        return anim != null;
    }


    /**
     * Same curve numbers as animCreate.
     */
    static public void animSetCurve(int animId, int curve)
    {
        PRAnimation anim = mAnimations.get(animId);

        if (anim == null)
        {
            PRLog.e("animSetCurve(): Have no animation with id " + animId);
            return;
        }

        // An unknown curve number leaves the current interpolator in place.
        switch (curve)
        {
            case 0: // linear
            {
                anim.mAnimSet.setInterpolator(new LinearInterpolator());
            } break;
            case 1: // ease in
            {
                anim.mAnimSet.setInterpolator(new AccelerateInterpolator());
            } break;
            case 2: // ease out
            {
                anim.mAnimSet.setInterpolator(new DecelerateInterpolator());
            } break;
            case 3: // ease in/out
            {

                anim.mAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
            } break;
        }
    }


    // Loads a drawable resource by name.
    // Returns null if the resource is not found.
	public static Drawable imageLoad(Activity activity, byte[] imageName, long imageObject)
    {
        String imId = byteArrayToString(imageName);

        PRLog.v("imageLoad: " + imId);
        Drawable drawable = null;

        try
        {
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
            // Resources.NotFoundException; it is caught here, so the result is null.
            int resId = activity.getResources().getIdentifier(imId, "drawable", activity.getPackageName());
            drawable = activity.getResources().getDrawable(resId);
        }
        catch (Resources.NotFoundException e)
        {
            PRLog.w("Resource not found: " + imId);
        }

        PRLog.v("imageLoad end");

        return drawable;
    }




	public static void imageDestroy(Drawable imageRef)
    {
        PRLog.v("imageDestroy start");
        PRLog.v("imageDestroy end");
    }

	/**
	 * Returns the intrinsic size in pixels, without dp conversion, and 0x0 for a null image. The
	 * cast requires a BitmapDrawable, which is what imageLoad returns for bitmap resources.
	 */
	public static float[] imageSize(Drawable imageRef)
    {
        PRLog.v("imageSize start");
        if (imageRef == null)
        {
            return new float[] { 0.0f, 0.0f };
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable)imageRef;
        float[] size = new float[] { bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight() };
        PRLog.v("imageSize end");

        return size;
    }

	public static long imageGetCppObject(Object runtimeObject)
    {
        // Not implemented, always returns 0
        PRLog.w("TODO: imageGetCppObject");
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Scroll view related functions

    public static void scrollviewSetContentSize(View view, float widthDp, float heightDp) {
        PRLog.v("scrollviewSetContentSize start");

        // The content size arrives in dp and is passed to the scroll view in pixels; other view
        // types are ignored.
        int widthPx = (int)(widthDp * sScaleFactor);
        int heightPx = (int)(heightDp * sScaleFactor);

        if (view instanceof PRVerticalScrollView) {
            PRVerticalScrollView scrollView = (PRVerticalScrollView) view;
            scrollView.setContentSize(widthPx, heightPx);
        }
        else if (view instanceof PRHorizontalScrollView) {
            PRHorizontalScrollView scrollView = (PRHorizontalScrollView) view;
            scrollView.setContentSize(widthPx, heightPx);
        }

        PRLog.v("scrollviewSetContentSize end");
    }

    /**
     * Views that are not scroll views report 0x0.
     */
    public static float[] scrollviewGetContentSize(View view) {
        float[] size = new float[] {0, 0};
        if (view instanceof PRVerticalScrollView) {
            PRVerticalScrollView scrollView = (PRVerticalScrollView) view;
            size[0] = scrollView.getContentWidth() * sInvScaleFactor;
            size[1] = scrollView.getContentHeight() * sInvScaleFactor;
        } else if (view instanceof PRHorizontalScrollView) {



            PRHorizontalScrollView scrollView = (PRHorizontalScrollView) view;
            size[0] = scrollView.getContentWidth() * sInvScaleFactor;
            size[1] = scrollView.getContentHeight() * sInvScaleFactor;
        }

        return size;
    }

    /**
     * scrollTo jumps straight to the pixel offset.
     */
    public static void scrollviewSetContentOffset(View view, float xDp, float yDp, boolean animated) {

        int xPx = (int)(xDp * sScaleFactor);
        int yPx = (int)(yDp * sScaleFactor);

        view.scrollTo(xPx, yPx);
    }

    /**
     * getScrollX and getScrollY give the current scroll position in pixels, which is returned in
     * dp.
     */
    public static float[] scrollviewGetContentOffset(View view) {
        float[] offset = new float[] { view.getScrollX() * sInvScaleFactor,
                view.getScrollY() * sInvScaleFactor};

        return offset;
    }

    /**
     * Only bit 0 of mode is read. An odd value always allows overscroll effects; an even value
     * disables them.
     */
    public static void scrollviewEnableOverscroll(View view, int mode) {
        boolean enabled = (mode & 1) != 0;

        if (view instanceof PRVerticalScrollView) {
            PRVerticalScrollView scrollView = (PRVerticalScrollView)view;
            scrollView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
        else if (view instanceof PRHorizontalScrollView) {
            PRHorizontalScrollView scrollView = (PRHorizontalScrollView)view;
            scrollView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
    }



    /**
     * Views other than PRSwitch log an error and stay unchanged.
     */
    static public void switchSetChecked(View view, boolean checked)
    {
        if (view instanceof PRSwitch == false)
        {
            PRLog.e("switchSetChecked() called on invalid view " + view);
            return;
        }

        PRSwitch prSwitch = (PRSwitch)view;
        prSwitch.setCheckedWithoutEvents(checked);
    }

    /**
     * The colors reach PRSwitch.setColors in the order icon, track, thumb, which differs from the
     * order of this method's own parameters.
     */
    static public void switchSetColors(View view, int iconColor, int thumbColor, int trackColor)
    {
        if (view instanceof PRSwitch == false)
        {
            PRLog.e("switchSetColors() called on invalid view " + view);
            return;
        }

        PRSwitch prSwitch = (PRSwitch)view;
        prSwitch.setColors(iconColor, trackColor, thumbColor);
    }

    static public boolean switchIsChecked(View view)
    {
        if (view instanceof PRSwitch == false)
        {
            PRLog.e("switchIsChecked() called on invalid view " + view);
            return false;
        }

        PRSwitch prSwitch = (PRSwitch)view;
        return prSwitch.isChecked();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Slider related functions
    static public void sliderSetValues(View view, int setMask, float value, float minValue, float maxValue)
    {
        // The arguments reach PRSlider.setValues in the order mask, min, max, value. The mask is
        // passed through unchanged, so its meaning is defined by PRSlider.
        PRSlider slider = (PRSlider)view;
        slider.setValues(setMask, minValue, maxValue, value);
    }


    ///////////////////////////////////////////////////////////////////////////
    // ProgressBar related functions
    static public void progressBarSetValue(View view, float value)
    {
        // value is a fraction of the full bar. It is scaled by PR_MAX_VALUE and truncated, so 0.5
        // sets half of PR_MAX_VALUE.
        if (view instanceof PRProgressBar == false)
        {
            PRLog.e("progressBarSetValue() called on invalid view" + view);
            return;
        }

        PRProgressBar progressBar = (PRProgressBar)view;
        int val = (int)(value * PRProgressBar.PR_MAX_VALUE);
        progressBar.setProgress(val);
    }

    static public float progressBarGetValue(View view)
    {
        float value = 0;

        if (view instanceof PRProgressBar == false)
        {
            PRLog.e("progressBarSetValue() called on invalid view" + view);
            return value;
        }

        PRProgressBar progressBar = (PRProgressBar)view;
        // Divides as float so the fraction keeps its decimal part.
        value = progressBar.getProgress() / (float)PRProgressBar.PR_MAX_VALUE;
        return value;
    }


    // Sometimes we need to cast a generic view to a correct object category
    private static <T> T castView(View view, Class<?> clazz)
    {
        // Returns the view typed as the caller's variable when it is an instance of clazz;
        // otherwise it logs and returns null. The generic cast is unchecked, so the caller's
        // variable type must match clazz.
        if (clazz.isInstance(view) == false)
        {
            PRLog.e("view of class " + view.getClass().getName() + " not castable to class" + clazz.getName());
            view = null;
        }

        return (T)view;
    }



    ///////////////////////////////////////////////////////////////////////////
    // TimePicker related functions

    public static void timepickerSetMode(View view, int mode)
    {
        // castView returns null for any other view type, and then each timepicker method does
        // nothing.
        PRTimePicker t = castView(view, PRTimePicker.class);

        if (t != null)
        {
            t.setMode(mode);
        }
    }

    public static void timepickerSetMinMax(View view, long minSec, long maxSec)
    {
        PRTimePicker t = castView(view, PRTimePicker.class);

        if (t != null)
        {
            t.setMinMax(minSec, maxSec);
        }

    }

    public static void timepickerSetSeconds(View view, long sec)
    {
        PRTimePicker t = castView(view, PRTimePicker.class);
        if (t != null)
        {
            t.setSeconds(sec);
        }

    }

    public static long timepickerGetSeconds(View view)
    {
        PRTimePicker t = castView(view, PRTimePicker.class);
        if (t != null)
        {
            return t.getSeconds();
        }
        // Returns 0 seconds when the view is not a PRTimePicker.
        return 0;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Misc related methods

    public static void appOpenUrl(Activity activity, byte[] url)
    {
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. If no installed app can handle
        // the URI, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(PRUtils.byteArrayToString(url));
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(launchBrowser);
    }

    /**
     * Default text size in pixels for the labels and text edits that viewCreate builds.
     */
    private static float sDefaultFontSize = 20;

    /**
     * Converts using the sScaleFactor in effect at call time, so this must follow init; views
     * created earlier keep their size. At scale 3, 16 dp is stored as 48 px.
     */
    public static void appSetDefaultFontSize(float size)
    {
        sDefaultFontSize = size * sScaleFactor;
    }

    /**
     * Hides the keyboard for the focused view, then walks every ancestor up to the root, making
     * each ViewGroup focusable and asking it for focus so that focus leaves the text field. If no
     * view has focus, nothing happens.
     */
    public static void appHideKeyboard(Activity activity)
    {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view == null)
        {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
        {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Move the focus to the parent view groups
         ViewGroup v = null;

           ViewParent parent = view.getParent();
           while (parent != null) {
               if (parent instanceof ViewGroup) {
                   v = (ViewGroup) parent;
                   v.setFocusable(true);
                   v.setFocusableInTouchMode(true);
                   v.requestFocus();
               }
               parent = parent.getParent();
           }
    }


    /**
     * Created by init. appDoAsync(true) posts to it, so that work runs on the thread that called
     * init.
     */
    private static Handler sHandler = null;

    /**
     * With delay true, the native operation is posted to sHandler with a 0 ms delay, so it runs on
     * the handler's thread after the current message finishes, not inside this call. With delay
     * false, a new thread starts it at once, concurrently with the caller.
     */
    public static void appDoAsync(boolean delay, final long fctx)
    {
        PRLog.v("appDoAsync");

        if (delay)
        {
            sHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    appAsyncOp(fctx);
                }
            }, 0);
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    appAsyncOp(fctx);
                }
            }).start();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private static int sNextMessageBoxHandle = 1;
    /**
     * Open dialogs from appShowMessagebox and appShowGetTextDialog. Both use the same
     * sNextMessageBoxHandle counter, so their handles do not collide, and each dialog removes its
     * own entry when dismissed.
     */
    private static final HashMap<Integer, AlertDialog> sMessageBoxes = new HashMap<Integer, AlertDialog>();

    /**
     * Converts a dp point from fromView's coordinates to toView's, using both views' positions in
     * the window; a null view stands for the window origin. With fromView at (100, 200) px, toView
     * at (40, 60) px, the point (10, 5) dp and scale 2: x = 60 + 20 = 80 px = 40 dp, and y = 140 +
     * 10 = 150 px = 75 dp.
     */
    public static float[] appConvertPoint(View fromView, View toView, float fromX, float fromY)
    {
        float[] ret = new float[2];

        int fromXi = (int) (fromX * sScaleFactor);
        int fromYi = (int) (fromY * sScaleFactor);

        int[] toLoc = new int[2];
        int[] fromLoc = new int[2];

        if (fromView != null) {
            fromView.getLocationInWindow(fromLoc);
        }
        else {
            fromLoc[1] = 0;
            fromLoc[0] = 0;
        }

        if (toView != null) {
            toView.getLocationInWindow(toLoc);
        }
        else {
            toLoc[1] = 0;
            toLoc[0] = 0;
        }

        ret[0] = (fromLoc[0] - toLoc[0]) + fromXi;
        ret[1] = (fromLoc[1] - toLoc[1]) + fromYi;

        ret[0] *= sInvScaleFactor;
        ret[1] *= sInvScaleFactor;

        return ret;
    }

    public static View appActiveTextedit()
    {
        // Not implemented for Android
        PRLog.v("appActiveTextedit");
        return null;
    }

    /**
     * Shows a three-button dialog at once and returns its handle. Each button reports its index 0,
     * 1 or 2 to the native func handle. A dismissal by any other means reports nothing and only
     * removes the handle. The counter advances only after show has returned.
     */
    public static int appShowMessagebox(final Activity activity,
                                        byte[] titleBytes,
                                        byte[] messageBytes,
                                        byte[] buttonPositiveTextBytes,
                                        byte[] buttonNegativeTextBytes,
                                        byte[] buttonNeutralTextBytes,
                                        final long func)
    {
        final int handle = sNextMessageBoxHandle;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(byteArrayToString(titleBytes));
        builder.setMessage(byteArrayToString(messageBytes));
        builder.setPositiveButton(byteArrayToString(buttonPositiveTextBytes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showMessageBoxResult(func, 0);  // Button1
            }
        });
        builder.setNegativeButton(byteArrayToString(buttonNegativeTextBytes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showMessageBoxResult(func, 1);  // Button2
            }
        });
        builder.setNeutralButton(byteArrayToString(buttonNeutralTextBytes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showMessageBoxResult(func, 2);  // Button3
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                sMessageBoxes.remove(handle);
            }
        });
        AlertDialog dialog = builder.show();

        sMessageBoxes.put(handle, dialog);
        sNextMessageBoxHandle++;

        return handle;
    }

    /**
     * Works like appShowMessagebox but adds an EditText; the button handlers send its current text
     * as UTF-8 together with the button index.
     */
    public static int appShowGetTextDialog(final Activity activity,
                                              byte[] titleBytes,
                                              byte[] messageBytes,
                                              byte[] buttonPositiveTextBytes,
                                              byte[] buttonNegativeTextBytes,
                                              byte[] buttonNeutralTextBytes,
                                              byte[] placeholderTextBytes,
                                              final long func)
    {
        final int handle = sNextMessageBoxHandle;

        final EditText input = new EditText(activity);
        input.setHint(byteArrayToString(placeholderTextBytes));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(byteArrayToString(titleBytes));
        builder.setMessage(byteArrayToString(messageBytes));
        builder.setPositiveButton(byteArrayToString(buttonPositiveTextBytes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showGetTextDialogResult(func, 0, PRUtils.stringToByteArray(input.getText().toString()));  // Button1
            }
        });
        builder.setNegativeButton(byteArrayToString(buttonNegativeTextBytes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showGetTextDialogResult(func, 1, PRUtils.stringToByteArray(input.getText().toString()));  // Button2
            }
        });
        builder.setNeutralButton(byteArrayToString(buttonNeutralTextBytes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showGetTextDialogResult(func, 2, PRUtils.stringToByteArray(input.getText().toString()));  // Button3
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                sMessageBoxes.remove(handle);
            }
        });
        builder.setView(input);
        
        AlertDialog dialog = builder.show();

        sMessageBoxes.put(handle, dialog);
        sNextMessageBoxHandle++;

        return handle;
    }

    /**
     * Dismissing the dialog fires its dismiss listener, which drops the handle. An unknown or
     * already closed handle returns false.
     */
    public static boolean appCancelMessagebox(int handle)
    {
        AlertDialog msgBox = sMessageBoxes.get(handle);
        if (msgBox == null)
        {
            return false;
        }

        msgBox.dismiss();

        return true;
    }

    /**
     * The map is cleared right after the loop instead of waiting for each dismiss listener to
     * remove its entry.
     */
    public static void appCancelAllMessageboxes()
    {
        for(AlertDialog dialog:sMessageBoxes.values())
        {
            dialog.dismiss();
        }

        sMessageBoxes.clear();
    }

    /**
     * A null activity does nothing; longDisplay selects Toast.LENGTH_LONG instead of LENGTH_SHORT.
     */
    public static void appShowPassivePopup(final Activity activity, byte[] message, boolean longDisplay)
    {
        if (activity == null) return;
        int lengthMode = longDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        String s = PRUtils.byteArrayToString(message);

        Toast t = Toast.makeText(activity, s, lengthMode);
        t.show();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Orientation, iOS specific

    public static void appSetSupportedOrientation(int orientationMask)
    {
        // Ignored on android.
        PRLog.v("appSetSupportedOrientations");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Storage

    public static byte[] appGetDirectoryPath(Activity activity, int dirIndex)
    {
        // Only index 1, the app's private files directory, is recognised; any other index yields
        // an empty array.
        String s = "";

        switch(dirIndex)
        {
            case 1:
            {
                // Internal storage private to the app
                s = activity.getFilesDir().getPath();
            } break;
        }

        return PRUtils.stringToByteArray(s);
    }

    /**
     * Reads the asset with a single read call into a buffer sized by available(). A negative
     * maxBytes means no limit, and a larger file is cut to maxBytes, so a 5000-byte asset with
     * maxBytes 1024 returns its first 1024 bytes. A short read or an IOException gives null.
     */
    public static byte[] appLoadAssetsFile(Activity activity, byte[]  path, long maxBytes)
    {
        String stringPath = PRUtils.byteArrayToString(path);

        byte[] buffer = null;

        try
        {
            InputStream inputStream = activity.getAssets().open(stringPath);
            int size = inputStream.available();

                // Alloc buffer, limited to maxBytes if maxBytes is not negative
                buffer = new byte[ (maxBytes >= 0 && size > maxBytes) ? (int)maxBytes : size ];

                int read = inputStream.read(buffer);

                inputStream.close();

                if (read != buffer.length) {
                    PRLog.e("Expected " + buffer.length + " bytes, but read " + read + " bytes for file " + stringPath);
                    buffer = null;
                }
        } catch (IOException e) {
            PRLog.e("Failed to load file " + stringPath + ", IOException: " + e);
        }

        return buffer;
    }

    /**
     * Returns the entry names of the asset directory as UTF-8 arrays, or null when
     * AssetManager.list throws or returns null; an IOException is swallowed and shows up only as
     * that null.
     */
    public static byte[][] appListAssetFiles(Activity activity, byte[] path)
    {
        String stringPath = PRUtils.byteArrayToString(path);
        String[] files = null;

        try
        {
            files = activity.getAssets().list(stringPath);
        }
        catch (IOException e)
        {
        }

        if (files == null)
        {
            // Listing failed
            return null;
        }

        byte[][] fileArray = new byte[ files.length ][];
        for(int f = 0; f < files.length; f++)
        {
            fileArray[f] = PRUtils.stringToByteArray(files[f]);
        }

        return fileArray;
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Permissions

    public static long permissionResultFunc = 0;

    /**
     * Handles only the camera and microphone types; any other value returns without a callback.
     * The callback is stored in the static permissionResultFunc, replacing any earlier one, and
     * the permission type becomes the request code. If the permission is already granted,
     * permissionResult(0, callback) is called at once. Otherwise the system request follows,
     * preceded by an explanation dialog when shouldShowRequestPermissionRationale reports that the
     * user declined before.
     */
    public static void requestPermission(final Activity activity, final int permissionType, byte[] title, byte[] messageBody, long callback)
    {
        permissionResultFunc = callback;

        // Every type other than microphone maps to CAMERA here, but the check below stops unknown
        // types before the permission is used.
        final String permission = permissionType == PermissionTypeMicrophone ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
        if (permissionType == PermissionTypeCamera || permissionType == PermissionTypeMicrophone) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Should we show an explanation ?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission))
                {
                    // Show an explanation to the user asynchronously -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(byteArrayToString(title))
                            .setMessage(byteArrayToString(messageBody))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{permission},
                                            permissionType);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permission},
                            permissionType);
                }

            } else {
                // Permission has already been granted
                // 0 is the value reported when the permission is already granted.
                permissionResult(0, callback);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Timer methods

    public static Timer timerCreate(int msec, boolean repeat, long fctx)
    {
        // Hands the Timer object itself to the native side, which later passes it to timerDelete;
        // msec, repeat and the fctx handle go to the Timer constructor unchanged.
        PRLog.v("timerCreate start");
        Timer timer = new Timer(msec, repeat, fctx);
        PRLog.v("timerCreate end");
        return timer;
    }



    public static void timerDelete(Timer timer)
    {
        PRLog.v("timerDelete start");
        // discard is the only cleanup step, and the timer must come from timerCreate.
        timer.discard();
        PRLog.v("timerDelete end");
    }

    static public byte[] utilsNewUUID()
    {
        // A random version 4 UUID in its 36-character text form, encoded as UTF-8.
        return stringToByteArray(UUID.randomUUID().toString());
    }

    public static byte[] utilsMyDeviceName()
    {
        // Manufacturer and model joined by a slash, such as the two Build fields with "/" between
        // them.
        return stringToByteArray(Build.MANUFACTURER + "/" + Build.MODEL);
    }




    public static void webViewLoadAssetsUrl(View webView, byte[] urlUtf8)
    {

        // A view that is not a PRWebView logs an error and a null URL is ignored; otherwise the
        // relative URL goes to loadAssetsUrl.
        if (!(webView instanceof PRWebView))
        {
            PRLog.e("Invalid parameter, not a PRWebView");
            return;
        }

        if(urlUtf8 == null)
        {
            return;
        }


        PRWebView prWebView = (PRWebView)webView;
        String relativeUrl = PRUtils.byteArrayToString(urlUtf8);
        prWebView.loadAssetsUrl(relativeUrl);

    }


    /**
     * Limits the UTF-8 size of the whole text rather than its char count. Each edit replaces
     * dest[dstart, dend) with source[start, end). filter counts the bytes of dest outside that
     * range and returns null to accept the source unchanged, an empty string to reject it, or the
     * longest prefix that fits.
     */
    static public class BytesLengthFilter implements InputFilter
    {
        private final int mMaxBytes;

        BytesLengthFilter(int maxBytes)
        {
            mMaxBytes = maxBytes;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // An empty source means deleting or replacing with nothing, which can only shrink the
            // text.
            if (start == end) {
                // Zero length insertion match - allow
                return null;
            }

            // Get first part of dest and last part of dest separated by (dstart,dend) insertion range
            byte[] bytesBefore = PRUtils.stringToByteArray(dest.subSequence(0, dstart).toString());
            // The replaced range is left out of both counts, so typing over a selection frees that
            // selection's bytes.
            byte[] bytesAfter = PRUtils.stringToByteArray(dest.subSequence(dend, dest.length()).toString());

            // Number of bytes allowed for the input sequence
            int bytesAllowed = mMaxBytes - (bytesBefore.length + bytesAfter.length);

            if (bytesAllowed <= 0) {
                // No room for any more bytes
                return "";
            }

            // Convert the input sequence ("paste/insert string"), trim it to the right size.
            String insString = source.subSequence(start, end).toString();
            int insStringBytes = (PRUtils.stringToByteArray(insString)).length;
            // Equivalent to insStringBytes <= bytesAllowed.
            if (insStringBytes > bytesAllowed == false) {
                // Enough room for the whole source subsequence. Return null
                // to indicate the no changes has to be applied to the inserted string
                return null;
            }

            // Trims from the end until the string fits. With mMaxBytes 10, dest "abcdef" (6 bytes)
            // and the caret at the end, inserting "ééé" (6 bytes) leaves room for 4 bytes, so one
            // "é" is dropped and "éé" is inserted.
            while(insStringBytes > bytesAllowed) {
                // Remove surrogate pairs as a whole
                if (insString.length() >= 2 && Character.isHighSurrogate(insString.charAt(insString.length() - 2))) {
                    insString = insString.substring(0, insString.length() - 2);
                }
                else
                {
                    insString = insString.substring(0, insString.length() - 1);
                }

                insStringBytes = (PRUtils.stringToByteArray(insString)).length;
            }


            if (source instanceof Spanned) {
                // Copy Android-specific text modifiers like colors, background - keep them
                // when trimming the insertString.

                SpannableString sp = new SpannableString(insString);
                TextUtils.copySpansFrom((Spanned) source, start, start + insString.length(), null, sp, 0);
                return sp;
            } else {
                return  insString;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Custom Paint Views / Custom View Drawing


    static public void paintContextSetLineWidth(PRCustomPaintView.PaintContext paintContextObject, float lineWidth)
    {
        // Stores the width, converted from dp to pixels, on the shared Paint, so it applies to
        // every later stroke in this paint pass.
        paintContextObject.mPaint.setStrokeWidth(lineWidth * sScaleFactor);
    }

    /**
     * The color is only stored here. paintContextDrawAndClearPath applies it and then resets it to
     * 0.
     */
    static public void paintContextSetFillColor(PRCustomPaintView.PaintContext paintContextObject, int fillColor)
    {
        paintContextObject.mFillColor = fillColor;
    }

    static public void paintContextSetStrokeColor(PRCustomPaintView.PaintContext paintContextObject, int strokeColor)
    {
        paintContextObject.mStrokeColor = strokeColor;
    }

    /**
     * The path is created lazily and lasts until paintContextDrawAndClearPath clears it;
     * coordinates are converted from dp to pixels.
     */
    static public void paintContextMoveTo(PRCustomPaintView.PaintContext paintContextObject, float posx, float posy)
    {
        if (paintContextObject.mPath == null)
        {
            paintContextObject.mPath = new Path();
        }

        paintContextObject.mPath.moveTo(posx * sScaleFactor, posy * sScaleFactor);
    }

    static public void paintContextAddLineTo(PRCustomPaintView.PaintContext paintContextObject, float posx, float posy)
    {
        if (paintContextObject.mPath == null)
        {
            // No initial moveTo() before addLineTo()
            paintContextObject.mPath = new Path();
        }

        paintContextObject.mPath.lineTo(posx * sScaleFactor, posy * sScaleFactor);
    }


    /**
     * Adds an arc of the circle with center (cx, cy) and the given radius, using the circle's
     * bounding square. startAngle and angle are in degrees, measured clockwise from the positive x
     * axis as Path.addArc expects. With center (50, 50) and radius 20 at scale 2, the square runs
     * from 60 to 140 px on both axes.
     */
    static public void paintContextAddArc(PRCustomPaintView.PaintContext paintContextObject, float cx, float cy, float radius, float startAngle, float angle)
    {
        if (paintContextObject.mPath == null)
        {
            // No initial moveTo() before addArc()
            paintContextObject.mPath = new Path();
        }

        float startX = cx - radius;
        float startY = cy - radius;

        float endX = cx + radius;
        float endY = cy + radius;

        // The float overload of addArc exists from API 21; older devices build a RectF instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            paintContextObject.mPath.addArc(startX * sScaleFactor, startY * sScaleFactor, endX * sScaleFactor, endY * sScaleFactor, startAngle, angle);
        }
        else
        {
            RectF bounds = new RectF();

            bounds.left = startX * sScaleFactor;
            bounds.top = startY * sScaleFactor;
            bounds.right = endX * sScaleFactor;
            bounds.bottom = endY * sScaleFactor;

            paintContextObject.mPath.addArc(bounds, startAngle, angle);
        }
    }

    /**
     * Closes the current path and draws it with the stored colors, fill first and then stroke, so
     * an outline stays on top of its fill. Bit 0 of flags strokes and bit 1 fills, so 3 does both.
     * Afterwards the path is dropped and both colors reset to 0, which is fully transparent, so
     * each shape needs its colors set again. A path must have been started before this call.
     */
    static public void paintContextDrawAndClearPath(PRCustomPaintView.PaintContext paintContextObject, int flags)
    {

        final int flagsStrokePath=0x01;
        final int flagsFillPath=0x02;

        // close joins the last point back to the first, so even a stroke-only line gets a closing
        // segment.
        paintContextObject.mPath.close();

        if ((flags & flagsFillPath) != 0)
        {
            paintContextObject.mPaint.setStyle(Paint.Style.FILL);
            paintContextObject.mPaint.setColor(paintContextObject.mFillColor);
            paintContextObject.mCanvas.drawPath(paintContextObject.mPath, paintContextObject.mPaint);

        }

        if ((flags & flagsStrokePath) != 0)
        {
            paintContextObject.mPaint.setStyle(Paint.Style.STROKE);
            paintContextObject.mPaint.setColor(paintContextObject.mStrokeColor);
            paintContextObject.mCanvas.drawPath(paintContextObject.mPath, paintContextObject.mPaint);
        }

        paintContextObject.mPath = null;
        paintContextObject.mStrokeColor = 0;
        paintContextObject.mFillColor = 0;

    }


    ///////////////////////////////////////////////////////////////////////////
    // MessageBox and other dialogs


    public static Object messageBoxCreate(byte[] titleUtf8,
                                          byte[] bodyUtf8,
                                          long func)
    {
        // Returns the PRMessageBox as a plain Object handle. The other messageBox methods cast it
        // back, so only objects created here may be passed to them.
        PRMessageBox msgBox = new PRMessageBox(func,
                byteArrayToString(titleUtf8),
                byteArrayToString(bodyUtf8));
        return msgBox;
    }

    public static int messageBoxSetButton(Object msgBox, int buttonType, byte[] captionUtf8, int allowsRedButtonHint)
    {
        PRMessageBox prMsgBox = (PRMessageBox)msgBox;
        // allowsRedButtonHint arrives as an int and counts as true for any nonzero value; the id
        // from PRMessageBox.setButton is returned unchanged.
        int id = prMsgBox.setButton(buttonType, byteArrayToString(captionUtf8), allowsRedButtonHint != 0);
        return id;
    }

    public static void messageBoxEnableTextField(Object msgBox, byte[] placeholderUtf8, byte[] textUtf8)
    {
        PRMessageBox prMsgBox = (PRMessageBox)msgBox;
        prMsgBox.enableTextField(byteArrayToString(placeholderUtf8), byteArrayToString(textUtf8));
    }

    public static void messageBoxShow(Activity activity, Object msgBox)
    {
        PRMessageBox prMsgBox = (PRMessageBox)msgBox;
        prMsgBox.show(activity);
    }

    public static void messageBoxDestroy(Object msgBox)
    {
        PRMessageBox prMsgBox = (PRMessageBox)msgBox;
        prMsgBox.dismiss();
    }

    /**
     * From API 23 on, the USE_FINGERPRINT permission must be granted; without it, a debuggable
     * build logs a hint and the answer is false. After that, fingerprint hardware must be present
     * and at least one fingerprint enrolled.
     */
    public static boolean appSupportsBiometricAuth(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            {
                // If the app is debuggable, give a warning to the developer
                if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                {
                    PRLog.w("Tried to use bioemtric auth / fingerprint auth, but app does not have the fingerprint permission. " +
                            "Require android.permission.USE_FINGERPRINT permission in the app manifest.");
                }
                return false;
            }
        }

        FingerprintManagerCompat fingerManager = FingerprintManagerCompat.from(activity);
        if (fingerManager == null)
        {
            return false;
        }
        if (fingerManager.isHardwareDetected() == false)
        {
            return false;
        }
        if (fingerManager.hasEnrolledFingerprints() == false)
        {
            return false;
        }


        return true;
    }

    /**
     * The single fingerprint dialog on screen, if any. appStartBiometricAuth replaces it and
     * appAbortBiometricAuth clears it.
     */
    private static FingerprintDialog mFingerprintDialog = null;

    // Returns false if unsupported
    public static boolean appStartBiometricAuth(final Activity activity, byte[] localizedReason, final long callback)
    {
        // Returns false without showing anything when appSupportsBiometricAuth fails.
        boolean supported = appSupportsBiometricAuth(activity);
        if (supported == false)
        {
            return false;
        }

        // Dismiss a previously shown dialog without notifying its callback
        if (mFingerprintDialog != null)
        {
            mFingerprintDialog.dismissNoCallback();
        }

        mFingerprintDialog = new FingerprintDialog(activity, PyramidUIJNI.byteArrayToString(localizedReason), callback);

        mFingerprintDialog.show();

        // Use 90% of the screen width
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Copies the dialog window's attributes, changes only the width and writes them back after
        // show; on a 1080 px wide screen the dialog gets 972 px.
        if (mFingerprintDialog.getWindow() != null && mFingerprintDialog.getWindow().getAttributes() != null)
        {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

            lp.copyFrom(mFingerprintDialog.getWindow().getAttributes());
            lp.width = (int)(metrics.widthPixels * 0.9);
            mFingerprintDialog.getWindow().setAttributes(lp);
        }

        return true;
    }

    public static void appAbortBiometricAuth(final Activity activity)
    {
        // Clears the reference after dismissing, so the next appStartBiometricAuth has no earlier
        // dialog to replace.
        if (mFingerprintDialog != null)
        {
            mFingerprintDialog.dismiss();
            mFingerprintDialog = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // System info: Hardware

    public static void appGetSystemInfo(Activity activity, int ipcSystemInfo, long contextObject)
    {
        // Answers one query by calling at most one native valueSet method on contextObject: float
        // for sizes and densities, string for names and int for version numbers. The index must be
        // a valid SystemInfo position. Entries without a case, such as AndroidMinSdkVersion, set
        // nothing, and a missing package logs and leaves the value unset.
        SystemInfo systemInfo = SystemInfo.values()[ipcSystemInfo];

        switch(systemInfo)
        {
            case PhysicalScreenWidthPortrait:
            case PhysicalScreenHeightPortrait:
            {
                WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (window == null) {
                    PRLog.e("Internal error: null WINDOW_SERVICE");
                    valueSetToFloat(contextObject, 0);
                    return;
                }

                Display display = window.getDefaultDisplay();
                Point point = new Point();

                // getRealSize, which includes the system bars, exists from API 17. Older devices
                // call the non-public getRawWidth and getRawHeight by reflection and fall back to
                // getSize on any failure.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        // getRealSize() is not available, use getRawWidth / getRawHeight via reflection
                        Method getRawWidth = Display.class.getMethod("getRawWidth");
                        Method getRawHeight = Display.class.getMethod("getRawHeight");

                        point.x = (Integer) getRawWidth.invoke(display);
                        point.y = (Integer) getRawHeight.invoke(display);
                    } catch (Throwable e) {
                        // this may not be 100% accurate, but it's all we've got
                        PRLog.e("Failed to get real size of display, exception: " + e);
                        display.getSize(point);
                    }
                } else {
                    display.getRealSize(point);
                }


                // Portrait orientation: width is the smaller side
                if (point.x > point.y) {
                    // A landscape reading of 2400x1080 is swapped to 1080x2400, so width is the
                    // short side in either orientation.
                    int t = point.x;
                    point.x = point.y;
                    point.y = t;
                }

                float value;
                if (systemInfo == SystemInfo.PhysicalScreenWidthPortrait)
                    value = point.x;
                else
                    value = point.y;

                valueSetToFloat(contextObject, value);
            } break;

            case ScaleFactor:
            {
                // Density is pixels per dp, the same value init stores in sScaleFactor.
                valueSetToFloat(contextObject, activity.getResources().getDisplayMetrics().density);
            } break;
            case PhysicalScreenWidth:
            {
                // Unlike the portrait entries, these sizes follow the current orientation and come
                // from DisplayMetrics rather than the real display size.
                valueSetToFloat(contextObject, activity.getResources().getDisplayMetrics().widthPixels);
            } break;
            case PhysicalScreenHeight:
            {
                valueSetToFloat(contextObject, activity.getResources().getDisplayMetrics().heightPixels);
            } break;
            case PixelPerCmX:
            {
                // Dots per inch divided by 2.54 cm per inch, so 320 dpi gives about 125.98 pixels
                // per cm.
                valueSetToFloat(contextObject, activity.getResources().getDisplayMetrics().xdpi / 2.54f);
            } break;
            case PixelPerCmY:
            {
                valueSetToFloat(contextObject, activity.getResources().getDisplayMetrics().ydpi / 2.54f);
            } break;


            case AppPackageNameString:
            {
                byte[] ps = stringToByteArray(activity.getPackageName());
                valueSetToString(contextObject, ps);
            } break;

            case AppVersionString:
            {
                try
                {
                    // Sends versionName as UTF-8; flags 0 asks for no extra package data.
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    byte[] vs = stringToByteArray(info.versionName);
                    valueSetToString(contextObject, vs);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    PRLog.e("Failed to find package, exception: " + e);
                }
            } break;

            // Android specific

            case AndroidAppVersionCode:
            {
                try
                {
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // versionCode is the integer build number declared for the package.
                    valueSetToInt32(contextObject, info.versionCode);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    PRLog.e("Failed to find package, exception: " + e);
                }
            } break;

            case AndroidTargetSdkVersion:
            {
                valueSetToInt32(contextObject, activity.getApplicationInfo().targetSdkVersion);
            } break;
            case AndroidSdkVersion:
            {
                // The API level of the running device, not the app's target.
                valueSetToInt32(contextObject, Build.VERSION.SDK_INT);
            } break;

        }
    }
}
