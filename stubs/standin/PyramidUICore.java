// Stand-in for the UI half of the native library calritec: Robolectric runs these in place of
// PyramidUIJNI's native methods. Contexts get non-zero handles; user events and values reported
// by the views are recorded in the core log; onPaint draws a filled, stroked circle.
package standin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.eltator.pyramidui.PyramidUIJNI;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@Implements(value = PyramidUIJNI.class, isInAndroidSdk = false)
public class PyramidUICore {
    private static long sNextHandle = 0x1000;
    static final Map<Long, Activity> sActivities = new HashMap<>();
    /** The views the core lays out itself, by the handle of their group. */
    static final Map<Long, View> sLaidOut = new HashMap<>();

    static synchronized long newHandle() {
        return sNextHandle += 0x10;
    }

    @Implementation
    protected static long createContext(Activity activity) {
        long handle = newHandle();
        sActivities.put(handle, activity);
        Core.log("createContext", activity.getClass().getSimpleName(), handle);
        return handle;
    }

    @Implementation
    protected static View createMainView(Context context, long uiContext) {
        Core.log("createMainView", uiContext);
        return null;
    }

    @Implementation
    protected static void destroyContext(long uiContext) {
        sActivities.remove(uiContext);
        Core.log("destroyContext", uiContext);
    }

    @Implementation
    protected static void viewgroupLayoutChildren(long viewObject) {
        View label = sLaidOut.get(viewObject);
        if (label == null || label.getParent() == null) return;
        View group = (View) label.getParent();
        float width = group.getMeasuredWidth() / group.getResources().getDisplayMetrics().density;
        PyramidUIJNI.viewSetFrame(label, new float[] {16, 16, Math.max(0, width - 32), 48});
    }

    @Implementation
    protected static void onPaint(long viewObject,
            @ClassName("com.eltator.pyramidui.PRCustomPaintView$PaintContext") Object paintContext) {
        Core.log("onPaint", viewObject);
        paint("paintContextSetFillColor", paintContext, 0xff2e7d32);
        paint("paintContextSetStrokeColor", paintContext, 0xff1b3a1c);
        paint("paintContextSetLineWidth", paintContext, 2f);
        paint("paintContextAddArc", paintContext, 24f, 24f, 20f, 0f, 360f);
        paint("paintContextDrawAndClearPath", paintContext, 0x03);
    }

    private static void paint(String name, Object paintContext, Object... args) {
        for (Method m : PyramidUIJNI.class.getMethods()) {
            if (m.getName().equals(name)) {
                Object[] all = new Object[args.length + 1];
                all[0] = paintContext;
                System.arraycopy(args, 0, all, 1, args.length);
                try {
                    m.invoke(null, all);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    @Implementation
    protected static boolean texteditEnterPressed(long textfield) {
        Core.log("texteditEnterPressed", textfield);
        return false;
    }

    @Implementation protected static void nativeInit() { Core.log("nativeInit"); }
    @Implementation protected static void valueSetToFloat(long ctx, float v) { Core.log("valueSetToFloat", ctx, v); }
    @Implementation protected static void valueSetToInt32(long ctx, int v) { Core.log("valueSetToInt32", ctx, v); }
    @Implementation protected static void valueSetToString(long ctx, byte[] v) { Core.log("valueSetToString", ctx, v); }
    @Implementation protected static void buttonDown(long b) { Core.log("buttonDown", b); }
    @Implementation protected static void buttonUp(long b) { Core.log("buttonUp", b); }
    @Implementation protected static void buttonCancel(long b) { Core.log("buttonCancel", b); }
    @Implementation protected static void scrollViewDidScroll(long v) { Core.log("scrollViewDidScroll", v); }
    @Implementation protected static void scrollViewBeginDragging(long v) { Core.log("scrollViewBeginDragging", v); }
    @Implementation protected static void viewSingleTouchEvent(long v, int e, float x, float y) { Core.log("viewSingleTouchEvent", v, e, x, y); }
    @Implementation protected static void viewMultiTouchEvent(long v, int e, int n, float x, float y, int p) { Core.log("viewMultiTouchEvent", v, e, n, x, y, p); }
    @Implementation protected static void texteditFocusChanged(long v, boolean f) { Core.log("texteditFocusChanged", v, f); }
    @Implementation protected static void texteditTextChanged(long v, byte[] t) { Core.log("texteditTextChanged", v, t); }
    @Implementation protected static void showMessageBoxResult(long f, int b) { Core.log("showMessageBoxResult", f, b); }
    @Implementation protected static void showGetTextDialogResult(long f, int b, byte[] t) { Core.log("showGetTextDialogResult", f, b, t); }
    @Implementation protected static void messageBoxButtonClicked(long m, int b) { Core.log("messageBoxButtonClicked", m, b); }
    @Implementation protected static void timerFunc(long t) { Core.log("timerFunc", t); }
    @Implementation protected static void switchCheckedChanged(long s, boolean c) { Core.log("switchCheckedChanged", s, c); }
    @Implementation protected static void sliderValueChanged(long s, float v) { Core.log("sliderValueChanged", s, v); }
    @Implementation protected static void timepickerValueChanged(long t, long sec) { Core.log("timepickerValueChanged", t, sec); }
    @Implementation protected static void glviewCall(View v, int call, float x, float y) { Core.log("glviewCall", call, x, y); }
    @Implementation protected static void glviewCustomCall(long f) { Core.log("glviewCustomCall", f); }
    @Implementation protected static void tableViewCellHandleTransform(long c, float p) { Core.log("tableViewCellHandleTransform", c, p); }
    @Implementation protected static void tableViewCellEndTransform(long c) { Core.log("tableViewCellEndTransform", c); }
    @Implementation protected static void keyboardChanged(long ctx, boolean visible, float height) { Core.log("keyboardChanged", ctx, visible, height); }
    @Implementation protected static void permissionResult(int result, long callback) { Core.log("permissionResult", result, callback); }
    @Implementation protected static void animStopped(boolean finished, int id, long state) { Core.log("animStopped", finished, id, state); }
    @Implementation protected static void appAsyncOp(long f) { Core.log("appAsyncOp", f); }
    @Implementation protected static void biometricAuthResult(long callback, boolean result) { Core.log("biometricAuthResult", callback, result); }
}
