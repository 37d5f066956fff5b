/*
 * Draws a thin divider as a stack of one to three child views, each filled from a row of a fixed
 * color table chosen by colorSet. The constructor decides the line count and creates the children,
 * and onLayout stacks them downward for HORIZONTAL or rightward for VERTICAL, each m_LineWidth
 * thick and stretched across the other dimension. getSize reports the total thickness, so a parent
 * can reserve exactly that much space.
 */
package calritec.ui.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import calritec.Utils;

import java.util.ArrayList;

public class Separator extends ViewGroup {

    public enum EOrientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * One row per colorSet and one column per line; rows 3 and 4 only have their first one and two
     * entries read, since those sets draw fewer lines.
     */
    private static int[][] COLORS = {
        { 0xffe8ebf0, 0xffb1bdc6, 0xffffffff },
        { 0xffd2d7dd, 0xffd5dae0, 0xfff8f9fb },
        { 0x00000000, 0x00000000, 0x00000000 },
        { 0xff39506a, 0x00000000, 0x00000000 },
        { 0xff1b293a, 0xff3b536f, 0x00000000 }
    };

    private ArrayList<View> m_Lines = new ArrayList<>();
    private int m_LineWidth= 1;
    private int m_Size = 3;

    private EOrientation m_Orientation;

    public Separator(Context context, EOrientation orientation, int colorSet) {
        super(context);
        this.m_Orientation = orientation;
        // Adding 0.5 before truncating rounds a fractional pixel value to the nearest whole pixel,
        // e.g. 2.75 becomes 3.
        this.m_LineWidth = (int) ((Utils.dpToPixel(1) + 0.5));
        // colorSet 3 draws one line, 4 draws two, and any other value draws three; colorSet must
        // be 0 to 4 or COLORS[colorSet] throws.
        if(colorSet == 3) {
            this.m_Size = 1;
        } else if(colorSet == 4) {
            this.m_Size = 2;
        } else {
            this.m_Size = 3;
        }
        for(int i = 0; i < m_Size; ++i) {
            View line = new View(context);
            line.setBackgroundColor(COLORS[colorSet][i]);
            addView(line);
            m_Lines.add(line);
        }
    }

    public int getSize() {
        // Total thickness in pixels, e.g. three lines of 3 px give 9.
        return m_Size * m_LineWidth;
    }

    /** Positions the children */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for(int i = 0; i < m_Lines.size(); ++i) {
            View view = m_Lines.get(i);
            if(m_Orientation == EOrientation.HORIZONTAL) {
                // Child bounds are relative to this view, so line i spans rows i*w to (i+1)*w;
                // with w = 3, the second line covers rows 3 to 6.
                view.layout(0, i * m_LineWidth, width, i * m_LineWidth + m_LineWidth);
            } else if(m_Orientation == EOrientation.VERTICAL){
                view.layout(i * m_LineWidth, 0, i * m_LineWidth + m_LineWidth, height);
            }
        }
    }
}
