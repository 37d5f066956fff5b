/*
 * Checks the Java side of the UI toolkit the way the native core drives it. Each test creates
 * views through PyramidUIJNI inside the started app and changes them through the same bridge. It
 * then checks both the Android view state and the log of callbacks the core would receive. setUp
 * starts the app and marks the log, so that log() shows what the test itself caused. Values the
 * core passes in come back from Android at twice their number under the xhdpi qualifier: a frame x
 * of 10 gives a left edge of 20 pixels.
 */
package com.eltator.pyramidui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.NumberPicker;

import calritec.AppTest;
import calritec.MainActivity;
import calritec.ui.MainLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The UI toolkit, called as the core calls it, on views inside the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PyramidUITest extends AppTest {
    /**
     * The started activity that every bridge call receives as its context.
     */
    private MainActivity activity;
    /**
     * The first child of the MainLayout instance; view() attaches new views here, and layout()
     * measures it at a fixed 640 by 940 pixels.
     */
    private ViewGroup root;
    /**
     * Counter for the handles view() passes to viewCreate; it is pre-incremented, so the first
     * view gets 501 and each later one a distinct handle that shows up in the callback log.
     */
    private long nextHandle = 500;

    /**
     * Runs before each test: the app is set up with geofencing off, the activity is started and
     * awaited, and the log is marked so earlier startup calls stay out of each test's log().
     */
    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{}");
        activity = start(null).get();
        // Views are attached under this child rather than under MainLayout itself, so the tests'
        // views share the screen the app already laid out.
        root = (ViewGroup) MainLayout.getInstance().getChildAt(0);
        markLog();
    }

    /**
     * The bridge takes and returns text as UTF-8 byte arrays, so every string sent to it goes
     * through here.
     */
    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A view made as the core makes it, framed and attached to the screen. */
    private View view(int viewClass, float w, float h) {
        // Pre-incrementing gives the view a fresh handle, so callbacks from different views in one
        // test can be told apart in the log.
        View v = PyramidUIJNI.viewCreate(viewClass, activity, ++nextHandle);
        // Index -1 appends the view after the existing children; layout() then runs so that
        // getLeft, getWidth and the like reflect the frame at once.
        PyramidUIJNI.viewSetFrame(v, new float[] {0, 0, w, h});
        PyramidUIJNI.viewgroupInsertChildView(root, v, -1);
        layout();
        return v;
    }

    /**
     * A frame set through the bridge only reaches getLeft or getWidth after a measure and layout
     * pass. This runs one with exact specs for the whole root and then idles the main looper so
     * that posted work, such as callbacks, runs too.
     */
    private void layout() {
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(940, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 640, 940);
        idle();
    }

    /**
     * Sends a single MotionEvent through dispatchTouchEvent, the path a real finger takes, so
     * touch listeners as well as onTouchEvent see it; the event is recycled after dispatch since
     * obtain() takes it from a pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void viewsAreCreatedFramedAndStyledAsTheCoreAsks() {
        // The index into this array is the view class number the core passes, so these 18 names
        // fix the mapping from 0 to 17; any number outside that range must yield null.
        String[] classes = {"View", "PRViewGroup", "PRLabel", "PRTextEdit", "PRButton", "PRVerticalScrollView",
                "PRImageView", "PRGLView", "PRSwitch", "PRThrobber", "PRSlider", "PRTimePicker", "PRProgressBar",
                "PRHorizontalScrollView", "PRCustomPaintView", "PRWebView", "PRTableView", "PRTableViewCell"};
        for (int i = 0; i < classes.length; ++i) {
            View v = PyramidUIJNI.viewCreate(i, activity, 1000 + i);
            assertEquals(classes[i], v.getClass().getSimpleName());
            assertEquals(1000 + i, PyramidUIJNI.viewGetUserObject(v));
        }
        assertNull(PyramidUIJNI.viewCreate(18, activity, 1));
        assertNull(PyramidUIJNI.viewCreate(-1, activity, 1));

        View v = view(0, 0, 0);
        // The width 30.7 is stored as 30.5, so the frame snaps to half units, which are whole
        // pixels at twice the scale. The layout then shows x 10 as a left edge of 20 pixels and
        // width 30.5 as 61 pixels.
        PyramidUIJNI.viewSetFrame(v, new float[] {10, 20, 30.7f, 40});
        assertArrayEquals(new float[] {10, 20, 30.5f, 40}, PyramidUIJNI.viewGetFrame(v), 0.001f);
        layout();
        assertEquals(20, v.getLeft());
        assertEquals(61, v.getWidth());

        // The padding array is read as left, right, top, bottom: 1, 2, 3 and 4 become 2, 4, 6 and
        // 8 pixels, and the getter returns the values in the order they were set.
        PyramidUIJNI.viewSetPadding(v, new float[] {1, 2, 3, 4});
        assertEquals(2, v.getPaddingLeft());
        assertEquals(4, v.getPaddingRight());
        assertEquals(6, v.getPaddingTop());
        assertEquals(8, v.getPaddingBottom());
        assertArrayEquals(new float[] {1, 2, 3, 4}, PyramidUIJNI.viewGetPadding(v), 0.001f);

        // Hiding a view also disables it, and showing it enables it again.
        PyramidUIJNI.viewSetVisible(v, false);
        assertEquals(View.GONE, v.getVisibility());
        assertFalse(v.isEnabled());
        PyramidUIJNI.viewSetVisible(v, true);
        assertTrue(PyramidUIJNI.viewIsVisible(v) && v.isEnabled());

        // A border, a corner radius and a gradient applied after the color all change the same
        // GradientDrawable instead of replacing it; the radius of 4 is stored as 8 pixels.
        PyramidUIJNI.viewSetBackgroundColor(v, 0xff112233);
        Drawable background = v.getBackground();
        PyramidUIJNI.viewSetBorder(v, 0.2f, 0xff000000);
        PyramidUIJNI.viewSetCornerRadius(v, 4);
        PyramidUIJNI.viewSetLinearGradient(v, 0, 0, 10, 10, 0xff000000, 0xffffffff);
        assertSame(background, v.getBackground());
        assertEquals(8f, ((GradientDrawable) background).getCornerRadius(), 0.001f);
        PyramidUIJNI.viewSetAlpha(v, 0.5f);
        PyramidUIJNI.viewSetRotation(v, 90);
        assertEquals(0.5f, PyramidUIJNI.viewGetAlpha(v), 0.001f);
        assertEquals(90f, v.getRotation(), 0.001f);
    }

    @Test
    public void backgroundColorReadsBackUnlessAGradientIsSet() {
        View v = view(0, 10, 10);
        PyramidUIJNI.viewSetBackgroundColor(v, 0xff112233);
        PyramidUIJNI.viewSetBorder(v, 1, 0xff000000);
        assertEquals(0xff112233, PyramidUIJNI.viewGetBackgroundColor(v));
        PyramidUIJNI.viewSetLinearGradient(v, 0, 0, 10, 10, 0xff000000, 0xffffffff);
        assertEquals(0, PyramidUIJNI.viewGetBackgroundColor(v));
    }

    @Test
    public void scrollViewsHoldChildrenInTheirContentView() {
        // Class 5 is the vertical scroll view, whose children are kept in an inner content view
        // rather than directly in the scroll view. The child count, index and child-at calls still
        // answer as if the children were direct.
        View scroll = view(5, 100, 100);
        View child = PyramidUIJNI.viewCreate(0, activity, 1);
        View other = PyramidUIJNI.viewCreate(0, activity, 2);
        PyramidUIJNI.viewgroupInsertChildView(scroll, child, -1);
        // Inserting at 0 puts the second view first, so the first child moves to index 1.
        PyramidUIJNI.viewgroupInsertChildView(scroll, other, 0);
        assertSame(((PRVerticalScrollView) scroll).getContentView(), child.getParent());
        assertEquals(2, PyramidUIJNI.viewgroupChildCount(scroll));
        assertEquals(1, PyramidUIJNI.viewgroupChildIndex(scroll, child));
        assertSame(other, PyramidUIJNI.viewgroupChildAt(scroll, 0));
        // Inserting a child that is already present moves it instead of adding it again, so the
        // count stays at 2.
        PyramidUIJNI.viewgroupInsertChildView(scroll, child, -1);
        assertEquals(2, PyramidUIJNI.viewgroupChildCount(scroll));
        // Removal reports true only when the view had a parent; a second attempt returns false and
        // the index lookup then gives -1.
        assertTrue(PyramidUIJNI.viewRemoveFromParent(child));
        assertFalse(PyramidUIJNI.viewRemoveFromParent(child));
        assertEquals(-1, PyramidUIJNI.viewgroupChildIndex(scroll, child));
    }

    /**
     * Native graphics mode is needed so text is really measured and lines really break.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void labelsWrapAtSpacesUpToTheirMaxLinesAndAlign() {
        View label = view(2, 300, 40);
        PyramidUIJNI.viewSetText(label, utf8("alpha beta gamma delta"));
        // A maximum of 0 means no limit and reads back as Integer.MAX_VALUE.
        PyramidUIJNI.labelSetMaxNumberOfLines(label, 0);
        assertEquals(Integer.MAX_VALUE, PyramidUIJNI.labelGetMaxNumberOfLines(label));
        float oneWord = ((PRLabel) label).getLineHeight();
        // At a width of 40 the four words wrap onto at least three lines, while at 1000 they fit
        // on one.
        int lines = PyramidUIJNI.labelGetNumberOfLines(label, 40);
        assertTrue("lines " + lines, lines >= 3);
        assertEquals(1, PyramidUIJNI.labelGetNumberOfLines(label, 1000));
        PyramidUIJNI.labelSetMaxNumberOfLines(label, 2);
        assertEquals(2, PyramidUIJNI.labelGetNumberOfLines(label, 40));
        // With at most two lines, the fitted height is checked against two line heights, rounded
        // up, then halved back to the core's units, within half a unit.
        float[] fits = PyramidUIJNI.viewSizeThatFits(label, new float[] {40, 1000});
        assertEquals(2 * Math.ceil(oneWord) / 2, fits[1], 0.5f);
        for (int a = 1; a <= 3; ++a) {
            PyramidUIJNI.labelSetTextAlignment(label, a);
            assertEquals(a, PyramidUIJNI.labelGetTextAlignment(label));
        }
        // An alignment above the range is clamped to 3, the highest value that reads back
        // unchanged.
        PyramidUIJNI.labelSetTextAlignment(label, 7);
        assertEquals(3, PyramidUIJNI.labelGetTextAlignment(label));
        assertTrue(PyramidUIJNI.viewGetLineHeight(label) > 0);
        assertEquals("alpha beta gamma delta", new String(PyramidUIJNI.viewGetText(label), StandardCharsets.UTF_8));
    }

    @Test
    public void textEditsReportTypingEnterAndFocusButNotTheCoresOwnText() {
        PRTextEdit edit = (PRTextEdit) view(3, 200, 30);
        long handle = PyramidUIJNI.viewGetUserObject(edit);
        // Text set by the core is not reported back, but text set on the widget as a user would
        // is. The expected log thus starts with the typed change, then enter via the Done action,
        // then the focus gained through texteditFocus.
        PyramidUIJNI.viewSetText(edit, utf8("set by core"));
        edit.setText("typed");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        PyramidUIJNI.texteditFocus(edit, 0);
        assertEquals("texteditTextChanged(" + handle + ", typed)\ntexteditEnterPressed(" + handle + ")\n"
                + "texteditFocusChanged(" + handle + ", true)\n", log());

        // Type 1 maps to password text, 4 to decimal numbers and 5 to whole numbers.
        PyramidUIJNI.texteditSetType(edit, 1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        PyramidUIJNI.texteditSetType(edit, 4);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, edit.getInputType());
        PyramidUIJNI.texteditSetType(edit, 5);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());

        PyramidUIJNI.texteditSetHintText(edit, utf8("hint"));
        PyramidUIJNI.texteditSetHintColor(edit, 0xff445566);
        assertEquals("hint", new String(PyramidUIJNI.texteditGetHintText(edit), StandardCharsets.UTF_8));
        assertEquals(0xff445566, PyramidUIJNI.texteditGetHintColor(edit));
        // A font size of 10 reads back as 20 from viewGetFontSize.
        PyramidUIJNI.viewSetFontSize(edit, 10);
        assertEquals(20f, PyramidUIJNI.viewGetFontSize(edit), 0.001f);
    }

    @Test
    public void textEditLengthLimitsCountCharsOrUtf8BytesAndKeepSurrogatePairsWhole() {
        PRTextEdit edit = (PRTextEdit) view(3, 200, 30);
        // Mode 1 limits characters: a limit of 3 cuts abcdef to abc.
        PyramidUIJNI.texteditSetMaxLength(edit, 1, 3);
        edit.setText("abcdef");
        assertEquals("abc", edit.getText().toString());
        // Mode 2 limits UTF-8 bytes: ä and ö take 2 bytes each, so adding ü would reach 6 bytes
        // against a limit of 5. An emoji takes 4 bytes as one surrogate pair, so a plus one emoji
        // is exactly 5, and the second emoji is dropped whole instead of being split into half a
        // pair.
        PyramidUIJNI.texteditSetMaxLength(edit, 2, 5);
        edit.setText("äöü");
        assertEquals("äö", edit.getText().toString());
        edit.setText("a\uD83D\uDE00\uD83D\uDE00");
        assertEquals("a\uD83D\uDE00", edit.getText().toString());
        // An unknown mode such as 9 sets no limit, so all nine characters stay.
        PyramidUIJNI.texteditSetMaxLength(edit, 9, 1);
        edit.setText("unlimited");
        assertEquals("unlimited", edit.getText().toString());

        PyramidUIJNI.texteditSetSelection(edit, 2, 3);
        assertArrayEquals(new int[] {2, 3}, PyramidUIJNI.texteditGetSelection(edit));
        // An end of -1 means the end of the text, 9 here.
        PyramidUIJNI.texteditSetSelection(edit, 0, -1);
        assertArrayEquals(new int[] {0, 9}, PyramidUIJNI.texteditGetSelection(edit));
        // With select-all-on-focus on, gaining focus overrides the earlier selection of 1 to 0 and
        // selects 0 to 9.
        PyramidUIJNI.texteditSetSelectAllOnFocus(edit, true);
        edit.clearFocus();
        PyramidUIJNI.texteditSetSelection(edit, 1, 0);
        edit.requestFocus();
        assertArrayEquals(new int[] {0, 9}, PyramidUIJNI.texteditGetSelection(edit));
    }

    @Test
    public void controlsReportUserChangesOnly() {
        View button = view(4, 50, 30);
        long bh = PyramidUIJNI.viewGetUserObject(button);
        // Down, up and cancel each give their own callback in that order.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        touch(button, MotionEvent.ACTION_CANCEL, 5, 5);
        assertEquals("buttonDown(" + bh + ")\nbuttonUp(" + bh + ")\nbuttonCancel(" + bh + ")\n", log());

        // The check is set before markLog, so only the later toggle by a user is expected in the
        // log, reporting the new unchecked state.
        PRSwitch sw = (PRSwitch) view(8, 60, 30);
        PyramidUIJNI.switchSetChecked(sw, true);
        assertTrue(PyramidUIJNI.switchIsChecked(sw));
        markLog();
        sw.toggle();
        assertEquals("switchCheckedChanged(" + PyramidUIJNI.viewGetUserObject(sw) + ", false)\n", log());
        // Of the three colors, the second becomes the thumb color and the third the outline color
        // of the off track.
        PyramidUIJNI.switchSetColors(sw, 0xff00ff00, 0xffff0000, 0xff0000ff);
        assertEquals(0xffff0000, (int) org.robolectric.util.ReflectionHelpers.getField(sw, "mThumbColor"));
        assertEquals(0xff0000ff, (int) org.robolectric.util.ReflectionHelpers.getField(sw, "mOffTrackOutlineColor"));

        PRSlider slider = (PRSlider) view(10, 200, 30);
        // A value of 25 in the range 0 to 100 is a quarter of the way, so progress is MaxValue /
        // 4.
        PyramidUIJNI.sliderSetValues(slider, 7, 25, 0, 100);
        assertEquals(PRSlider.MaxValue / 4, slider.getProgress());
        // With a range of 0 to 0 and a value of 500, progress is expected at MaxValue.
        PyramidUIJNI.sliderSetValues(slider, 4, 500, 0, 0);
        assertEquals(PRSlider.MaxValue, slider.getProgress());
        markLog();
        // Values set by the core do not produce a slider callback, so the log stays empty.
        PyramidUIJNI.sliderSetValues(slider, 4, 50, 0, 0);
        assertEquals("", log());

        View progress = view(12, 100, 10);
        // The progress bar works in steps of 1/10000, so 0.42 becomes 4200 and reads back as 0.42.
        PyramidUIJNI.progressBarSetValue(progress, 0.42f);
        assertEquals(4200, ((PRProgressBar) progress).getProgress());
        assertEquals(0.42f, PyramidUIJNI.progressBarGetValue(progress), 0.0001f);
        // Class 9 reports a fixed 50 by 50 whatever size is offered.
        assertArrayEquals(new float[] {50, 50}, PyramidUIJNI.viewSizeThatFits(view(9, 10, 10), new float[] {300, 300}), 0f);
    }

    @Test
    public void timePickerModesRangeAndSeconds() {
        PRTimePicker picker = (PRTimePicker) view(11, 300, 150);
        // Seconds are kept within the range: 150 is kept, while 5000 is clamped to the maximum of
        // 600.
        PyramidUIJNI.timepickerSetMinMax(picker, 0, 600);
        PyramidUIJNI.timepickerSetSeconds(picker, 150);
        assertEquals(150, PyramidUIJNI.timepickerGetSeconds(picker));
        PyramidUIJNI.timepickerSetSeconds(picker, 5000);
        assertEquals(600, PyramidUIJNI.timepickerGetSeconds(picker));
        // Child 2 is the seconds wheel. Turning it to 30 while at the maximum must still leave 600
        // once scrolling goes idle, and the loop checks that this holds on repeat.
        NumberPicker seconds = (NumberPicker) picker.getChildAt(2);
        for (int i = 0; i < 2; ++i) {
            seconds.setValue(30);
            picker.onScrollStateChange(seconds, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
            assertEquals(600, PyramidUIJNI.timepickerGetSeconds(picker));
        }
        // In time-of-day mode the seconds are dropped: 3725 is 1 hour 2 minutes 5 seconds and is
        // stored as 3720. The hour wheel, child 1, runs up to 23.
        PyramidUIJNI.timepickerSetMode(picker, PRTimePicker.ModeTimeOfDay);
        PyramidUIJNI.timepickerSetSeconds(picker, 3725);
        assertEquals(3720, PyramidUIJNI.timepickerGetSeconds(picker));
        assertEquals(23, ((NumberPicker) picker.getChildAt(1)).getMaxValue());
    }

    @Test
    public void scrollViewsReportBeginDraggingOncePerTouchThenDidScroll() {
        View scroll = view(5, 100, 100);
        long h = PyramidUIJNI.viewGetUserObject(scroll);
        PyramidUIJNI.scrollviewSetContentSize(scroll, 100, 1000);
        assertArrayEquals(new float[] {100, 1000}, PyramidUIJNI.scrollviewGetContentSize(scroll), 0f);
        // 0 turns overscroll off and 1 turns it on.
        PyramidUIJNI.scrollviewEnableOverscroll(scroll, 0);
        assertEquals(View.OVER_SCROLL_NEVER, scroll.getOverScrollMode());
        PyramidUIJNI.scrollviewEnableOverscroll(scroll, 1);
        assertEquals(View.OVER_SCROLL_ALWAYS, scroll.getOverScrollMode());
        layout();
        markLog();
        // A move event starts a drag, so BeginDragging is logged once. It is followed by DidScroll
        // for each offset change, including the change after the finger is lifted.
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 50, 0));
        PyramidUIJNI.scrollviewSetContentOffset(scroll, 0, 10, false);
        PyramidUIJNI.scrollviewSetContentOffset(scroll, 0, 20, false);
        scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 50, 0));
        PyramidUIJNI.scrollviewSetContentOffset(scroll, 0, 30, false);
        assertArrayEquals(new float[] {0, 30}, PyramidUIJNI.scrollviewGetContentOffset(scroll), 0f);
        String log = log();
        assertTrue(log, log.startsWith("scrollViewBeginDragging(" + h + ")\nscrollViewDidScroll(" + h + ")\n"));
        // Splitting on the name and subtracting one counts its occurrences: exactly one begin-drag
        // for the whole touch.
        assertEquals(log, 1, log.split("scrollViewBeginDragging").length - 1);
        assertTrue(log, log.endsWith("scrollViewDidScroll(" + h + ")\n"));
    }

    @Test
    public void tableCellsReportTheirSlideAndItsEnd() {
        // Class 16 is a table and class 17 a cell; the cell is given handle 77 so the log can be
        // matched directly.
        View table = view(16, 300, 300);
        View cell = PyramidUIJNI.viewCreate(17, activity, 77);
        PyramidUIJNI.viewSetFrame(cell, new float[] {0, 0, 300, 50});
        PyramidUIJNI.viewgroupInsertChildView(table, cell, -1);
        layout();
        long t = SystemClock.uptimeMillis();
        // The finger moves 100 pixels to the left, from 200 to 100. This is reported as a
        // transform of -50.0 in the core's units, and lifting it ends the transform.
        cell.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
        cell.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 20, 0));
        cell.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 20, 0));
        cell.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 100, 20, 0));
        cell.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 20, 0));
        String log = log();
        assertTrue(log, log.contains("tableViewCellHandleTransform(77, -50.0)"));
        assertTrue(log, log.endsWith("tableViewCellEndTransform(77)\n"));
    }

    @Test
    public void imagesPaintGlAndWebViews() {
        // Images load by resource name; an unknown name gives null, and the size of a null image
        // is 0 by 0.
        Drawable image = PyramidUIJNI.imageLoad(activity, utf8("img_13_003_info"), 0);
        assertNotNull(image);
        assertNull(PyramidUIJNI.imageLoad(activity, utf8("no_such_image"), 0));
        assertArrayEquals(new float[] {image.getIntrinsicWidth(), image.getIntrinsicHeight()}, PyramidUIJNI.imageSize(image), 0f);
        assertArrayEquals(new float[] {0, 0}, PyramidUIJNI.imageSize(null), 0f);
        View imageView = view(6, 24, 24);
        PyramidUIJNI.imageviewSetImage(imageView, image);
        assertSame(image, PyramidUIJNI.imageviewGetImage(imageView));
        PyramidUIJNI.imageviewSetTintColor(imageView, 0xff00aa00);
        assertEquals(0xff00aa00, PyramidUIJNI.imageviewGetTintColor(imageView));

        View paint = view(14, 48, 48);
        // Drawing the custom paint view calls back into the core with its handle.
        paint.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        assertTrue(log(), log().contains("onPaint(" + PyramidUIJNI.viewGetUserObject(paint) + ")"));

        View gl = view(7, 48, 48);
        // Class 7 is the GL view.
        assertTrue(PyramidUIJNI.glviewSetup(gl, 0));

        View web = view(15, 100, 100);
        PyramidUIJNI.webViewLoadAssetsUrl(web, utf8("help/index.html"));
        // Asset paths are resolved against the app's asset folder through a file URL.
        assertEquals("file:///android_asset/help/index.html", Shadows.shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
    }

    @Test
    public void animationsRunTogetherAndTheEndAppliesFramesAndReports() {
        View v = view(0, 10, 10);
        PRLabel label = (PRLabel) view(2, 10, 10);
        PRImageView image = (PRImageView) view(6, 10, 10);
        PyramidUIJNI.viewSetCornerRadius(v, 4);
        // All properties added under one id run as one animation, started with 99 as the value
        // reported back when it stops.
        int id = PyramidUIJNI.animCreate(0.2f, 3);
        PyramidUIJNI.animFrame(id, v, 20, 30, 40, 50);
        PyramidUIJNI.animAlpha(id, v, 0.5f);
        PyramidUIJNI.animRotation(id, v, 45);
        PyramidUIJNI.animBackgroundColor(id, v, 0xff0000ff);
        PyramidUIJNI.animTextColor(id, label, 0xffff0000);
        PyramidUIJNI.animTintColor(id, image, 0xff00ff00);
        PyramidUIJNI.animStart(id, 99);
        // Idling 300 ms lets the 0.2 animation finish. The end must then set the real frame, with
        // no translation left over, and keep the corner radius of 4 (8 pixels) while the
        // background color changes.
        idleFor(300);
        assertEquals("animStopped(true, " + id + ", 99)\n", log());
        assertArrayEquals(new float[] {20, 30, 40, 50}, PyramidUIJNI.viewGetFrame(v), 0.001f);
        assertEquals(0f, v.getTranslationX(), 0f);
        assertEquals(0.5f, v.getAlpha(), 0.001f);
        assertEquals(0xffff0000, label.getTextColor());
        assertEquals(0xff00ff00, image.getTintColor());
        assertEquals(8f, ((GradientDrawable) v.getBackground()).getCornerRadius(), 0.001f);
        assertEquals(0xff0000ff, PyramidUIJNI.viewGetBackgroundColor(v));
        assertFalse(PyramidUIJNI.isAnimRunning(id));

        // An animation aborted with true is expected to report nothing, while one aborted with
        // false reports animStopped with true. So the final log holds only the first animation and
        // the loud one.
        int silent = PyramidUIJNI.animCreate(1, 0);
        PyramidUIJNI.animFrame(silent, v, 0, 0, 10, 10);
        PyramidUIJNI.animStart(silent, 98);
        PyramidUIJNI.animAbort(silent, true);
        assertFalse(PyramidUIJNI.isAnimRunning(silent));
        int loud = PyramidUIJNI.animCreate(1, 0);
        PyramidUIJNI.animAlpha(loud, v, 1);
        PyramidUIJNI.animStart(loud, 97);
        PyramidUIJNI.animAbort(loud, false);
        idleFor(1000);
        assertEquals("animStopped(true, " + id + ", 99)\nanimStopped(true, " + loud + ", 97)\n", log());
    }

    @Test
    public void aDestroyedContextMakesWayForANewOne() {
        PyramidUIContext context = activity.getPyramidUiContext();
        // Destroying a context clears its native handle to 0, and a new context can then be
        // created with a nonzero handle.
        PyramidUIContext.destroyContext(context);
        assertEquals(0, context.getCObject());
        assertTrue(PyramidUIContext.createContext(activity).getCObject() != 0);
    }

    @Test
    public void messageBoxesReportTheirButtonsAndCloseWithMinusOne() {
        // Buttons are numbered from 0 in the order passed, so No reports 1.
        int handle = PyramidUIJNI.appShowMessagebox(activity, utf8("Title"), utf8("Body"), utf8("Yes"), utf8("No"), utf8("Later"), 11);
        click(dialogWith("Body"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("showMessageBoxResult(11, 1)\n", log());
        // A box that has already been answered can no longer be cancelled; an open one can, and
        // its dialog is then gone.
        assertFalse(PyramidUIJNI.appCancelMessagebox(handle));
        int other = PyramidUIJNI.appShowMessagebox(activity, utf8("T"), utf8("Other"), utf8("Yes"), null, null, 12);
        assertTrue(PyramidUIJNI.appCancelMessagebox(other));
        idle();
        assertFalse(dialogWith("Other") != null);

        // The last text argument shows as the hint of the input field, and OK reports 0 together
        // with the typed text.
        PyramidUIJNI.appShowGetTextDialog(activity, utf8("T"), utf8("Name?"), utf8("OK"), utf8("Cancel"), null, utf8("Raumname"), 13);
        Dialog textDialog = dialogWith("Name?");
        assertEquals("Raumname", editText(textDialog.getWindow().getDecorView()).getHint().toString());
        editText(textDialog.getWindow().getDecorView()).setText("Kitchen");
        markLog();
        click(textDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("showGetTextDialogResult(13, 0, Kitchen)\n", log());

        Object box = PyramidUIJNI.messageBoxCreate(utf8("Box"), utf8("Box body"), 14);
        // Button slot 1 is accepted and returns 1, while slot 5 returns 3.
        assertEquals(1, PyramidUIJNI.messageBoxSetButton(box, 1, utf8("OK"), 0));
        assertEquals(3, PyramidUIJNI.messageBoxSetButton(box, 5, utf8("Bad"), 0));
        PyramidUIJNI.messageBoxShow(activity, box);
        Dialog d = dialogWith("Box body");
        markLog();
        // Cancelling a box without pressing a button reports -1.
        d.cancel();
        idle();
        assertEquals("messageBoxButtonClicked(14, -1)\n", log());
        Object box2 = PyramidUIJNI.messageBoxCreate(utf8("Box"), utf8("Second"), 15);
        PyramidUIJNI.messageBoxSetButton(box2, 1, utf8("OK"), 0);
        PyramidUIJNI.messageBoxShow(activity, box2);
        click(dialogWith("Second"), DialogInterface.BUTTON_POSITIVE);
        // A box destroyed right after being shown reports nothing, so only boxes 14 and 15 appear
        // in the log.
        Object box3 = PyramidUIJNI.messageBoxCreate(utf8("Box"), utf8("Third"), 16);
        PyramidUIJNI.messageBoxShow(activity, box3);
        PyramidUIJNI.messageBoxDestroy(box3);
        idle();
        assertEquals("messageBoxButtonClicked(14, -1)\nmessageBoxButtonClicked(15, 1)\n", log());

        // A passive popup is shown as a toast.
        PyramidUIJNI.appShowPassivePopup(activity, utf8("Saved"), false);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timersAndAsyncOpsCallTheCoreBack() throws Exception {
        // Over 350 ms the repeating 100 ms timer fires at 100, 200 and 300, and the one-shot fires
        // once at 100, after the first repeat in the log. Deleting the repeating timer stops it
        // for the next 500 ms.
        Timer repeating = PyramidUIJNI.timerCreate(100, true, 5);
        PyramidUIJNI.timerCreate(100, false, 6);
        idleFor(350);
        PyramidUIJNI.timerDelete(repeating);
        idleFor(500);
        assertEquals("timerFunc(5)\ntimerFunc(6)\ntimerFunc(5)\ntimerFunc(5)\n", log());

        markLog();
        // With true the work runs on the main looper, so idle() is enough. With false it runs on
        // another thread, so the log is polled for up to 100 times 10 ms.
        PyramidUIJNI.appDoAsync(true, 7);
        idle();
        PyramidUIJNI.appDoAsync(false, 8);
        for (int i = 0; i < 100 && !log().contains("appAsyncOp(8)"); ++i) Thread.sleep(10);
        assertEquals("appAsyncOp(7)\nappAsyncOp(8)\n", log());
    }

    @Test
    public void biometricAuthShowsTheFingerprintDialogAndReportsItsResult() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
        // Without detected hardware, starting authentication fails at once.
        assertFalse(PyramidUIJNI.appStartBiometricAuth(activity, utf8("why"), 21));
        ((ShadowFingerprintManager) Shadow.extract(fm)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
        assertTrue(PyramidUIJNI.appSupportsBiometricAuth(activity));
        // With hardware and an enrolled fingerprint, a dialog appears. A success reports true for
        // 21, and aborting the next request reports false for 22.
        assertTrue(PyramidUIJNI.appStartBiometricAuth(activity, utf8("why"), 21));
        assertNotNull(dialogWith("Touch the sensor"));
        ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
        idle();
        assertTrue(PyramidUIJNI.appStartBiometricAuth(activity, utf8("why"), 22));
        PyramidUIJNI.appAbortBiometricAuth(activity);
        idle();
        assertEquals("biometricAuthResult(21, true)\nbiometricAuthResult(22, false)\n", log());
    }

    @Test
    public void cameraPermissionRequestAnswersAtOnceWhenGranted() {
        // Request code 30000 asks for the camera. Once the permission is granted a new request
        // answers 0 at once without asking.
        PyramidUIJNI.requestPermission(activity, 30000, utf8("t"), utf8("m"), 31);
        assertEquals(30000, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PyramidUIJNI.requestPermission(activity, 30000, utf8("t"), utf8("m"), 32);
        assertEquals("permissionResult(0, 32)\n", log());
    }

    @Test
    public void microphonePermissionRequestAnswersWithTheUsersChoice() {
        // Request code 30001 asks for RECORD_AUDIO. The user's denial arrives through
        // onRequestPermissionsResult and is reported as 1.
        PyramidUIJNI.requestPermission(activity, 30001, utf8("t"), utf8("m"), 33);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(30001, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("permissionResult(1, 33)\n", log());
    }

    @Test
    public void systemInfoAssetsDirectoriesAndDevice() {
        // Each info key answers through a typed setter for its value id: key 2 as a float, 5 and 6
        // as strings and 7 as an int.
        PyramidUIJNI.appGetSystemInfo(activity, 2, 41);
        PyramidUIJNI.appGetSystemInfo(activity, 5, 42);
        PyramidUIJNI.appGetSystemInfo(activity, 6, 43);
        PyramidUIJNI.appGetSystemInfo(activity, 7, 44);
        assertEquals("valueSetToFloat(41, 2.0)\nvalueSetToString(42, com.abb.calritec)\nvalueSetToString(43, 3.0.6)\n"
                + "valueSetToInt32(44, 179)\n", log());
        assertEquals(app.getFilesDir().getPath(), new String(PyramidUIJNI.appGetDirectoryPath(activity, 1), StandardCharsets.UTF_8));
        // Directory kind 1 is the files directory, while kind 0 gives an empty result.
        assertEquals(0, PyramidUIJNI.appGetDirectoryPath(activity, 0).length);
        // Passing 10 with an existing asset gives a 10-byte result; a missing asset gives null.
        assertEquals(10, PyramidUIJNI.appLoadAssetsFile(activity, utf8("DroidSans.ttf"), 10).length);
        assertNull(PyramidUIJNI.appLoadAssetsFile(activity, utf8("missing.txt"), -1));
        boolean listed = false;
        // An empty path lists the root of the assets.
        for (byte[] name : PyramidUIJNI.appListAssetFiles(activity, utf8(""))) listed |= new String(name).equals("DroidSans-Bold.ttf");
        assertTrue(listed);
        assertEquals(36, PyramidUIJNI.utilsNewUUID().length);
        assertEquals(android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL, new String(PyramidUIJNI.utilsMyDeviceName()));
        View v = view(0, 10, 10);
        PyramidUIJNI.viewSetFrame(v, new float[] {5, 6, 10, 10});
        layout();
        // v sits at 5, 6, so the point 2, 2 in root coordinates is at -3, -4 inside v.
        assertArrayEquals(new float[] {-3, -4}, PyramidUIJNI.appConvertPoint(root, v, 2, 2), 0.001f);
    }

    /**
     * Shadow that makes the input method report a visible window height of 600 pixels, as if the
     * keyboard were open.
     */
    @org.robolectric.annotation.Implements(android.view.inputmethod.InputMethodManager.class)
    public static class KeyboardOpen extends org.robolectric.shadows.ShadowInputMethodManager {
        @org.robolectric.annotation.Implementation
        protected int getInputMethodWindowVisibleHeight() {
            return 600;
        }
    }

    @Test
    @Config(shadows = KeyboardOpen.class)
    public void keyboardWatcherReportsTheKeyboardHeightOnce() {
        // After 1.1 s the watcher reports the keyboard once, with the context's handle and 300.0,
        // half the 600 pixels.
        idleFor(1100);
        assertEquals("keyboardChanged(" + activity.getPyramidUiContext().getCObject() + ", true, 300.0)\n", log());
    }
}
