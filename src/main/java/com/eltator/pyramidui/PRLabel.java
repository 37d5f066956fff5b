/*
 * Draws plain text with a TextPaint and does its own line wrapping. makeTextLayout splits the text
 * on newlines and breaks each paragraph into lines that fit a width, at the last space where
 * possible. It then trims the result to mMaxLines and records each line's width. The layout is
 * cached by width and by a dirty flag that the text, size, typeface, alignment and line-limit
 * setters raise. onMeasure shrinks to the widest line and the line count under AT_MOST, and onDraw
 * stacks the lines one line height apart, aligned to start, center or end.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewDebug;

import java.util.ArrayList;
import java.util.List;

public class PRLabel extends View {
    public PRLabel(Context context, float fontSize) {
        super(context);
        mPaint = new TextPaint();
        setTextSize(fontSize);
    }

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        mTextLayoutDirty = true;
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getMaxLines() {
        return mMaxLines;
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        mTextLayoutDirty = true;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        mTextLayoutDirty = true;
        invalidate();
    }

    public void setTextColor(int color) {
        // Color does not affect line breaks, so the layout stays valid.
        mPaint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface tf) {
        mPaint.setTypeface(tf);
        mTextLayoutDirty = true;
        invalidate();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public String getText() {
        return mText;
    }

    @ViewDebug.ExportedProperty(category = "text", formatToHexString = true)
    public int getTextColor() {
        return mPaint.getColor();
    }

    public void setHorizontalTextAlignment(int textAlignment) {
        mHorizontalTextAlignment = textAlignment;
        mTextLayoutDirty = true;
        invalidate();
    }

    @ViewDebug.ExportedProperty(category = "text", mapping = {
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_INHERIT, to = "INHERIT"),
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_GRAVITY, to = "GRAVITY"),
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_TEXT_START, to = "TEXT_START"),
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_TEXT_END, to = "TEXT_END"),
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_CENTER, to = "CENTER"),
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_VIEW_START, to = "VIEW_START"),
            @ViewDebug.IntToString(from = TEXT_ALIGNMENT_VIEW_END, to = "VIEW_END")
    })
    public int getHorizontalTextAlignment() {
        return mHorizontalTextAlignment;
    }

    public int getLineCount(float maxWidth) {
        // Lays out at the given width, truncated to int, and returns the line count. This also
        // replaces the cached layout that onDraw uses.
        makeTextLayout((int) maxWidth);
        return mLines.size();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getLineCount() {
        // Count from the last layout made, without laying out again.
        return mLines.size();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public float getLineHeight() {
        // Height from the font's top to its bottom extent. onDraw and onMeasure use the same value
        // rounded up.
        return mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top;
    }

    /**
     * Takes one line that fits maxWidth off the front of text, adds it to mLines and returns the
     * remainder, or "" when nothing is left. Example: for "hello world" with 8 characters fitting,
     * breakText gives 8 and the last space at or before index 8 is at 5, so "hello" is added and
     * "world" is returned.
     */
    private String splitString(String text, int maxWidth) {
        int charsSplit = mPaint.breakText(text, true, maxWidth, null);
        // When not even one character fits, this returns "" and the remainder of the paragraph is
        // not laid out. The caller's loop ends there.
        if (charsSplit == 0) {
            return "";
        } else if (charsSplit == text.length()) {
            // Everything fits, return the whole string
            Line line = new Line();
            line.mSubString = text;
            mLines.add(line);
            return "";
        }

        // The search starts at charsSplit itself, so a space just after the last fitting character
        // still counts. The space is kept in neither part.
        int lastSpace = text.lastIndexOf(' ', charsSplit);
        if (lastSpace == -1) {
            // No spaces, just split on charsSplit
            Line line = new Line();
            line.mSubString = text.substring(0, charsSplit);
            mLines.add(line);
            return text.substring(charsSplit);
        }

        Line line = new Line();
        line.mSubString = text.substring(0, lastSpace);
        mLines.add(line);
        return text.substring(lastSpace + 1);
    }

    private void makeTextLayout(int width) {
        // The layout is rebuilt only when a setter has marked it dirty or the width differs from
        // the cached one.
        if (!mTextLayoutDirty && width == mHaveTextLayoutForWidth) {
            return;
        }

        mLines.clear();

        // String.split drops trailing empty strings, so trailing newlines add no blank lines.
        // Blank lines between paragraphs each become an empty line, and empty text gives one empty
        // line.
        String[] paragraphs = mText.split("\n");
        for (String s : paragraphs) {
            if (s.isEmpty()) {
                Line line = new Line();
                line.mSubString = "";
                mLines.add(line);
            } else {
                while (!s.isEmpty()) {
                    s = splitString(s, width);
                }
            }
        }

        // Lines past mMaxLines are cut from the end with no ellipsis. The default limit is one
        // line.
        while (mLines.size() > mMaxLines) {
            mLines.remove(mLines.size() - 1);
        }

        mMaxWidth = 0;
        for (Line line : mLines) {
            // Rounding up keeps mMaxWidth, which onMeasure uses as the width, from cutting off the
            // widest line.
            int w = (int) Math.ceil(mPaint.measureText(line.mSubString));
            if (w > mMaxWidth) {
                mMaxWidth = w;
            }
            line.mWidth = w;
        }

        mTextLayoutDirty = false;
        mHaveTextLayoutForWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reuses the cached layout when the measured width equals the width it was built for.
        makeTextLayout(getMeasuredWidth());

        int lineHeight = (int) Math.ceil(mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top);

        // The first baseline sits the font's top extent below the view's top, so the tallest
        // glyphs start at y 0.
        int originY = (int) Math.ceil(-mPaint.getFontMetrics().top);

        float lineY = 0;
        for (int i = 0; i < mLines.size(); i++) {
            Line line = mLines.get(i);

            int lineX = 0;
            // Any alignment other than CENTER or VIEW_END, including the default GRAVITY, draws
            // from x 0. Example: with a view width of 200 and a line width of 120, x is 40 when
            // centered and 80 at the end.
            if (mHorizontalTextAlignment == TEXT_ALIGNMENT_CENTER) {
                lineX = (this.getWidth() - line.mWidth) / 2;
            } else if (mHorizontalTextAlignment == TEXT_ALIGNMENT_VIEW_END) {
                lineX = this.getWidth() - line.mWidth;
            }

            canvas.drawText(line.mSubString, lineX, originY + lineY, mPaint);
            lineY += lineHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int allocatedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int allocatedHeight = MeasureSpec.getSize(heightMeasureSpec);

        int immediateWidth;
        int immediateHeight = allocatedHeight;

        // AT_MOST shrinks to the widest line. Other modes take the offered width as given.
        if (widthMode == MeasureSpec.AT_MOST) {
            makeTextLayout(allocatedWidth);
            immediateWidth = mMaxWidth;
        } else {
            immediateWidth = allocatedWidth;
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            // Lines are wrapped at the offered width. The height is the line count times the
            // rounded line height: for example, 3 lines at 18.4 px round to 19 each, giving 57.
            // Other height modes keep the offered height.
            makeTextLayout(allocatedWidth);
            int lineHeight = (int) Math.ceil(mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top);
            immediateHeight = mLines.size() * lineHeight;
        }

        setMeasuredDimension(immediateWidth, immediateHeight);
    }

    static class Line {
        String mSubString;
        int mWidth;
    }

    private int mMaxLines = 1;
    private String mText = "";
    private boolean mTextLayoutDirty = true;
    /**
     * Width the cached mLines were built for. -1 means no layout has been made yet.
     */
    private int mHaveTextLayoutForWidth = -1;
    /**
     * Widest line in whole pixels from the last layout.
     */
    private int mMaxWidth = 0;
    private int mHorizontalTextAlignment = TEXT_ALIGNMENT_GRAVITY;
    private List<Line> mLines = new ArrayList<>();
    private Paint mPaint;
}
