/*
 * Mutable pair of public integer coordinates; the no-argument constructor leaves both at zero.
 */
package calritec.ui.utils;

public class Point {
    public int m_X;
    public int m_Y;

    public Point(){}
    public Point(int x, int y) {
        m_X = x;
        m_Y = y;
    }
}
