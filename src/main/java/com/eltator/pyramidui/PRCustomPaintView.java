/*
 * View whose drawing is done in native code. Each onDraw packs the canvas and a fresh Paint into a
 * PaintContext and passes it, with the view's native handle, to PyramidUIJNI.onPaint.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class PRCustomPaintView extends View {
    /**
     * Carries drawing state to native code. Only the canvas and paint are set here; the path and
     * colors keep their default values.
     */
    static class PaintContext
    {
        Canvas mCanvas;
        Paint mPaint;
        Path mPath;
        int mStrokeColor;
        int mFillColor;
    }

    public PRCustomPaintView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        long cObject = (Long) getTag(PRUtils.viewCObjectTag());

        PaintContext context = new PaintContext();
        context.mCanvas = canvas;
        context.mPaint = new Paint();
        PyramidUIJNI.onPaint(cObject, context);
    }
}
